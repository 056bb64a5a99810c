package com.valdetix.model3.image;

import java.io.InputStream;

/**
 * The bytes of one image and their number.
 */
public record ImageInputStream(InputStream inputStream, int length) {
}
