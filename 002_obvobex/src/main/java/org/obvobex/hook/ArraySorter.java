/*
 * sorts a range of a byte, double or int array in place with a recursive merge sort, using a full
 * clone of the array as scratch. Each public method checks the range, then passes the clone as
 * source and the caller's array as destination. The helpers swap these two roles at every level,
 * so the sorted result lands in the caller's array.
 */
package org.obvobex.hook;

import cern.colt.list.DoubleArrayList;

public class ArraySorter
{
  public Object ref;

  /**
   * sorts [fromIndex, toIndex) ascending with a stable merge sort; checkRange throws
   * IllegalArgumentException when fromIndex > toIndex, and ArrayIndexOutOfBoundsException when
   * fromIndex < 0 or toIndex > length
   */
  public static void sortBytes(byte[] data, int fromIndex, int toIndex)
    throws CloneNotSupportedException
  {
    checkRange(data.length, fromIndex, toIndex);
    // both arrays must start with equal contents, because the leaves, at whatever depth,
    // insertion-sort their destination array in place and that may be either one.
    byte[] aux = data.clone();
    mergeSortBytes(aux, data, fromIndex, toIndex);
  }

  public static void sortDoubles(double[] data, int fromIndex, int toIndex)
    throws CloneNotSupportedException
  {
    checkRange(data.length, fromIndex, toIndex);

    // move NaNs to the end and turn -0.0 into 0.0, counting them
    long l = Double.doubleToLongBits(-0.0D);
    int i = 0;

    int k = toIndex;
    int j = fromIndex;
    while (j < k) {
      // x != x holds only for NaN; the value at the shrinking end k moves into slot j and slot k
      // becomes NaN, and j stays put so the moved value is checked next, e.g. [NaN, 1, 2] becomes
      // [2, 1, NaN] with k = 2.
      if (data[j] != data[j]) {
        data[j] = data[(--k)];
        data[k] = (0.0D / 0.0D);
      } else {
        // 0.0 == -0.0 is true, so the bit pattern is what tells them apart.
        if ((data[j] == 0.0D) && (Double.doubleToLongBits(data[j]) == l)) {
          data[j] = 0.0D;
          ++i;
        }
        ++j;
      }
    }

    double[] aux = data.clone();
    // only [fromIndex, k) is sorted; the NaNs in [k, toIndex) stay at the end.
    mergeSortDoubles(aux, data, fromIndex, k);

    // put the -0.0 values back in front of the zeros
    if (i != 0) {
      // the search finds some 0.0 in the inclusive range fromIndex..k-1, and one must exist since
      // i > 0; m then walks back to just before the first zero, so [-1, 0, 0, 2] with one counted
      // -0.0 becomes [-1, -0.0, 0, 2].
      int m = new DoubleArrayList(data).binarySearchFromTo(0.0D, fromIndex, k - 1);
      while ((--m >= fromIndex) && (data[m] == 0.0D));
      for (j = 0; j < i; ++j)
        data[(++m)] = -0.0D;
    }
  }

  public static void sortInts(int[] data, int fromIndex, int toIndex)
    throws CloneNotSupportedException
  {
    checkRange(data.length, fromIndex, toIndex);
    int[] aux = data.clone();
    mergeSortInts(aux, data, fromIndex, toIndex);
  }

  /**
   * sorts [fromIndex, toIndex) into dest, using src as scratch; ranges shorter than 7 are
   * insertion-sorted in dest directly.
   */
  private static void mergeSortBytes(byte[] src, byte[] dest, int fromIndex, int toIndex)
  {
    int i = toIndex - fromIndex;

    if (i < 7)
    {
      for (int j = fromIndex; j < toIndex; ++j)
        for (int i1 = j; (i1 > fromIndex) && (dest[(i1 - 1)] > dest[i1]); --i1) {
          byte tmp = dest[i1];
          dest[i1] = dest[(i1 - 1)];
          dest[(i1 - 1)] = tmp; }
      return;
    }

    int k = (fromIndex + toIndex) / 2;
    mergeSortBytes(dest, src, fromIndex, k);
    mergeSortBytes(dest, src, k, toIndex);

    // when the left half's last value is not above the right half's first, the halves are already
    // in order and are copied over as one block.
    if (src[(k - 1)] <= src[k]) {
      System.arraycopy(src, fromIndex, dest, fromIndex, i);
      return;
    }

    int m = fromIndex; int n = k;
    // ties take the left element (<=), which keeps equal values in their original order; once one
    // half runs out the other supplies the rest.
    for (int i2 = fromIndex; i2 < toIndex; ++i2)
      if ((n >= toIndex) || ((m < k) && (src[m] <= src[n])))
        dest[i2] = src[(m++)];
      else
        dest[i2] = src[(n++)]; 
  }

  /**
   * same steps as mergeSortBytes; NaN must be gone beforehand, since every comparison with it is
   * false.
   */
  private static void mergeSortDoubles(double[] src, double[] dest, int fromIndex, int toIndex)
  {
    int i = toIndex - fromIndex;

    if (i < 7)
    {
      for (int j = fromIndex; j < toIndex; ++j)
        for (int i1 = j; (i1 > fromIndex) && (dest[(i1 - 1)] > dest[i1]); --i1) {
          double tmp = dest[i1];
          dest[i1] = dest[(i1 - 1)];
          dest[(i1 - 1)] = tmp; }
      return;
    }

    int k = (fromIndex + toIndex) / 2;
    mergeSortDoubles(dest, src, fromIndex, k);
    mergeSortDoubles(dest, src, k, toIndex);

    if (src[(k - 1)] <= src[k]) {
      System.arraycopy(src, fromIndex, dest, fromIndex, i);
      return;
    }

    int m = fromIndex; int n = k;
    for (int i2 = fromIndex; i2 < toIndex; ++i2)
      if ((n >= toIndex) || ((m < k) && (src[m] <= src[n])))
        dest[i2] = src[(m++)];
      else
        dest[i2] = src[(n++)]; 
  }

  private static void mergeSortInts(int[] src, int[] dest, int fromIndex, int toIndex)
  {
    int i = toIndex - fromIndex;

    if (i < 7)
    {
      for (int j = fromIndex; j < toIndex; ++j)
        for (int i1 = j; (i1 > fromIndex) && (dest[(i1 - 1)] > dest[i1]); --i1) {
          int tmp = dest[i1];
          dest[i1] = dest[(i1 - 1)];
          dest[(i1 - 1)] = tmp; }
      return;
    }

    int k = (fromIndex + toIndex) / 2;
    mergeSortInts(dest, src, fromIndex, k);
    mergeSortInts(dest, src, k, toIndex);

    if (src[(k - 1)] <= src[k]) {
      System.arraycopy(src, fromIndex, dest, fromIndex, i);
      return;
    }

    int m = fromIndex; int n = k;
    for (int i2 = fromIndex; i2 < toIndex; ++i2)
      if ((n >= toIndex) || ((m < k) && (src[m] <= src[n])))
        dest[i2] = src[(m++)];
      else
        dest[i2] = src[(n++)];
  }

  /**
   * an empty range, fromIndex == toIndex, passes and the sorts then do nothing.
   */
  private static void checkRange(int length, int fromIndex, int toIndex)
  {
    if (fromIndex > toIndex) {
      throw new IllegalArgumentException(new StringBuffer("fromIndex(").append(fromIndex).append(") > toIndex(").append(toIndex).append(")").toString());
    }
    if (fromIndex < 0) {
      throw new ArrayIndexOutOfBoundsException(fromIndex);
    }
    if (toIndex > length)
      throw new ArrayIndexOutOfBoundsException(toIndex);
  }

  public ArraySorter()
  {
  }

  public ArraySorter(Object ref)
  {
    this.ref = ref;
  }
}
