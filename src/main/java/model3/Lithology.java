/*
 * Pairs a LITHDICT code with its description. Lithdesc makes one per dictionary row, and toString
 * shows the description alone.
 */
package model3;

/**
 * An entry of the lithology dictionary (LITHDICT).
 */
public class Lithology {

    private final int lithID;
    private final String descr;

    public Lithology(int lithID, String descr) {
        this.lithID = lithID;
        this.descr = descr;
    }

    public int getLithID() {
        return lithID;
    }

    public String getDescr() {
        return descr;
    }

    @Override
    public String toString() {
        return descr;
    }
}
