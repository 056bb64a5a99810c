package com.valdetix.model3.image;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A set of images of one taxon. A set that is not stored as an image set has imageSetID 0.
 */
public class TaxonImageSet {

    private final int imageSetID;
    private final int specID;
    /**
     * Not final, unlike the two ids: setType can mark or unmark the set as a type set after
     * construction.
     */
    private boolean type;

    public TaxonImageSet(int imageSetID, int specID, boolean isType) {
        this.imageSetID = imageSetID;
        this.specID = specID;
        this.type = isType;
    }

    public int getImageSetID() {
        return imageSetID;
    }

    public int getSpecID() {
        return specID;
    }

    public boolean isType() {
        return type;
    }

    public void setType(boolean isType) {
        this.type = isType;
    }

    /**
     * Images of the taxon's specimens in the slide store (SPECIMEN_IMAGE).
     */
    public static class SlideStoreImageSet extends TaxonImageSet {

        public record SlideStoreImageRecord(int specimenImageID, String caption, int specimenID, int slideCellID) {
        }

        /**
         * Grows with each add. The getter returns a read-only view, so records added later show
         * through it.
         */
        private final List<SlideStoreImageRecord> records = new ArrayList<>();

        public SlideStoreImageSet(int specID) {
            // Slide store sets are never stored image sets (ID 0) and start as non-type.
            super(0, specID, false);
        }

        public void addSlideStoreImageRecord(SlideStoreImageRecord imageRecord) {
            records.add(imageRecord);
        }

        public List<SlideStoreImageRecord> getSlideStoreImageRecords() {
            return Collections.unmodifiableList(records);
        }
    }

    /**
     * Image files of the taxon found in the image folder; they count as one type set.
     */
    public static class Unreferenced extends TaxonImageSet {

        private final List<ImageRecord> imageRecords;

        public Unreferenced(int specID, List<ImageRecord> imageRecords) {
            // Unreferenced files are never a stored set (ID 0), but they always count as type
            // images.
            super(0, specID, true);
            // Copied, so later changes to the caller's list do not reach this set. A null list or
            // a null element throws NullPointerException.
            this.imageRecords = List.copyOf(imageRecords);
        }

        public List<ImageRecord> getImageRecords() {
            return imageRecords;
        }
    }
}
