package model3;

/**
 * A taxon as a reader met it: donorString keeps the name the source file gave.
 */
public class Taxon extends com.valdetix.model3.taxon.Taxon {

    /**
     * Set by whoever reads the file after construction. It is null until then.
     */
    public String donorString;

    public Taxon(int specID, int genID, String name) {
        super(specID, genID, name);
    }
}
