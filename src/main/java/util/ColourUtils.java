package util;

import java.awt.Color;

/** Colours are stored in the database and in text files as "r,g,b" (or "r,g,b,a"). */
public final class ColourUtils {

    /** The colour of a scheme term that has none stored. */
    public static final Color DEFAULT_COLOUR = Color.CYAN;

    private ColourUtils() {
    }

    /**
     * The colour as an SQL string literal, e.g. '255,0,0'.
     *
     * @param withAlpha append the alpha component ("r,g,b,a")
     * @param nullAsSQLNull a null colour gives NULL; otherwise it gives the default colour
     */
    public static String DBColourString(Color colour, boolean withAlpha, boolean nullAsSQLNull) {
        if (colour == null) {
            if (nullAsSQLNull) {
                // NULL is returned unquoted, for use directly in SQL.
                return "NULL";
            }
            // Without nullAsSQLNull, a missing colour is stored as cyan.
            colour = DEFAULT_COLOUR;
        }
        String s = colour.getRed() + "," + colour.getGreen() + "," + colour.getBlue();
        if (withAlpha) {
            s += "," + colour.getAlpha();
        }
        return SB.DBString(s);
    }

    /** Reads a stored colour back; null or blank gives the default colour. */
    public static Color getDBColour(String s) {
        if (s == null || s.isBlank()) {
            return DEFAULT_COLOUR;
        }
        return getColour(s);
    }

    /**
     * Parses "r,g,b" or "r,g,b,a" (blanks around parts allowed).
     *
     * @throws IllegalArgumentException when the text is not such a colour
     */
    public static Color getColour(String s) {
        // String.split drops trailing empty parts, so "1,2,3," is read as three parts.
        String[] parts = s.split(",");
        if (parts.length != 3 && parts.length != 4) {
            throw new IllegalArgumentException("Not a colour (r,g,b): " + s);
        }
        int[] c = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A non-numeric part throws NumberFormatException, a subclass of
            // IllegalArgumentException.
            c[i] = Integer.parseInt(parts[i].trim());
        }
        // Color rejects components outside 0–255 with IllegalArgumentException.
        return parts.length == 3 ? new Color(c[0], c[1], c[2]) : new Color(c[0], c[1], c[2], c[3]);
    }
}
