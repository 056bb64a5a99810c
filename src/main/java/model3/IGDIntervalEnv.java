package model3;

/**
 * A palaeoenvironment zone: term numbers (1-based positions in the env scheme, 0 for none) of the
 * upper proximal, upper distal, lower proximal and lower distal environments and a qualifier.
 */
public class IGDIntervalEnv extends IGDInterval {

    private final int schID;
    /**
     * Not final: updateFromLink replaces all five together through setTerms.
     */
    private int up, ud, lp, ld, qual;

    public IGDIntervalEnv(int schID, Sample top, Sample base, int up, int ud, int lp, int ld, int qual) {
        // 4 is Palaeoenvironment, at index 3 of the names.
        super(4, top, base);
        this.schID = schID;
        setTerms(up, ud, lp, ld, qual);
    }

    private void setTerms(int up, int ud, int lp, int ld, int qual) {
        this.up = up;
        this.ud = ud;
        this.lp = lp;
        this.ld = ld;
        this.qual = qual;
    }

    public int getSchID() {
        return schID;
    }

    public int getUp() {
        return up;
    }

    public int getUd() {
        return ud;
    }

    public int getLp() {
        return lp;
    }

    public int getLd() {
        return ld;
    }

    public int getQual() {
        return qual;
    }

    /**
     * Sets the terms to their link terms (0 where a term has none). Returns true when none of the
     * zone's terms has a link term, i.e. every new term is 0 and the zone says nothing any more.
     */
    public boolean updateFromLink(int up, int ud, int lp, int ld, int qual) {
        setTerms(up, ud, lp, ld, qual);
        // The qualifier counts too, so a zone whose only remaining value is a qualifier returns
        // false.
        return up == 0 && ud == 0 && lp == 0 && ld == 0 && qual == 0;
    }

    @Override
    public String toString() {
        return getIGDName(type) + " (scheme " + schID + ") up " + up + ", ud " + ud + ", lp " + lp + ", ld " + ld
                + ", qual " + qual + ", " + rangeString();
    }
}
