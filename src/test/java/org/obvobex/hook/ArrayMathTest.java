package org.obvobex.hook;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ArrayMathTest {

	/** Example of the comment: [1, 2, 3, 10] has mean 4 and median deviation 2.5, /0.6745. */
	@Test
	public void meanAndRobustSigma() {
		assertArrayEquals(new double[] { 4, 2.5 / 0.6745 },
				ArrayMath.meanAndRobustSigma(new double[] { 1, 2, 3, 10 }, 0, 4), 1e-12);
	}

	/**
	 * The mask r, 0..0, -r (r = 1/sqrt 2) applied once through the FFT gives the circular
	 * difference r(x[n] - x[n+1]), not rescaled, so times the length 8.
	 */
	@Test
	public void convolveRepeatedIsACircularDifference() {
		double[] x = { 1, 2, 3, 4, 5, 6, 7, 8 };
		double[] y = ArrayMath.convolveRepeated(x, 1, 1);
		double[] expected = new double[8];
		for (int n = 0; n < 8; n++) {
			expected[n] = 8 * Math.sqrt(0.5) * (x[n] - x[(n + 1) % 8]);
		}
		assertArrayEquals(expected, y, 1e-9);
	}
}
