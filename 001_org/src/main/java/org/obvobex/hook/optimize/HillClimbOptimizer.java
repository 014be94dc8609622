package org.obvobex.hook.optimize;

/** Optimizer which climbs up or downs the hill-side of an objective function
 * by repetitively stepping in the search direction set by the user
 */
public final class HillClimbOptimizer extends Optimizer {

	/** Default constructor for a Hill-Climb Optimizer
	 * @param objective 	objective function to be minimized or maximized 
	 * @param parent 		second algorithm to be used for line searches
	 * @param sign 			either -1 or +1 (+1: maximum is found, -1: find minimum)
	 * @param startPoint 	starting point in the parameter space
	 * @param tolerance 	successful convergence criterion
	 * @param maxIterations maximum number of allowed iterations
	 */
	public HillClimbOptimizer(DifferentiableObjective objective,
			Optimizer parent, int sign, double[] startPoint, 
			double[] direction, double tolerance,
			int maxIterations) {
		super(objective, null, sign, startPoint, tolerance, maxIterations);
		
		this.setDirection(direction);
	}

	/** Find a minimum or a maximum of the objective function
	 * 
	 * @return 	parameters at which the minimal or maximal value 
	 * 			of the objective function is attained
	 */
	@Override
	public final double[] optimize() {
		// get array length of the start point
		int arrayLength = this.getStartPoint().length;
		// next point in parameter space
		double[] nextPoint = new double[arrayLength];
		double evaluateNext, evaluateStart;
		// The search moves along -sign times the unit direction. A zero direction makes norm 0 and
		// the direction NaN.
		int sign = this.getSign();
		int iteration = 0;
		// Step length
		double stepLength = 0.1;
		double norm = 0.0;
		// Get length of the search direction
		for (int i = 0; i < this.getDirection().length; i++)
			norm += this.getDirection()[i]*this.getDirection()[i];
		norm = Math.sqrt(norm);
		double[] direction = new double[this.getStartPoint().length];
		// Normalize search direction
		for (int i = 0; i < this.getDirection().length; i++)
			direction[i] = -sign * this.getDirection()[i] / norm;
		// initialize starting point
		double[] startPoint = (double[]) this.getStartPoint().clone();
		// calculate objective function at the starting point
		evaluateStart = this.getObjective().evaluate(startPoint);
		// Each iteration costs exactly one objective evaluation.
		do {
			iteration++;
			for (int i = 0; i < nextPoint.length; i++) {
				// Calculate new point to be evaluated
				// ... add one vector with length one in the search direction
				nextPoint[i] = startPoint[i] + stepLength * direction[i];
			}
			// evaluate objective at the new point
			evaluateNext = this.getObjective().evaluate(nextPoint);
			// A success doubles the step. A failure divides it by -5, which reverses and shrinks
			// it: 0.1 becomes -0.02, then 0.004. With tolerance 1e-10, thirteen failures in a row
			// from 0.1 end the loop.
			if (sign == 1) {
				// Search maximum
				if (evaluateNext > evaluateStart) {
					// Keep the new point if its objective function is larger
					// than that of the starting point
					startPoint = (double[]) nextPoint.clone();
					// Ties are rejected, so the returned point is never worse than the start
					// point.
					evaluateStart = evaluateNext;
					// Continue to climb
					stepLength *= 2.0;
				} else
					// Reverse direction with a fifth of the step length
					stepLength /= -5.0;
			} else {
				// Search minimum
				if (evaluateNext < evaluateStart) {
					// Keep the new point if its objective function is smaller
					// than that of the starting point
					startPoint = (double[]) nextPoint.clone();
					evaluateStart = evaluateNext;
					// Continue to climb down
					stepLength *= 2.0;
				} else
					// Reverse direction with a fifth of the step length
					stepLength /= -5.0;
			}
		} while ((Math.abs(stepLength) > this.getTolerance())
		&& (iteration < this.getMaxIterations()));
		// return resulting point in parameter space
		return startPoint;
	}
}
