package com.valdetix.model3.event;

/**
 * The kinds of biostratigraphic event a well event can record: last and first appearance datum, last and
 * first common occurrence, acme.
 */
public enum EventType {
    LAD, FAD, LCO, FCO, ACME
}
