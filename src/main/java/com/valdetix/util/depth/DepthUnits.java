package com.valdetix.util.depth;

/** Depth units; the constant names are the one-letter codes stored for wells. */
public enum DepthUnits {
    M('M', "m", 1.0),
    /**
     * 0.3048 metres in one foot, so 1000 ft is 304.8 m.
     */
    F('F', "ft", 0.3048);

    private final char code;
    private final String abr;
    private final double metres; // metres in one unit

    DepthUnits(char code, String abr, double metres) {
        this.code = code;
        this.abr = abr;
        this.metres = metres;
    }

    /** 'M' or 'F', either case; anything else throws IllegalArgumentException. */
    public static DepthUnits getUnits(char c) {
        return switch (Character.toUpperCase(c)) {
            case 'M' -> M;
            case 'F' -> F;
            default -> throw new IllegalArgumentException("Unknown depth units: " + c);
        };
    }

    public char getChar() {
        return code;
    }

    public String getAbr() {
        return abr;
    }

    /**
     * Package-private: code elsewhere converts through DepthUtils.convToM and convFromM.
     */
    double getMetres() {
        return metres;
    }
}
