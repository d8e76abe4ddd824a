/*
 * Writes little-endian 16-bit values, RGB triplets and ASCII text to an OutputStream as single
 * bytes.
 */
package com.jalvetec.laihuabase.render.gif.gifencoder;

import java.io.IOException;
import java.io.OutputStream;

final class Streams {

  private Streams() {
  }

  /**
   * Low byte first: 300 (0x012C) goes out as 0x2C then 0x01, since write keeps only the low eight
   * bits.
   */
  static void writeShort(OutputStream stream, int shortValue) throws IOException {
    stream.write(shortValue);
    stream.write(shortValue >>> 8);
  }

  static void writeRgb(OutputStream out, int rgb) throws IOException {
    // Red, then green, then blue; the top byte of rgb is never written.
    out.write(rgb >>> 16);
    out.write(rgb >>> 8);
    out.write(rgb);
  }

  static void writeAsciiString(OutputStream out, String str) throws IOException {
    for (char c : str.toCharArray()) {
      out.write(c);
    }
  }
}
