package org.obvobex.hook;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class TridiagonalSolverTest {

	/**
	 * The Whittaker smoother: z solves (W + lambda D'D) z = W y, D the first differences, W the
	 * 0/1 weights (0 at the first point too). Checked on random data with a large and a small
	 * lambda.
	 */
	@Test
	public void solvesTheWhittakerNormalEquations() {
		Random r = new Random(3);
		int n = 40;
		double[] y = new double[n];
		int[] w = new int[n];
		for (int i = 0; i < n; i++) {
			y[i] = r.nextGaussian();
			w[i] = r.nextInt(3) == 0 ? 0 : 1;
		}
		w[0] = 0;
		for (double lambda : new double[] { 1000, 0.05 }) {
			double[] z = TridiagonalSolver.solveTridiagonal(y, w, lambda);
			for (int i = 0; i < n; i++) {
				double dtd = (i > 0 ? z[i] - z[i - 1] : 0) + (i < n - 1 ? z[i] - z[i + 1] : 0);
				assertEquals("row " + i, w[i] * y[i], w[i] * z[i] + lambda * dtd, 1e-8);
			}
		}
	}
}
