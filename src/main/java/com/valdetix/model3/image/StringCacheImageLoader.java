/*
 * Keeps base64 image strings in memory under integer IDs and serves them back as AWT images or as
 * byte streams with their length. addImageData hands out the IDs, and both getImage and
 * getImageInputStream decode through getImageBytes, which uses the record's imageID or, when that
 * is 0, the number written in picPath.
 */
package com.valdetix.model3.image;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;

public class StringCacheImageLoader implements ImageLoader {

    private HashMap<Integer, String> imageData = new HashMap<>();

    public int addImageData(String base64EncodedImageString) {
        // Only this method writes to the private map, so IDs run 1, 2, 3 in order and no ID is
        // reused.
        int imageID = imageData.size() + 1; // start from 1
        imageData.put(imageID, base64EncodedImageString);
        return imageID;
    }

    private byte[] getImageBytes(ImageRecord ir) {
        int imageID = ir.imageID();
        // An imageID of 0 means picPath holds the ID as text, e.g. "3" looks up entry 3. A
        // non-numeric path gives null, and so does an ID that has no entry.
        if (imageID == 0 && ir.picPath() != null) {
            try {
                imageID = Integer.parseInt(ir.picPath());
            } catch (Exception e) {
                return null;
            }
        }
        String base64EncodedImage = imageData.get(imageID);
        if (base64EncodedImage == null) {
            return null;
        }
        return Base64.getDecoder().decode(base64EncodedImage);
    }

    @Override
    public Image getImage(ImageRecord ir) {
        byte[] bytes = getImageBytes(ir);
        if (bytes == null) {
            return null;
        }
        return Toolkit.getDefaultToolkit().createImage(bytes);
    }

    @Override
    public ImageInputStream getImageInputStream(ImageRecord ir) {
        // A missing ID leaves bytes null, and then there is no stream.
        byte[] bytes = getImageBytes(ir);
        if (bytes == null) {
            return null;
        }
        return new ImageInputStream(new ByteArrayInputStream(bytes), bytes.length);
    }

    @Override
    public boolean isTransientSource() {
        return true;
    }

}
