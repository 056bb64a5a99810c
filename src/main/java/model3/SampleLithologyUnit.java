package model3;

/** One lithology of a sample and its share of the sample in percent. */
public record SampleLithologyUnit(Lithology lithology, int percent) {

    @Override
    public String toString() {
        // Prints the percent, then the lithology's own text. The percent is not range-checked
        // here.
        return percent + "% " + lithology;
    }
}
