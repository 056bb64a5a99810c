package util;

/** An immutable closed range of doubles, min no greater than max. */
public record DoubleRange(double min, double max) {

    public DoubleRange {
        if (Double.isNaN(min) || Double.isNaN(max) || min > max) {
            throw new IllegalArgumentException("Invalid range: " + min + " - " + max);
        }
    }

    @Override
    public String toString() {
        return min + " - " + max;
    }
}
