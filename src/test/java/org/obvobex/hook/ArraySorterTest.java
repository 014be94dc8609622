package org.obvobex.hook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArraySorterTest {

	/**
	 * NaNs go to the end and -0.0 sorts before 0.0; the -0.0 are put back through Colt's
	 * binarySearchFromTo on the sorted zeros.
	 */
	@Test
	public void sortsDoublesWithNaNAndSignedZeros() throws Exception {
		double[] d = { 3.0, Double.NaN, 0.0, -0.0, -1.0, 0.0, 7, 2, 9, 5 };
		ArraySorter.sortDoubles(d, 0, d.length);
		assertArrayEquals(new double[] { -1, -0.0, 0, 0, 2, 3, 5, 7, 9, Double.NaN }, d, 0);
		assertEquals(Double.NEGATIVE_INFINITY, 1 / d[1], 0);
		assertEquals(Double.POSITIVE_INFINITY, 1 / d[2], 0);
	}
}
