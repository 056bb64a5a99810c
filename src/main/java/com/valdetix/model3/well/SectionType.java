package com.valdetix.model3.well;

/** A section is a drilled well or a measured outcrop; the char is the one stored in WELLS.sect_type. */
public enum SectionType {
    WELL('W'),
    OUTCROP('O');

    private final char c;

    SectionType(char c) {
        this.c = c;
    }

    public char getChar() {
        return c;
    }

    /**
     * Case-insensitive: 'o' gives OUTCROP. Any other char throws IllegalArgumentException.
     */
    public static SectionType getSectionType(char c) {
        for (SectionType type : values()) {
            if (type.c == Character.toUpperCase(c)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown section type: " + c);
    }
}
