/*
 * Sorts a key array in ascending order and applies every swap and shift to a parallel Object array
 * too, so y[k] stays paired with x[k]; there are overloads for double, int and Comparable keys.
 * Each public sort runs a median-of-three quicksort that leaves ranges of five or fewer elements
 * alone, then one insertion sort over the whole array finishes them. y must be at least as long as
 * x, and an empty x leaves both passes idle.
 */
package org.obvobex.hook.util;

public class Sorter {

	/* ------------------------- double sort ------------------------- */

	private static void QuickSort(double[] x, Object[] y, int l, int r) {
		// The method recurses into the left partition and loops on the right one by moving l past
		// the pivot.
		while ((r - l) > 4) {
			// Puts the median of x[l], x[i], x[r] at i; e.g. 5,1,3 becomes 1,5,3 after the first
			// swap and 1,3,5 after the third.
			int i = (r + l) / 2;
			if (x[l] > x[i]) {
				swap(x, y, l, i);
			} // Tri-Median Methode!
			if (x[l] > x[r]) {
				swap(x, y, l, r);
			}
			if (x[i] > x[r]) {
				swap(x, y, i, r);
			}
			// Parking the pivot at r - 1 leaves x[l] <= pivot and x[r] >= pivot as sentinels, so
			// neither inner scan can run outside l..r - 1.
			int j = r - 1;
			swap(x, y, i, j);
			i = l;
			double pivot = x[j];
			while (true) {
				while (x[++i] < pivot) { /* EMPTY */
				}
				while (x[--j] > pivot) { /* EMPTY */
				}
				// When the scans cross, i is the first slot of the right part, so swapping the
				// pivot there puts it in its final place.
				if (j < i) {
					break;
				}
				swap(x, y, i, j);
			}
			swap(x, y, i, r - 1);
			QuickSort(x, y, l, j);
			l = i + 1;
		}
	}

	/*
	 * The InsertionSort algorithm finishes the sort of the small sections
	 * (up to five elements) that QuickSort leaves unsorted.
	 */

	private static void swap(double[] x, Object[] y, int i, int j) {
		double tmp = x[i];
		Object obj = y[i];
		x[i] = x[j];
		y[i] = y[j];
		x[j] = tmp;
		y[j] = obj;
	}

	/**
	 * After QuickSort, every element already lies within its final block of at most five, so each
	 * one shifts only a few places.
	 */
	private static void InsertionSort(double[] x, Object[] y, int l, int r) {

		for (int i = l + 1; i <= r; i++) {
			double tmp = x[i];
			Object obj = y[i];
			int j = i;
			// Because the test is a strict >, this pass keeps equal keys in their current relative
			// order.
			while (j > l && x[j - 1] > tmp) {
				x[j] = x[j - 1];
				y[j] = y[j - 1];
				j--;
			}
			x[j] = tmp;
			y[j] = obj;

		}
	}

	public static void sort(double[] x, Object[] y) {
		QuickSort(x, y, 0, x.length - 1);
		InsertionSort(x, y, 0, x.length - 1);
	}

	/* ------------------------- int sort ------------------------- */

	private static void QuickSort(int[] x, Object[] y, int l, int r) {
		// Uses the same partitioning as the double version; holding the pivot as a double keeps
		// every int value exact.
		while ((r - l) > 4) {
			int i = (r + l) / 2;
			if (x[l] > x[i]) {
				swap(x, y, l, i);
			} // Tri-Median Methode!
			if (x[l] > x[r]) {
				swap(x, y, l, r);
			}
			if (x[i] > x[r]) {
				swap(x, y, i, r);
			}
			int j = r - 1;
			swap(x, y, i, j);
			i = l;
			double pivot = x[j];
			while (true) {
				while (x[++i] < pivot) { /* EMPTY */
				}
				while (x[--j] > pivot) { /* EMPTY */
				}
				if (j < i) {
					break;
				}
				swap(x, y, i, j);
			}
			swap(x, y, i, r - 1);
			QuickSort(x, y, l, j);
			l = i + 1;
		}
	}

	/*
	 * The InsertionSort algorithm finishes the sort of the small sections
	 * (up to five elements) that QuickSort leaves unsorted.
	 */

	private static void swap(int[] x, Object[] y, int i, int j) {
		int tmp = x[i];
		Object obj = y[i];
		x[i] = x[j];
		y[i] = y[j];
		x[j] = tmp;
		y[j] = obj;
	}

	private static void InsertionSort(int[] x, Object[] y, int l, int r) {

		for (int i = l + 1; i <= r; i++) {
			int tmp = x[i];
			Object obj = y[i];
			int j = i;
			while (j > l && x[j - 1] > tmp) {
				x[j] = x[j - 1];
				y[j] = y[j - 1];
				j--;
			}
			x[j] = tmp;
			y[j] = obj;

		}
	}

	public static void sort(int[] x, Object[] y) {
		QuickSort(x, y, 0, x.length - 1);
		InsertionSort(x, y, 0, x.length - 1);
	}

	/* ------------------------- Object sort ------------------------- */

	private static void QuickSort(Comparable[] x, Object[] y, int l, int r) {
		// Every comparison in this version goes through compare, so null keys are allowed.
		while ((r - l) > 4) {
			int i = (r + l) / 2;
			if (compare(x[l], x[i]) > 0) {
				swap(x, y, l, i);
			} // Tri-Median Methode!
			if (compare(x[l], x[r]) > 0) {
				swap(x, y, l, r);
			}
			if (compare(x[i], x[r]) > 0) {
				swap(x, y, i, r);
			}
			int j = r - 1;
			swap(x, y, i, j);
			i = l;
			Comparable pivot = x[j];
			while (true) {
				while (compare(x[++i], pivot) < 0) { /* EMPTY */
				}
				while (compare(x[--j], pivot) > 0) { /* EMPTY */
				}
				if (j < i) {
					break;
				}
				swap(x, y, i, j);
			}
			swap(x, y, i, r - 1);
			QuickSort(x, y, l, j);
			l = i + 1;
		}
	}

	/*
	 * The InsertionSort algorithm finishes the sort of the small sections
	 * (up to five elements) that QuickSort leaves unsorted.
	 */

	private static void swap(Comparable[] x, Object[] y, int i, int j) {
		Comparable tmp = x[i];
		Object obj = y[i];
		x[i] = x[j];
		y[i] = y[j];
		x[j] = tmp;
		y[j] = obj;
	}

	private static void InsertionSort(Comparable[] x, Object[] y, int l, int r)
	{

		for (int i = l + 1; i <= r; i++) {
			Comparable tmp = x[i];
			Object obj = y[i];
			int j = i;
			while (j > l && compare(x[j - 1], tmp) > 0) {
				x[j] = x[j - 1];
				y[j] = y[j - 1];
				j--;
			}
			x[j] = tmp;
			y[j] = obj;

		}
	}

	public static void sort(Comparable[] x, Object[] y) {
		QuickSort(x, y, 0, x.length - 1);
		InsertionSort(x, y, 0, x.length - 1);
	}

	/**
	 * Treats two nulls as equal and puts null before any non-null value; otherwise the result is
	 * c1.compareTo(c2).
	 */
	@SuppressWarnings("unchecked")
	public static int compare(Comparable c1, Comparable c2) {
		if ((c1 == null) && (c2 == null)) {
			return 0;
		}
		if (c1 == null) {
			return -1;
		}
		if (c2 == null) {
			return 1;
		}

		return c1.compareTo(c2);
	}
}
