package org.obvobex.hook.util.arrays;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArraySearchTest {

	/** The search stays inside [fromIndex, toIndex) and returns the first index not below key. */
	@Test
	public void searchesInsideTheGivenRange() {
		double[] a = { 1, 2, 3, 4, 5, 6 };
		assertEquals(5, ArraySearch.binarySearch(a, 6, 4, 6));
		assertEquals(2, ArraySearch.binarySearch(a, 2.5, 1, 4));
		assertEquals(4, ArraySearch.binarySearch(new long[] { 1, 2, 3, 4, 5, 6 }, 9, 2, 4));
	}
}
