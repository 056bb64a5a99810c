package com.valdetix.model3.image;

import model3.Sample;
import model3.Smpdtl;
import model3.Well;

/**
 * An image set attached to a taxon occurrence: the well, sample and analysis it was recorded in.
 */
public class OccurrenceImage extends TaxonImageSet {

    /**
     * Fixed at construction; afterwards only the type flag inherited from TaxonImageSet can
     * change.
     */
    private final Well well;
    private final Sample sample;
    private final Smpdtl smpdtl;

    /**
     * isType is passed through unchanged, so an occurrence's set can also count as a type set.
     */
    public OccurrenceImage(int imageSetID, int specID, Well well, Sample sample, Smpdtl smpdtl, boolean isType) {
        super(imageSetID, specID, isType);
        this.well = well;
        this.sample = sample;
        this.smpdtl = smpdtl;
    }

    public Well getWell() {
        return well;
    }

    public Sample getSample() {
        return sample;
    }

    public Smpdtl getSmpdtl() {
        return smpdtl;
    }
}
