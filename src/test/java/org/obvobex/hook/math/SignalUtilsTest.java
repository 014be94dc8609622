package org.obvobex.hook.math;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SignalUtilsTest {

	/**
	 * Data and kernel go through one complex FFT, split by TaskSlot.splitSymmetric: with no
	 * smoothing pass the inverse gives the data back times the length; one pass gives the
	 * circular difference with 1/sqrt 2.
	 */
	@Test
	public void convolveFftSplitsDataAndKernel() {
		double[] x = { 1, 2, 4, 8, 16, 32 };
		double[] same = SignalUtils.convolveFft(x, 1, 0);
		double[] diff = SignalUtils.convolveFft(x, 1, 1);
		double[] times6 = new double[6];
		double[] expected = new double[6];
		for (int n = 0; n < 6; n++) {
			times6[n] = 6 * x[n];
			expected[n] = 6 * Math.sqrt(0.5) * (x[n] - x[(n + 1) % 6]);
		}
		assertArrayEquals(times6, same, 1e-9);
		assertArrayEquals(expected, diff, 1e-9);
	}
}
