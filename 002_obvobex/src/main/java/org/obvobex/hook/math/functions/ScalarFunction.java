package org.obvobex.hook.math.functions;

/**
 * Real function of one variable that also reports where it can be nonzero and its parity about 0.
 */
public interface ScalarFunction {

	/**
	 * evaluates the function at "x"
	 * @param x
	 * @return f(x)
	 */
	public double eval(double x);

	/**
	 * gets the value range outside of which the function is guaranteed to
	 * return zero
	 * 
	 * @return an array {lower limit, upper limit}
	 */
	public double[] getSupportRegion();

	/**
	 * returns the symmetry property of the function
	 */
	public Symmetry getSymmetry();

}
