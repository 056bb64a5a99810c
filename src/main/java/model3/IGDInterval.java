package model3;

/** An interpreted interval of a well, running from a top sample to a base sample. */
public abstract class IGDInterval {

    // Names of the interval data types; type n is at index n - 1.
    private static final String[] IGD_NAMES = {"Biostratigraphy", "Lithostratigraphy", "Chronostratigraphy",
        "Palaeoenvironment", "Comments"};

    protected final int type;
    protected final Sample top, base;

    IGDInterval(int type, Sample top, Sample base) {
        // A missing base gives a single-sample interval, so top == base marks it in rangeString.
        if (base == null) {
            base = top;
        }
        // The shallower sample is the top, whichever order the samples came in.
        if (base.getDepth() < top.getDepth()) {
            Sample s = top;
            top = base;
            base = s;
        }
        this.type = type;
        this.top = top;
        this.base = base;
    }

    /**
     * type runs from 1 to 5; any other value throws ArrayIndexOutOfBoundsException.
     */
    public static String getIGDName(int type) {
        return IGD_NAMES[type - 1];
    }

    public Sample getTopSample() {
        return top;
    }

    public Sample getBaseSample() {
        return base;
    }

    String rangeString() {
        return top == base ? "at " + top : top + " to " + base;
    }
}
