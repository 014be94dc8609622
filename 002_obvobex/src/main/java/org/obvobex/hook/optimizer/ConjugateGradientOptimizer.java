/*
 * Minimizes along conjugate directions: each step asks the data producer for the gradient, builds
 * a new direction from it and the previous direction, and hands point and direction to the linear
 * optimizer for a line search. It restarts with steepest descent every n steps, n being the number
 * of coordinates, and stops once the value changes by no more than the threshold or the iteration
 * limit is reached.
 */
package org.obvobex.hook.optimizer;

public class ConjugateGradientOptimizer extends Optimizer {

	private static final boolean VERBOSE = false;
	public static final int FLETCHER = 10;
	public static final int POLAK = 11;

	/**
	 * FLETCHER takes beta as the ratio of squared gradient norms, POLAK uses the Polak-Ribière
	 * form clipped at zero; any other value leaves beta at 0, giving steepest descent every step.
	 */
	private int betaMode = POLAK;

	public ConjugateGradientOptimizer(OptimizerDataProducer dataProducer, Optimizer linearOptimizer, int mode,
			double[] initialCoordinates, double[] searchDirection, double threshold, int maxIterations) {
		super(dataProducer, linearOptimizer, mode, initialCoordinates, searchDirection, threshold, maxIterations);
		setSearchDirection(searchDirection);
	}

	@Override
	public double[] compute() {
		int nVariables = getSearchDirection().length;
		double[] oldGradient = new double[nVariables];
		double[] ngradient = new double[nVariables];
		double[] csearchDirection = new double[nVariables];
		
		OptimizerDataProducer dataProducer = getDataProducer();

		csearchDirection = getSearchDirection();
		Optimizer linearOptimizer = getLinearOptimizer();
		double[] ccoordinates = (double[]) getCoordinates().clone();
		double fvalue = dataProducer.getValueAt(ccoordinates);
		double previousActualValue;
		csearchDirection = (double[]) dataProducer.getGradientAt(ccoordinates).clone();
		for (int i = 0; i < csearchDirection.length; i++) {
			csearchDirection[i] = -csearchDirection[i];
		}

		int counter = 0;

		do {
			oldGradient = (double[]) ngradient.clone();
			// restart periodically to prevent the search direction to become
			// orthogonal
			if ((counter % ccoordinates.length) == 0) {
				// With 3 coordinates this branch runs at counter 0, 3, 6 and so on; it
				// line-searches along the negative gradient, and the shared line search below then
				// searches that same direction again from the new point.
				csearchDirection = (double[]) dataProducer.getGradientAt(ccoordinates).clone();
				for (int i = 0; i < csearchDirection.length; i++) {
					csearchDirection[i] = -csearchDirection[i];
				}
				linearOptimizer.setCoordinates(ccoordinates);
				linearOptimizer.setSearchDirection(csearchDirection);
				ccoordinates = linearOptimizer.compute();
				// Negating the direction back gives the gradient at the point before this step,
				// which becomes oldGradient on the next pass.
				ngradient = (double[]) csearchDirection.clone();
				for (int i = 0; i < ngradient.length; i++) {
					ngradient[i] = -ngradient[i];
				}
			} else {
				// gradient
				ngradient = (double[]) dataProducer.getGradientAt(ccoordinates).clone();
				if (VERBOSE) {
					System.out.println("ngradient");
					for (int i = 0; i < ngradient.length; i++) {
						System.out.println("ngradient[" + i + "]=" + ngradient[i]);
					}
					System.out.println("oldgradient");
					for (int i = 0; i < oldGradient.length; i++) {
						System.out.println("oldgradient[" + i + "]=" + oldGradient[i]);
					}
				}

				// calculate beta
				double beta = 0.0;
				if (betaMode == FLETCHER) {
					beta = inner(ngradient, ngradient) / inner(oldGradient, oldGradient);
				} else if (betaMode == POLAK) {

					double[] r = new double[nVariables];
					for (int i = 0; i < csearchDirection.length; i++) {
						r[i] = ngradient[i] - oldGradient[i];
					}
					// Example: gradient (1,0) after (2,0) gives r=(-1,0) and beta=-1/4, clipped to
					// 0, so the new direction is plain steepest descent.
					beta = inner(ngradient, r) / inner(oldGradient, oldGradient);
					if (beta < 0.0) {
						beta = 0.0;
					}
				}

				if (VERBOSE) {
					System.out.println("BETA=" + beta);
				}

				for (int i = 0; i < csearchDirection.length; i++) {
					csearchDirection[i] = (beta * csearchDirection[i]) - ngradient[i];
				}
			}

			// Kept so the loop test compares the value before and after this line search.
			previousActualValue = fvalue;
			linearOptimizer.setCoordinates(ccoordinates);
			linearOptimizer.setSearchDirection(csearchDirection);
			ccoordinates = linearOptimizer.compute();
			fvalue = dataProducer.getValueAt(ccoordinates);
			counter++;
		} while ((Math.abs(fvalue - previousActualValue) > getThreshold()) && (counter < getMaxIteration()));
		System.out.println("iterations: " + counter + ", diff: " + Math.abs(fvalue - previousActualValue));
		return (ccoordinates);
	}

	private double inner(double[] x, double[] y) {

		double sum = 0;
		for (int i = 0; i < x.length; i++) {
			sum += x[i] * y[i];
		}

		return (sum);

	}

}
