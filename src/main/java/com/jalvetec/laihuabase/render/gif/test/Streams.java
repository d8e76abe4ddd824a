/*
 * Byte-level writers used by the GIF block classes, each emitting single bytes through
 * OutputStream.write.
 */
package com.jalvetec.laihuabase.render.gif.test;

import java.io.IOException;
import java.io.OutputStream;

final class Streams {

  private Streams() {
  }

  /**
   * Writes the low byte first; for example, width 640 (0x0280) goes out as 0x80, then 0x02.
   */
  static void writeShort(OutputStream stream, int shortValue) throws IOException {
    stream.write(shortValue);
    stream.write(shortValue >>> 8);
  }

  static void writeRgb(OutputStream out, int rgb) throws IOException {
    out.write(rgb >>> 16);
    out.write(rgb >>> 8);
    out.write(rgb);
  }

  /**
   * Each char is cut to its low byte, so only ASCII text comes out intact.
   */
  static void writeAsciiString(OutputStream out, String str) throws IOException {
    for (char c : str.toCharArray()) {
      out.write(c);
    }
  }
}
