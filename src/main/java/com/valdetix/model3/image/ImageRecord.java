package com.valdetix.model3.image;

/**
 * One image of an image set: its ID in the source, the path it is read from and its caption.
 */
public record ImageRecord(int imageID, String picPath, String caption) {
}
