package com.valdetix.model3.well.analysis;

/** Where a taxon occurrence comes from: in place, caved from above, or reworked from older rock. */
public enum Situation {
    INSITU,
    CV,
    RW
}
