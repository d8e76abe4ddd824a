/*
 * Emits the six-byte header that starts a GIF stream, ahead of every other block.
 */
package com.jalvetec.laihuabase.render.gif.test;

import java.io.IOException;
import java.io.OutputStream;

final class HeaderBlock {

    private HeaderBlock() {
    }

    /**
     * Writes the GIF header block (signature and version).
     */
    static void write(OutputStream out) throws IOException {
        final String GIF = "GIF";
        final String VERSION = "89a";

        // Signature must precede version, so the bytes read G I F 8 9 a.
        Streams.writeAsciiString(out, GIF);
        Streams.writeAsciiString(out, VERSION);
    }
}
