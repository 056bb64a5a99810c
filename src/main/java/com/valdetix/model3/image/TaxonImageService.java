package com.valdetix.model3.image;

import java.util.List;

/**
 * Image sets of taxa: stored sets (TXIMAGE), sets of occurrences, unreferenced files and slide
 * store images.
 */
public interface TaxonImageService {

    boolean hasTypeImage(int specID);

    /** The ID of a stored type image set of the taxon, 0 when there is none. */
    int getTypeImageSetID(int specID);

    /**
     * Every kind of image set the taxon has, as listed in the interface comment.
     */
    List<TaxonImageSet> getImages(int specID);

    /** The image set of that ID, null when there is none. */
    TaxonImageSet getTaxonImageSet(int imageSetID);

    void addTaxonImageSet(int specID, TaxonImageSet taxonImageSet);

    void deleteTaxonImageSet(int specID, TaxonImageSet imageSet);

    /**
     * Tells the TaxonImageListeners that this taxon's images changed.
     */
    void notifyListeners(int specID);
}
