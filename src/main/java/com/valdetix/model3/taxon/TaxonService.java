package com.valdetix.model3.taxon;

import java.util.Optional;

/**
 * Finds taxa by species id: a database reads its SPECIES table, a workspace its own taxa.
 */
@FunctionalInterface
public interface TaxonService {

    /**
     * Empty when no taxon has that species id.
     */
    Optional<Taxon> findTaxon(int specID);
}
