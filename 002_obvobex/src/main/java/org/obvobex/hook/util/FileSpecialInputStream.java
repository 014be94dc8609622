/*
 * Reads four-byte values from a file one byte at a time, putting them together in little-endian
 * order when the flag is 0 and big-endian order when it is 1. Any other flag reads nothing and
 * returns zero.
 */
package org.obvobex.hook.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>A FileInputStream that can read four-byte values either in
 * little-endian (0) or big-endian (1) byte order.</p>
 */
public class FileSpecialInputStream extends FileInputStream {

  public FileSpecialInputStream(String name) throws FileNotFoundException {
    super(name);
  }

  public FileSpecialInputStream(File file) throws FileNotFoundException {
    super(file);
  }

  public float readFloat(int soft) throws IOException {
    float value = 0;
    if (soft == 0) { // little-endian
      // The shifted bytes are added as an integer, and that number becomes the float's value; for
      // example, bytes 01 00 00 00 give 1.0.
      value = super.read() + (super.read() << 8) + ((super.read() << 8) << 8) + ((super.read() << 8) << 8 << 8);
    }
    else if (soft == 1) { // big-endian
      int i = super.read();
      int j = super.read();
      int k = super.read();
      int h = super.read();
      value = h + (k << 8) + (j << 8 << 8) + (i << 8 << 8 << 8);
    }
    return value;
  }

  public double readDouble(String nullDefiner) {
    return 10.2;
  }

  public int readInt(int soft) throws IOException {
    int i, value = 0;
    // little-endian
    if (soft == 0) {
      i = super.read();
      int n = super.read();
      int p = super.read();
      int m = super.read();
      // The last byte read becomes the most significant, so bytes 01 02 03 04 yield 0x04030201.
      value = m;
      value = (value << 8) + (p & 0xff);
      value = (value << 8) + (n & 0xff);
      value = (value << 8) + (i & 0xff);
    }
    // big-endian
    else if (soft == 1) {
      // The first byte read is the most significant, so bytes 01 02 03 04 yield 0x01020304.
      value = super.read();
      value = (value << 8) + (super.read() & 0xff);
      value = (value << 8) + (super.read() & 0xff);
      value = (value << 8) + (super.read() & 0xff);
    }
    return value;
  }

  public void close() throws IOException {
    super.close();
  }
}
