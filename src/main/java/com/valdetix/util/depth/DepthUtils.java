package com.valdetix.util.depth;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Depth conversions and parsing. Depths are held in metres. */
public final class DepthUtils {

    /**
     * The apostrophe is the foot mark, so "30'" reads as 30 ft.
     */
    private static final String FEET = "feet|foot|ft|f|'";
    private static final String METRES = "metres|meters|metre|meter|m";
    /**
     * Must match the whole text: a signed number ("12", "12.", ".5", "-3.2"), optional spaces, an
     * optional unit and an optional trailing dot as in "ft.".
     */
    private static final Pattern DEPTH = Pattern.compile(
            "([+-]?(?:\\d+\\.?\\d*|\\.\\d+))\\s*(" + FEET + "|" + METRES + ")?\\.?");
    /**
     * Needs a digit or dot just before the unit and no letter after it, so "12 mud" finds no unit.
     */
    private static final Pattern UNIT = Pattern.compile(
            "[\\d.]\\s*(" + FEET + "|" + METRES + ")(?![a-z])");

    private DepthUtils() {
    }

    public static double convToM(double depth, DepthUnits units) {
        return depth * units.getMetres();
    }

    public static double convFromM(double metres, DepthUnits units) {
        // Inverse of convToM: 30.48 m in F gives 100.
        return metres / units.getMetres();
    }

    /**
     * Reads a number with an optional unit ("m", "ft", "feet", "'", ...) and returns it in metres:
     * a depth in feet is converted, a plain number is taken as it stands.
     */
    public static double parseDepthString(String s) throws DepthParseException {
        if (s == null) {
            throw new DepthParseException("No depth given");
        }
        // Lower-cased with Locale.ROOT, so "12 FT" matches and the result does not depend on the
        // default locale.
        Matcher m = DEPTH.matcher(s.trim().toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            throw new DepthParseException("Cannot read depth: '" + s + "'");
        }
        // group(1) can only hold a number of the pattern's form, which parseDouble accepts.
        double depth = Double.parseDouble(m.group(1));
        // Example: "100 ft" gives 30.48, while "100" and "100 m" both give 100.
        return unitsOf(m.group(2)) == DepthUnits.F ? convToM(depth, DepthUnits.F) : depth;
    }

    /** The units named after the first number in the text that has a unit; null when none does. */
    public static DepthUnits parseDepthUnitsFromString(String s) {
        if (s == null) {
            return null;
        }
        Matcher m = UNIT.matcher(s.toLowerCase(Locale.ROOT));
        // Only the first number with a unit counts: "10 m to 30 ft" gives M.
        return m.find() ? unitsOf(m.group(1)) : null;
    }

    private static DepthUnits unitsOf(String unit) {
        if (unit == null) {
            return null;
        }
        // Both patterns allow only feet or metres spellings, so any unit that is not feet is
        // metres.
        return unit.matches(FEET) ? DepthUnits.F : DepthUnits.M;
    }
}
