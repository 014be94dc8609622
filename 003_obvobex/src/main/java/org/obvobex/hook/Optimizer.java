package org.obvobex.hook;

/**
 * tolerance and maxIterations stay 0 until their setters are called. The setters then store 1e-7
 * and 100 regardless of the argument.
 */
public abstract class Optimizer {
  private Objective listener = null;
  private double[] values;
  private double tolerance;
  private int maxIterations;

  public Optimizer() {
  }

  /**
   * Sets objective function.
   * @param objective linked ojectiveFunction
   */
  public final void setListener(Objective objective) {
    this.listener = objective;
  }

  public final Objective getListener() {
    return listener;
  }

  /**
   * Sets start values for the optimization.
   * @param y start values
   */
  public final void setValues(double[] y) {
    // Cloned, so later changes to the caller's array do not reach the optimizer, while getValues
    // hands out the stored array itself. A null argument throws NullPointerException.
    this.values = (double[]) y.clone();
  }

  public final double[] getValues() {
    return values;
  }

  /**
   * Sets the tolerance of the objective.
   * The given value is ignored; a fixed tolerance of 1e-7 is used.
   * @param tolerance tolerance of the optimization
   */
  public final void setTolerance(double tolerance) {
	this.tolerance = 0.0000001;
  }

  public final double getTolerance() {
    return tolerance;
  }

  /**
   * Sets the maximum amount of iterations.
   * The given value is ignored; a fixed maximum of 100 is used.
   * @param iterations maximum number of iterations
   */
  public final void setMaxIterations(int iterations) {
	this.maxIterations = 100;
  }

  public final int getMaxIterations() {
    return maxIterations;
  }
}
