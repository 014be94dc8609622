package org.obvobex.hook.math.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class LapackUtilitiesTest {

	/**
	 * LUinvert of a 70x70 matrix (above the LAPACK block size of 64, so the blocked
	 * factorisation runs) gives the inverse: A times it is the identity.
	 */
	@Test
	public void invertsALargeMatrix() {
		int n = 70;
		Random r = new Random(5);
		double[][] a = new double[n][n], inv = new double[n][];
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++)
				a[i][j] = r.nextGaussian() + (i == j ? 3 : 0);
		for (int i = 0; i < n; i++)
			inv[i] = a[i].clone();
		LapackUtilities.LUinvert(inv);
		for (int i = 0; i < n; i++)
			for (int j = 0; j < n; j++) {
				double s = 0;
				for (int k = 0; k < n; k++)
					s += a[i][k] * inv[k][j];
				assertEquals(i + "," + j, i == j ? 1 : 0, s, 1e-9);
			}
	}

	@Test(expected = ArithmeticException.class)
	public void singularMatrixThrows() {
		LapackUtilities.LUinvert(new double[][] { { 1, 2 }, { 2, 4 } });
	}

	/** The Cholesky least-squares fit recovers the six coefficients of an exact quadric. */
	@Test
	public void bivariatePolynomialFit() {
		double[] c = { 1.5, -2, 0.5, 3, -1, 7 };
		int n = 30;
		double[] x = new double[n], y = new double[n], z = new double[n];
		Random r = new Random(2);
		for (int i = 0; i < n; i++) {
			x[i] = r.nextDouble() * 4 - 2;
			y[i] = r.nextDouble() * 4 - 2;
			z[i] = c[0] * x[i] * x[i] + c[1] * y[i] * y[i] + c[2] * x[i] * y[i] + c[3] * x[i] + c[4] * y[i] + c[5];
		}
		assertArrayEquals(c, Statistics.fitBivariatePolynomial(x, y, z), 1e-9);
	}
}
