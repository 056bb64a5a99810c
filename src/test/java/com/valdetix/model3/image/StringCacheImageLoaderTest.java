/*
 * Tests StringCacheImageLoader, which holds Base64 image data in memory and numbers each added
 * entry from 1. Data is fetched by ImageRecord id, or, when the id is 0, by a picPath holding the
 * id as digits. An unknown id or a non-numeric path gives null.
 */
package com.valdetix.model3.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;

class StringCacheImageLoaderTest {

    /**
     * Encodes a blank RGB image of the given size as PNG bytes, so the read-back can be compared
     * byte for byte.
     */
    private static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    void cachedImagesReadBack() throws Exception {
        byte[] first = png(3, 2), second = png(5, 4);
        StringCacheImageLoader loader = new StringCacheImageLoader();
        assertEquals(1, loader.addImageData(Base64.getEncoder().encodeToString(first)));
        assertEquals(2, loader.addImageData(Base64.getEncoder().encodeToString(second)));

        ImageInputStream in = loader.getImageInputStream(new ImageRecord(2, null, "second"));
        // length() reports the decoded byte count, not the length of the Base64 text.
        assertEquals(second.length, in.length());
        assertArrayEquals(second, in.inputStream().readAllBytes());
        // Id 0: a numeric picPath stands for the id.
        ImageInputStream byPath = loader.getImageInputStream(new ImageRecord(0, "1", null));
        assertArrayEquals(first, byPath.inputStream().readAllBytes());

        Image image = loader.getImage(new ImageRecord(1, null, null));
        ImageIcon icon = new ImageIcon(image); // waits for the image to load
        // Width 3 and height 2 are those of the first image, so id 1 maps to the first entry
        // added.
        assertEquals(3, icon.getIconWidth());
        assertEquals(2, icon.getIconHeight());
    }

    @Test
    void unknownIdOrNonNumericPathGivesNoImage() {
        StringCacheImageLoader loader = new StringCacheImageLoader();
        // Id 4 was never added to this empty loader.
        assertNull(loader.getImageInputStream(new ImageRecord(4, null, null)));
        assertNull(loader.getImage(new ImageRecord(0, "a.png", null)));
    }
}
