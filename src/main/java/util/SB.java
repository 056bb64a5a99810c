package util;

import com.valdetix.util.depth.DepthUnits;
import com.valdetix.util.depth.DepthUtils;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.jdom2.Element;

/** Static helpers for SQL text, depths, XML and numbers. */
public final class SB {

    /** Width into which getDepthString right-aligns the number. */
    private static final int DEPTH_WIDTH = 10;

    private SB() {
    }

    /** An SQL string literal with embedded quotes doubled; NULL for null. */
    public static String DBString(String s) {
        if (s == null) {
            return "NULL";
        }
        // Doubling each quote keeps the text one literal, e.g. O'Neil gives 'O''Neil'.
        return "'" + s.replace("'", "''") + "'";
    }

    /**
     * Throws when the intervals top1-base1 and top2-base2 overlap. Intervals that only touch do not
     * overlap; two identical intervals (points too) do.
     */
    public static void checkOverlap(int top1, int base1, int top2, int base2) throws SBException {
        // The ends may come in either order, so each interval is put top <= base first.
        int t1 = Math.min(top1, base1), b1 = Math.max(top1, base1);
        int t2 = Math.min(top2, base2), b2 = Math.max(top2, base2);
        // Example: 0-10 and 10-20 only touch and pass; 0-10 and 5-5 throw since 0 < 5 and 5 < 10;
        // 0-10 and 10-10 pass.
        if ((t1 < b2 && t2 < b1) || (t1 == t2 && b1 == b2)) {
            throw new SBException("overlaps");
        }
    }

    /** The first character of the column; ' ' when it is null or empty. */
    public static char getDBChar(ResultSet rs, String column) throws SQLException {
        String s = rs.getString(column);
        return (s == null || s.isEmpty()) ? ' ' : s.charAt(0);
    }

    /** The column's text, "" for null. */
    public static String getDBString(ResultSet rs, String column) throws SQLException {
        String s = rs.getString(column);
        return s == null ? "" : s;
    }

    /**
     * A depth held in metres, converted to the units and formatted with that many decimals,
     * right-aligned in a fixed width. Feet carry the suffix "ft" so that
     * DepthUtils.parseDepthString reads the text back to the same metres; metres have no suffix.
     */
    public static String getDepthString(double metres, char units, int decimals) {
        DepthUnits du = DepthUnits.getUnits(units);
        // Negative decimals count as 0, and Locale.ROOT keeps a point as the separator. Example: a
        // converted 1234.5 with 2 decimals gives "   1234.50"; wider numbers are not cut.
        String s = String.format(Locale.ROOT, "%" + DEPTH_WIDTH + "." + Math.max(decimals, 0) + "f",
                DepthUtils.convFromM(metres, du));
        // A bare number is read back as metres, so only feet take the abbreviation.
        return du == DepthUnits.F ? s + du.getAbr() : s;
    }

    public static String getXMLIndent(int n) {
        // A negative count gives an empty indent instead of the exception String.repeat would
        // throw.
        return " ".repeat(Math.max(n, 0));
    }

    /** The text with XML special characters escaped; "" for null. */
    public static String getXMLstring(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                // Apostrophes are escaped too, so the text fits in single- or double-quoted
                // attributes.
                case '\'' -> sb.append("&apos;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Writes one line: indent + {@code <Colour><Red>r</Red><Green>g</Green><Blue>b</Blue></Colour>}. */
    public static void writeXMLColour(Color colour, BufferedWriter out, String indent) throws IOException {
        // One element on one line, holding the three children parseColour reads back.
        out.write(indent + "<Colour><Red>" + colour.getRed() + "</Red><Green>" + colour.getGreen()
                + "</Green><Blue>" + colour.getBlue() + "</Blue></Colour>\n");
    }

    /** Reads a Colour element written by writeXMLColour. */
    public static Color parseColour(Element xml) throws SBException {
        try {
            // A missing child gives null, and parseInt throws NumberFormatException on it; Color
            // throws IllegalArgumentException outside 0-255.
            return new Color(Integer.parseInt(xml.getChildTextNormalize("Red")),
                    Integer.parseInt(xml.getChildTextNormalize("Green")),
                    Integer.parseInt(xml.getChildTextNormalize("Blue")));
        } catch (IllegalArgumentException e) { // missing or bad component, or out of range
            throw new SBException("Invalid colour element", e);
        }
    }

    /** Strips the double quotes that Excel puts around a cell and un-doubles the quotes inside. */
    public static String removeExcelQuotes(String s) {
        if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            // Example: "a ""b"", c" gives a "b", c. A lone quote or unquoted text comes back
            // unchanged.
            return s.substring(1, s.length() - 1).replace("\"\"", "\"");
        }
        return s;
    }

    /** Rounds half up to n significant figures, e.g. 12.3456 to 3 gives 12.3. */
    public static double roundToSignificantFigures(double value, int n) {
        // BigDecimal cannot hold NaN or infinities, zero has no leading digit, and n of 0 would
        // mean unlimited precision, so all come back as is.
        if (value == 0 || Double.isNaN(value) || Double.isInfinite(value) || n <= 0) {
            return value;
        }
        // valueOf goes through the double's shortest decimal text, so 2.675 to 3 figures gives
        // 2.68 rather than 2.67.
        return BigDecimal.valueOf(value).round(new MathContext(n, RoundingMode.HALF_UP)).doubleValue();
    }
}
