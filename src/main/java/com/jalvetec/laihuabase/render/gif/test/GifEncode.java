package com.jalvetec.laihuabase.render.gif.test;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The constructor writes the header and logical screen descriptor at once, so the stream already
 * holds a GIF prefix before any image is added.
 */
public class GifEncode {

    private OutputStream stream;
    private int width, height;
    private int loopCount;

    /** Value written into the packed fields of the logical screen descriptor. */
    private int globalColorTableSize = 255;

    /**
     * @param outputStream The stream that this object writes to.
     * @param width        Width of GIF in pixels.
     * @param height       Height of GIF in pixels.
     * @param loopCount    Loop count of the animation.
     */
    public GifEncode(OutputStream outputStream, int width, int height, int loopCount) throws IOException {
        stream = outputStream;
        this.width = width;
        this.height = height;
        this.loopCount = loopCount;

        // The header must come before the screen descriptor; GIF readers expect the signature
        // first.
        HeaderBlock.write(outputStream);
        // Passing 255 as the table size sets every low bit of the packed byte, including the sort
        // and colour resolution bits, so the flags given here are overridden.
        LogicalScreenDescriptorBlock.write(outputStream, width, height, true, 1, false, globalColorTableSize, 0, 0);
    }

    public GifEncode(String filename, int width, int height, int loopCount) throws IOException {
        // The stream opened here is owned by this object and is not closed anywhere in this class.
        this(new FileOutputStream(filename), width, height, loopCount);
    }

    public void addImage(Bitmap bitmap){

    }
}
