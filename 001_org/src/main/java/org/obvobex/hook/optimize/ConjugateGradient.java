package org.obvobex.hook.optimize;

/** Conjugate gradient algorithm  */
public final class ConjugateGradient extends Optimizer {
	
	/** beta calculation mode */
	private int betaMode = 11;
	
	/** Default constructor for a conjugate gradient search method 
	 * @param objective 	objective function to be minimized or maximized 
	 * @param parent 		second algorithm to be used for line searches
	 * @param sign 			either -1 or +1 (+1: maximum is found, -1: find minimum)
	 * @param startPoint 	starting point in the parameter space
	 * @param tolerance 	successful convergence criterion
	 * @param maxIterations maximum number of allowed iterations
	 */
	public ConjugateGradient(DifferentiableObjective objective,
			Optimizer parent, int sign, double[] startPoint, double[] direction,
			double tolerance, int maxIterations) {
		super(objective, parent, sign, startPoint, tolerance, maxIterations);

		// Set search direction
		this.setDirection(direction);
	}
	
	/** Find a minimum or a maximum of the objective function
	 * 
	 * @return 	parameters at which the minimal or maximal value 
	 * 			of the objective function is attained
	 */
	@Override
	public final double[] optimize() {
		// Gradient of the previous step, initially zero
		double[] gradient = new double[this.getDirection().length];
		// Scratch array for the Polak-Ribiere difference, reused every iteration.
		double[] gradientDiff = new double[this.getDirection().length];
		double[] direction = this.getDirection();
		// ... Just for abbreviation
		Optimizer parent = this.getParent();
		// initial starting point
		double[] startPoint = (double[]) this.getStartPoint().clone();
		// Objective at starting point
		double evaluateStart = this.getObjective().evaluate(startPoint);
		// Objective at the previous point
		double evaluateEnd;
		// Initial gradient
		direction = 
			(double[]) this.getObjective().gradient(startPoint).clone();
		for (int j = 0; j < direction.length; j++) {
			// Get negative gradient as new direction
			direction[j] = -direction[j];
		}

		int iterations = 0;
		// beta as needed by conjugated gradient method for calculating the new
		// search direction
		double beta;
		
		// On a restart iteration the parent runs two line searches: one along steepest descent,
		// then one more from the new point along the same direction.
		do {
			// copy gradient as old gradient
			double[] gradientOld = (double[]) gradient.clone();
			// Restart search direction computation 
			// every parameters.length search steps
			if (iterations % startPoint.length == 0) {
				// Every 'modulo' iterations put us back to the hill side by
				// using the non-conjugate gradient as new search direction
				direction = (double[]) this.getObjective().gradient(
						startPoint).clone();
				for (int j = 0; j < direction.length; j++) {
					direction[j] = -direction[j];
				}
				// The parent must be non-null; it does every line search.
				parent.setStartPoint(startPoint);
				parent.setDirection(direction);
				// Line search in the gradient direction to find the 
				// next maximum/minimum
				startPoint = parent.optimize();
				gradient = (double[]) direction.clone();
				for (int j = 0; j < gradient.length; j++) {
					gradient[j] = -gradient[j];
				}
				
			}
			else {
				// Calculate new gradient
				gradient = (double[]) this.getObjective().gradient(
						startPoint).clone();
				beta = 0.0;
				// Calculates the new beta
				if (betaMode == 10)
					beta = ConjugateGradient.dot(gradient, gradient)
					/ ConjugateGradient.dot(gradientOld, gradientOld);
				else if (betaMode == 11) {
					for (int j = 0; j < direction.length; j++)
						gradientDiff[j] = gradient[j] - gradientOld[j];
					beta = ConjugateGradient.dot(gradient, gradientDiff)
					/ ConjugateGradient.dot(gradientOld, gradientOld);
					// Clamping beta at zero drops the old direction and falls back to steepest
					// descent.
					if (beta < 0.0) {
						beta = 0.0;
					}
						
				}
				// This uses -gradient, so the direction points downhill, toward a minimum.
				for (int j = 0; j < direction.length; j++) {
					// Calculate new conjugate direction
					direction[j] = beta * direction[j] - gradient[j];
				}
			}
			// remember the previous objective value
			evaluateEnd = evaluateStart;
			parent.setStartPoint(startPoint);
			parent.setDirection(direction);
			// line search result becomes the new start point
			startPoint = parent.optimize();
			
			// objective function
			evaluateStart = this.getObjective().evaluate(startPoint);
			iterations++;
		} while ((Math.abs(evaluateStart-evaluateEnd) > this.getTolerance()) &&
			  (iterations < this.getMaxIterations()));
		
		// Prints to standard output on every call.
		System.out.println("iterations: "+iterations+", diff: "+
				Math.abs(evaluateStart-evaluateEnd));
		return startPoint;
	}
	
	/** calculate the dot product of two double[] */
	private static double dot(double[] a, double[] b) {
		double sum = 0.0;
		for (int i = 0; i < a.length; i++)
			sum += a[i]*b[i];
		return sum;
	}
}
