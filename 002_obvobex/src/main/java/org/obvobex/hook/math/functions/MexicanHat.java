/*
 * Evaluates a scaled (1 − x²)·e^(−x²/2) curve, even about zero, and reports the fixed support
 * region [−5, 5].
 */
package org.obvobex.hook.math.functions;

public class MexicanHat implements ScalarFunction {

	@Override
	public double eval(double x) {
		// normalization constant 2 / (sqrt(3) * pi^(1/4))
		return 0.8673250705840775 * (1 - x * x) * Math.exp(-x * x * 0.5);
	}

	@Override
	public double[] getSupportRegion() {
		double[] res = {-5, 5};
		return res;
	}

	@Override
	public Symmetry getSymmetry() {
		return Symmetry.EVEN;
	}

}
