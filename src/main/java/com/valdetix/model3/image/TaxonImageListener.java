/*
 * A callback given the species ID whose taxon images have changed.
 */
package com.valdetix.model3.image;

@FunctionalInterface
public interface TaxonImageListener {

    void imagesForTaxonUpdated(int specID);
}
