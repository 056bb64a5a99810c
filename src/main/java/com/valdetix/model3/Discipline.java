package com.valdetix.model3;

/**
 * The palaeontological disciplines, each known by the one character used in file names and
 * analysis headers.
 */
public enum Discipline {
    MACRO('A'),
    FORAMINIFERA('F'),
    NANNOFOSSILS('N'),
    PALYNOLOGY('P');

    private final char discChar;

    Discipline(char discChar) {
        this.discChar = discChar;
    }

    public char getChar() {
        return discChar;
    }

    /**
     * Case-insensitive: 'f' and 'F' both give FORAMINIFERA. An unknown character throws rather
     * than returning null.
     */
    public static Discipline getDisc(char disc) {
        for (Discipline d : values()) {
            if (d.discChar == Character.toUpperCase(disc)) {
                return d;
            }
        }
        throw new IllegalArgumentException("Unknown discipline: " + disc);
    }
}
