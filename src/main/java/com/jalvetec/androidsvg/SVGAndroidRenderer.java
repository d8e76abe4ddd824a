/*
 * Turns base64 image data URLs into Bitmaps, giving null for anything it cannot read.
 */
package com.jalvetec.androidsvg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Reads the images that documents embed as data URLs.
 */
public class SVGAndroidRenderer {

    /**
     * Decodes a base64 {@code data:} URL into a Bitmap; any other href gives null.
     */
    public static Bitmap checkForImageDataURL(String url) {
        // The shortest possible prefix, data:;base64, is 13 characters, so anything under 14 has
        // no payload.
        if (url == null || !url.startsWith("data:") || url.length() < 14) return null;
        int comma = url.indexOf(',');
        // The first comma ends the header, and the header's last seven characters must be ;base64.
        if (comma < 12 || !";base64".equals(url.substring(comma - 7, comma))) return null;
        try {
            byte[] data = Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
