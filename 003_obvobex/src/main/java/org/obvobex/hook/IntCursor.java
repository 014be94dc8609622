/*
 * Steps through an int array from index 1, returning each value once and -1 after the end; the
 * constructor only stores the range bounds, in public fields.
 */
package org.obvobex.hook;

final class IntCursor {
  private int[] values;
  private int position;
  public int rangeStart;
  public int rangeEnd;

  public IntCursor(int[] buffer, int rangeStart, int rangeEnd) {
    this.values = buffer;
    this.rangeStart = rangeStart;
    this.rangeEnd = rangeEnd;
    this.position = 1;
  }

  public final int next() {
    if (position < values.length) {
      return values[position++];
    }
    return -1;
  }

  public final boolean hasRemaining() {
    if (position < values.length) {
      return true;
    } else {
      return false;
    }
  }
}
