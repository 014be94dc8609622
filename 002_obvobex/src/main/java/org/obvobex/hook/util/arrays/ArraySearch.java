/*
 * Lower-bound binary search over the sorted range [fromIndex, toIndex): returns the first index
 * whose element is >= key, or toIndex if none is; e.g. {1,3,5} with key 4 gives 2.
 */
package org.obvobex.hook.util.arrays;

public class ArraySearch {
	public static int binarySearch(double[] a, double key, int fromIndex,
			int toIndex) {
		int top = fromIndex;
		int bottom = toIndex;

		while (bottom > top) {
			int middle = (top + bottom) / 2;
			if (key > a[middle]) {
				top = middle + 1;
			} else {
				bottom = middle;
			}

		}
		return bottom;
	}

	public static int binarySearch(long[] a, long key, int fromIndex,
			int toIndex) {
		int top = fromIndex;
		int bottom = toIndex;

		while (bottom > top) {
			int middle = (top + bottom) / 2;
			if (key > a[middle]) {
				top = middle + 1;
			} else {
				bottom = middle;
			}

		}
		return bottom;
	}
}
