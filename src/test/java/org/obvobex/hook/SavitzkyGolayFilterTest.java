package org.obvobex.hook;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SavitzkyGolayFilterTest {

	/**
	 * Window half-width 2, degree 2: row 0 smooths with (-3, 12, 17, 12, -3)/35, row 1 is the first
	 * derivative (-2, -1, 0, 1, 2)/10, row 2 the second derivative 2!(2, -1, -2, -1, 2)/14.
	 */
	@Test
	public void givesTheClassicFivePointCoefficients() {
		SavitzkyGolayFilter sg = new SavitzkyGolayFilter();
		sg.setPolynomialDegree(2);
		sg.setWindowSize(2);
		double[][] c = sg.getCoefficients();
		assertArrayEquals(new double[] { -3 / 35.0, 12 / 35.0, 17 / 35.0, 12 / 35.0, -3 / 35.0 }, c[0], 1e-12);
		assertArrayEquals(new double[] { -0.2, -0.1, 0, 0.1, 0.2 }, c[1], 1e-12);
		assertArrayEquals(new double[] { 2 / 7.0, -1 / 7.0, -2 / 7.0, -1 / 7.0, 2 / 7.0 }, c[2], 1e-12);
	}

	/** A degree of 2*windowSize+1 or more needs more points than the window has. */
	@Test(expected = ArithmeticException.class)
	public void refusesADegreeTheWindowCannotFit() {
		SavitzkyGolayFilter sg = new SavitzkyGolayFilter();
		sg.setPolynomialDegree(5);
		sg.setWindowSize(2);
		sg.getCoefficients();
	}
}
