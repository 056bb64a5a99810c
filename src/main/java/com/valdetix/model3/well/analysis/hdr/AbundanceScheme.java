package com.valdetix.model3.well.analysis.hdr;

/**
 * A scheme of subjective abundance codes, each standing for a range of counts.
 */
public interface AbundanceScheme {

    /**
     * min and max are the range of counts that the code abr stands for.
     */
    record AbundanceSchemeEntry(String name, String abr, int min, int max) {
    }

    int getAbnSchID();

    /** The 0-based position of the entry with that abbreviation, -1 when absent. */
    int getIndex(String abr);
}
