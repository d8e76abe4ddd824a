/*
 * Packs the GIF logical screen descriptor: two little-endian size fields, then a flags byte, the
 * background index and the aspect ratio byte, seven bytes in all.
 */
package com.jalvetec.laihuabase.render.gif.test;

import java.io.IOException;
import java.io.OutputStream;

final class LogicalScreenDescriptorBlock {

    /**
     * The flags in the packed fields byte of the Logical Screen Descriptor.
     */
    private static final int GLOBAL_COLOR_TABLE_FLAG = 0x80, SORT_FLAG = 0x08;

    private LogicalScreenDescriptorBlock() {
    }

    static void write(OutputStream out, int width, int height,
                      boolean globalColorTablePresent, int colorResolutionValue, boolean isSorted,
                      int globalColorTableSize, int backgroundColorIndex, int pixelAspectRatioValue) throws IOException {

        Streams.writeShort(out, width);
        Streams.writeShort(out, height);

        // Flags are joined by OR: a present table gives 0x80, resolution 1 shifted gives 0x10, and
        // size 2 makes 0x92; size and resolution must fit their bit ranges or they overwrite other
        // flags.
        int packedFields = SORT_FLAG * (isSorted ? 1 : 0)
                | (globalColorTablePresent ? 1 : 0) * GLOBAL_COLOR_TABLE_FLAG
                | colorResolutionValue << 4 | globalColorTableSize;
        out.write(packedFields);
        out.write(backgroundColorIndex);
        out.write(pixelAspectRatioValue);
    }
}
