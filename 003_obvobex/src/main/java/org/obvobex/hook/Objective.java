package org.obvobex.hook;

/**
 * Interface that represents the objective function of function minimization
 * routines.
 * 
 * @see Optimizer
 * @see SimplexOptimizer
 */
public interface Objective {

	/**
	 * Evaluates the objective function at a given point.
	 * 
	 * @param point
	 *            the point where to evaluate the function
	 * @return the value of the function at the given point
	 */
	public double evaluate(double[] point);

}
