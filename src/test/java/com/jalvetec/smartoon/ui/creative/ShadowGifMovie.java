/*
 * Takes over Movie's native decoding under Robolectric. nativeDecodeStream reads a ten-byte
 * header, builds a Movie by reflection and stores the header's size on the shadow Robolectric
 * pairs with it. width() and height() then return that size.
 */
package com.jalvetec.smartoon.ui.creative;

import android.graphics.Movie;
import java.io.IOException;
import java.io.InputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric has nothing behind android.graphics.Movie (the platform decodes GIFs in native code): this one reads
 * the size a GIF's header gives, all that GifSpriteProduct asks of a movie. GifDrawable draws the frames through
 * android-gif-drawable.
 */
@Implements(Movie.class)
public class ShadowGifMovie {
    private int width;
    private int height;

    @Implementation
    protected static Movie nativeDecodeStream(InputStream in) throws IOException {
        byte[] header = new byte[10];
        // A stream that gives fewer than ten bytes, or does not start with 'G', decodes to null.
        if (in.read(header) < header.length || header[0] != 'G') return null;
        Movie movie = ReflectionHelpers.callConstructor(Movie.class, ClassParameter.from(long.class, 1L));
        ShadowGifMovie shadow = Shadow.extract(movie);
        // Two little-endian bytes: 0x40 then 0x01 give 64 | 256 = 320; & 0xff stops a byte over
        // 127 from turning negative.
        shadow.width = (header[6] & 0xff) | (header[7] & 0xff) << 8;
        shadow.height = (header[8] & 0xff) | (header[9] & 0xff) << 8;
        return movie;
    }

    @Implementation
    public int width() {
        return width;
    }

    @Implementation
    public int height() {
        return height;
    }
}
