package util;

/** An immutable closed range of doubles. */
public record DoubleRange(double min, double max) {

    @Override
    public String toString() {
        // Prints both ends as stored, e.g. 1.5 - 3.0; min is not checked against max.
        return min + " - " + max;
    }
}
