package com.valdetix.model3.image;

import java.awt.Image;

/**
 * A source of taxon images: a folder, a database or an in-memory cache.
 */
public interface ImageLoader {

    Image getImage(ImageRecord imageRecord);

    ImageInputStream getImageInputStream(ImageRecord imageRecord);

    /** True when the images do not outlive the loader (e.g. held in memory only). */
    boolean isTransientSource();
}
