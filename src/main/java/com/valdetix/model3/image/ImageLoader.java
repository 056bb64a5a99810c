package com.valdetix.model3.image;

import java.awt.Image;

/**
 * A source of taxon images: a folder, a database or an in-memory cache.
 */
public interface ImageLoader {

    /** The image, null when the source has none for that record. */
    Image getImage(ImageRecord imageRecord);

    /** The image's bytes, null when the source has none for that record. */
    ImageInputStream getImageInputStream(ImageRecord imageRecord);

    /** True when the images do not outlive the loader (e.g. held in memory only). */
    boolean isTransientSource();
}
