package model3;

/**
 * A named scheme of interpreted intervals (zones) of one interval type.
 */
public class IGDScheme {

    private final int schID;
    /**
     * Package-level fields; SBdb.getIGDScheme matches a scheme on type and name together.
     */
    final int type;
    final String name;
    final String descr;

    IGDScheme(int schID, int type, String name, String descr) {
        this.schID = schID;
        this.type = type;
        this.name = name;
        this.descr = descr;
    }

    public int getSchID() {
        return schID;
    }
}
