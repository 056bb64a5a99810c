package com.valdetix.model3.event;

/** The kinds of biostratigraphic event a well event can record. */
public enum EventType {
    LAD("Last appearance datum"),
    FAD("First appearance datum"),
    LCO("Last common occurrence"),
    FCO("First common occurrence"),
    ACME("Acme");

    private final String descr;

    EventType(String descr) {
        this.descr = descr;
    }

    public String getDescr() {
        return descr;
    }
}
