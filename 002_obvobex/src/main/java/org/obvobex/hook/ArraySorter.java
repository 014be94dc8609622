package org.obvobex.hook;

import cern.colt.list.DoubleArrayList;

public class ArraySorter
{
  public Object ref;

  /**
   * sorts [paramInt1, paramInt2) ascending with a stable merge sort; checkRange throws
   * IllegalArgumentException when from > to, and ArrayIndexOutOfBoundsException when from < 0 or
   * to > length
   */
  public static void sortBytes(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws CloneNotSupportedException
  {
    checkRange(paramArrayOfByte.length, paramInt1, paramInt2);
    // the clone is the auxiliary buffer; the recursion swaps source and destination, so both must
    // start with the same contents
    byte[] arrayOfByte1 = (byte[])paramArrayOfByte.clone();
    mergeSortBytes(arrayOfByte1, paramArrayOfByte, paramInt1, paramInt2);
  }

  public static void sortDoubles(double[] paramArrayOfDouble, int paramInt1, int paramInt2)
    throws CloneNotSupportedException
  {
    checkRange(paramArrayOfDouble.length, paramInt1, paramInt2);

    // move NaNs to the end and turn -0.0 into 0.0, counting them
    long l = Double.doubleToLongBits(-0.0D);
    int i = 0;

    int k = paramInt2;
    int j = paramInt1;
    while (j < k) {
      // x != x holds only for NaN; each NaN is swapped to the end and k shrinks, so the merge sort
      // sees only ordered values
      if (paramArrayOfDouble[j] != paramArrayOfDouble[j]) {
        paramArrayOfDouble[j] = paramArrayOfDouble[(--k)];
        paramArrayOfDouble[k] = (0.0D / 0.0D);
      } else {
        // -0.0 == 0.0 is true, so only the bit pattern tells them apart
        if ((paramArrayOfDouble[j] == 0.0D) && (Double.doubleToLongBits(paramArrayOfDouble[j]) == l)) {
          paramArrayOfDouble[j] = 0.0D;
          ++i;
        }
        ++j;
      }
    }

    double[] arrayOfDouble1 = (double[])paramArrayOfDouble.clone();
    mergeSortDoubles(arrayOfDouble1, paramArrayOfDouble, paramInt1, k);

    // put the -0.0 values back in front of the zeros
    if (i != 0) {
      // a search finds some zero, the loop steps back past all zeros, and the first i of them are
      // rewritten as -0.0; with [0.0, -0.0, 1.0] the result is [-0.0, 0.0, 1.0]
      int m = new DoubleArrayList(paramArrayOfDouble).binarySearchFromTo(0.0D, paramInt1, k - 1);
      while ((--m >= paramInt1) && (paramArrayOfDouble[m] == 0.0D));
      for (j = 0; j < i; ++j)
        paramArrayOfDouble[(++m)] = -0.0D;
    }
  }

  public static void sortInts(int[] paramArrayOfInt, int paramInt1, int paramInt2)
    throws CloneNotSupportedException
  {
    checkRange(paramArrayOfInt.length, paramInt1, paramInt2);
    int[] arrayOfInt = (int[])paramArrayOfInt.clone();
    mergeSortInts(arrayOfInt, paramArrayOfInt, paramInt1, paramInt2);
  }

  private static void mergeSortBytes(byte[] paramArrayOfByte1, byte[] paramArrayOfByte2, int paramInt1, int paramInt2)
  {
    int i = paramInt2 - paramInt1;

    // ranges shorter than 7 use insertion sort
    if (i < 7)
    {
      for (int j = paramInt1; j < paramInt2; ++j)
        for (int i1 = j; (i1 > paramInt1) && (paramArrayOfByte2[(i1 - 1)] > paramArrayOfByte2[i1]); --i1) {
          byte tmp = paramArrayOfByte2[i1];
          paramArrayOfByte2[i1] = paramArrayOfByte2[(i1 - 1)];
          paramArrayOfByte2[(i1 - 1)] = tmp; }
      return;
    }

    int k = (paramInt1 + paramInt2) / 2;
    mergeSortBytes(paramArrayOfByte2, paramArrayOfByte1, paramInt1, k);
    mergeSortBytes(paramArrayOfByte2, paramArrayOfByte1, k, paramInt2);

    // halves already in order are copied without merging
    if (paramArrayOfByte1[(k - 1)] <= paramArrayOfByte1[k]) {
      System.arraycopy(paramArrayOfByte1, paramInt1, paramArrayOfByte2, paramInt1, i);
      return;
    }

    int m = paramInt1; int n = k;
    for (int i2 = paramInt1; i2 < paramInt2; ++i2)
      if ((n >= paramInt2) || ((m < k) && (paramArrayOfByte1[m] <= paramArrayOfByte1[n])))
        paramArrayOfByte2[i2] = paramArrayOfByte1[(m++)];
      else
        paramArrayOfByte2[i2] = paramArrayOfByte1[(n++)]; 
  }

  private static void mergeSortDoubles(double[] paramArrayOfDouble1, double[] paramArrayOfDouble2, int paramInt1, int paramInt2)
  {
    int i = paramInt2 - paramInt1;

    if (i < 7)
    {
      for (int j = paramInt1; j < paramInt2; ++j)
        for (int i1 = j; (i1 > paramInt1) && (paramArrayOfDouble2[(i1 - 1)] > paramArrayOfDouble2[i1]); --i1) {
          double tmp = paramArrayOfDouble2[i1];
          paramArrayOfDouble2[i1] = paramArrayOfDouble2[(i1 - 1)];
          paramArrayOfDouble2[(i1 - 1)] = tmp; }
      return;
    }

    int k = (paramInt1 + paramInt2) / 2;
    mergeSortDoubles(paramArrayOfDouble2, paramArrayOfDouble1, paramInt1, k);
    mergeSortDoubles(paramArrayOfDouble2, paramArrayOfDouble1, k, paramInt2);

    if (paramArrayOfDouble1[(k - 1)] <= paramArrayOfDouble1[k]) {
      System.arraycopy(paramArrayOfDouble1, paramInt1, paramArrayOfDouble2, paramInt1, i);
      return;
    }

    int m = paramInt1; int n = k;
    for (int i2 = paramInt1; i2 < paramInt2; ++i2)
      if ((n >= paramInt2) || ((m < k) && (paramArrayOfDouble1[m] <= paramArrayOfDouble1[n])))
        paramArrayOfDouble2[i2] = paramArrayOfDouble1[(m++)];
      else
        paramArrayOfDouble2[i2] = paramArrayOfDouble1[(n++)]; 
  }

  private static void mergeSortInts(int[] paramArrayOfInt1, int[] paramArrayOfInt2, int paramInt1, int paramInt2)
  {
    int i = paramInt2 - paramInt1;

    if (i < 7)
    {
      for (int j = paramInt1; j < paramInt2; ++j)
        for (int i1 = j; (i1 > paramInt1) && (paramArrayOfInt2[(i1 - 1)] > paramArrayOfInt2[i1]); --i1) {
          int tmp = paramArrayOfInt2[i1];
          paramArrayOfInt2[i1] = paramArrayOfInt2[(i1 - 1)];
          paramArrayOfInt2[(i1 - 1)] = tmp; }
      return;
    }

    int k = (paramInt1 + paramInt2) / 2;
    mergeSortInts(paramArrayOfInt2, paramArrayOfInt1, paramInt1, k);
    mergeSortInts(paramArrayOfInt2, paramArrayOfInt1, k, paramInt2);

    if (paramArrayOfInt1[(k - 1)] <= paramArrayOfInt1[k]) {
      System.arraycopy(paramArrayOfInt1, paramInt1, paramArrayOfInt2, paramInt1, i);
      return;
    }

    int m = paramInt1; int n = k;
    for (int i2 = paramInt1; i2 < paramInt2; ++i2)
      if ((n >= paramInt2) || ((m < k) && (paramArrayOfInt1[m] <= paramArrayOfInt1[n])))
        paramArrayOfInt2[i2] = paramArrayOfInt1[(m++)];
      else
        paramArrayOfInt2[i2] = paramArrayOfInt1[(n++)];
  }

  private static void checkRange(int paramInt1, int paramInt2, int paramInt3)
  {
    if (paramInt2 > paramInt3) {
      throw new IllegalArgumentException(new StringBuffer("fromIndex(").append(paramInt2).append(") > toIndex(").append(paramInt3).append(")").toString());
    }
    if (paramInt2 < 0) {
      throw new ArrayIndexOutOfBoundsException(paramInt2);
    }
    if (paramInt3 > paramInt1)
      throw new ArrayIndexOutOfBoundsException(paramInt3);
  }

  public ArraySorter()
  {
  }

  public ArraySorter(Object paramObject)
  {
    this.ref = paramObject;
  }
}
