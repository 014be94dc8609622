package org.obvobex.hook.optimize;

/** Abstract base class for optimization algorithms */
public abstract class Optimizer {
	
	/** Objective function to be minimized or maximized */
	private DifferentiableObjective objective;

	/** parent optimizer used by 
	 * this optimizer to solve sub-problems */
	private Optimizer parent;
	
	/** start position for the optimizer in parameter space */
	private double[] startPoint;
	
	/** optimization direction in the parameter space (1-dim optimizer) */
	private double[] direction;
	
	/** Successful convergence when
	 * <CODE>abs(f(nextPoint)-f(point)) < tolerance</CODE> */
	private double tolerance;
	
	/** Find a minimum or a maximum, must be either -1 (min) or +1 (max) */
	private int sign;
	
	/** Maximum number of iterations which should not be passed by
	 * 	the algorithm */
	private int maxIterations;

	/** Default constructor for a generic Optimizer
	 * @param objective 	objective function to be minimized or maximized 
	 * @param parent 		second algorithm to be used for line searches
	 * @param sign 			either -1 or +1 (+1: maximum is found, -1: find minimum)
	 * @param startPoint 	starting point in the parameter space
	 * @param tolerance 	successful convergence criterion
	 * @param maxIterations maximum number of allowed iterations
	 */
	public Optimizer(DifferentiableObjective objective,
			Optimizer parent, int sign, double[] startPoint, double tolerance,
			int maxIterations) {

		// The start point is copied through setStartPoint; a null start point throws
		// NullPointerException.
		this.objective = objective;
		this.parent = parent;
		this.sign = sign;
		this.setStartPoint(startPoint);
		this.tolerance = tolerance;
		this.maxIterations = maxIterations;
	}

	/** Get objective function to be minimized/maximized
	 * @return objective function to be minimized/maximized
	 */
	public final DifferentiableObjective getObjective() {
		return this.objective;
	}
	
	/** Get parent-optimizer (alternative optimization algorithm
	 * like line-search routine)
	 * @return parent-optimizer
	 */
	public final Optimizer getParent() {
		return this.parent;
	}
	
	/** Set the search direction
	 * @param direction search direction in parameter space
	 */
	public final void setDirection(double[] direction) {
		// The direction is copied on set, but getDirection returns the stored array. Writes to
		// that array change this optimizer's state.
		this.direction = (double[]) direction.clone();
	}
	
	/**Get the search direction of the current search
	 * @return search direction of the current search
	 */
	public final double[] getDirection() {
		// The caller receives the stored array, not a copy.
		return this.direction;
	}

	/** Set the starting point to start the search in parameter space
	 * @param starting point for the search in parameter space
	 */
	public final void setStartPoint(double[] startPoint) {
		// Subclasses call this before each line search, so the copy isolates the caller's array
		// from later steps.
		this.startPoint = (double[]) startPoint.clone();
	}

	/** Get the starting point of the current search in parameter space
	 * @return starting point in parameter space
	 */	
	public final double[] getStartPoint() {
		// The caller receives the stored array; a parent optimizer sets a fresh copy for each
		// search.
		return this.startPoint;
	}
	
	/** find a minimum or a maximum of the objective function
	 * @return optimization parameter vector
	 */
	public abstract double[] optimize();

	/** Find a minimum or a maximum of the objective function
	 * @return find a minimum or a maximum of <code>objective</CODE>
	 */
	public final int getSign() {
		// HillClimbOptimizer treats only 1 as maximize; any other value searches for a minimum.
		return this.sign;
	}

	/** return the tolerance for the successful convergence
	 * convergence if
	 * <CODE>abs(f(nextPoint)-f(point)) < tolerance</CODE>
	 */
	public final double getTolerance() {
		return this.tolerance;
	}

	/** Return maximum allowed number of iterations for current optimizer
	 * @return maximum allowed number of iterations
	 */	
	public final int getMaxIterations() {
		return this.maxIterations;
	}
}
