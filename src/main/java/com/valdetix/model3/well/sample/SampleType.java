package com.valdetix.model3.well.sample;

/** Kinds of sample; the abbreviation is the constant's name. */
public enum SampleType {
    CU("Cuttings"),
    CO("Core"),
    SWC("Sidewall core"),
    OC("Outcrop");

    private final String description;

    SampleType(String description) {
        this.description = description;
    }

    public String getAbr() {
        // The constant name is the abbreviation, so renaming a constant changes what getAbr and
        // parseType use.
        return name();
    }

    /** The type whose abbreviation or description is the text (ignoring case and outer spaces), else null. */
    public static SampleType parseType(String text) {
        // Null gives null, the same as an unrecognised text.
        if (text == null) {
            return null;
        }
        String t = text.trim();
        for (SampleType type : values()) {
            // Either form matches: "swc", " Sidewall core " and "SIDEWALL CORE" all give SWC.
            if (type.name().equalsIgnoreCase(t) || type.description.equalsIgnoreCase(t)) {
                return type;
            }
        }
        return null;
    }

    /** As parseType, but an unrecognised text is an error. */
    public static SampleType getType(String text) {
        SampleType type = parseType(text);
        if (type == null) {
            throw new IllegalArgumentException("Unknown sample type: " + text);
        }
        return type;
    }
}
