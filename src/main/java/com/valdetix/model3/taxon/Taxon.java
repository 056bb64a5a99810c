package com.valdetix.model3.taxon;

/**
 * A taxon (species) of a genus, known by its full name.
 */
public class Taxon {

    private final int specID;
    private final int genID;
    private final String name;

    public Taxon(int specID, int genID, String name) {
        this.specID = specID;
        this.genID = genID;
        this.name = name;
    }

    public int getSpecID() {
        return specID;
    }

    public int getGenID() {
        return genID;
    }

    public String getName() {
        return name;
    }

    /** The name; no author or qualifier is held apart from it, so both flags give the name. */
    public String toString(boolean withAuthor, boolean withQualifier) {
        return name;
    }

    @Override
    public String toString() {
        // The same text that toString(boolean, boolean) gives for any flags.
        return name;
    }
}
