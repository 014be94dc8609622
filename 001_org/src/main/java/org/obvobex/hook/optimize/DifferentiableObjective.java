package org.obvobex.hook.optimize;

/** Interface for a differentiable objective function to be
 * minimized or maximized
 */
public interface DifferentiableObjective
{
	/** Evaluate the objective function at the given point.
	 * @param point location at which the objective is evaluated
	 * @return value of the objective function at 'point'
	 */
	public abstract double evaluate(double[] point);
	
	/** Evaluate the gradient of the objective function at the given point.
	 * @param point location at which the objective is evaluated
	 * @return gradient of the objective function at 'point'
	 */
	public abstract double[] gradient(double[] point) ;
}
