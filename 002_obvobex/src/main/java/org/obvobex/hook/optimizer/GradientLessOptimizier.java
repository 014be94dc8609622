/*
 * Abstract base for optimizers that use function values only: it stores the scalar-field producer,
 * mode, current coordinates, search direction, threshold and iteration limit, and subclasses
 * supply compute.
 */
package org.obvobex.hook.optimizer;

public abstract class GradientLessOptimizier {

	private ScalarFieldDataProducer dataProducer = null;
	private double[] currentCoordinates;
	private double threshold;
	private int maxIterations;
	private double[] searchDirection;
	private int mode;

	public static final int FIND_MAX = 1;
	public static final int FIND_MIN = -1;

	/**
	 * Leaves the producer and both arrays null until their setters are called.
	 */
	public GradientLessOptimizier() {
	}

	/**
	 * The search direction is not set here and stays null until setSearchDirection is called.
	 */
	public GradientLessOptimizier(ScalarFieldDataProducer dataProducer, int mode, double[] coordinates,
			double threshold, int maxIterations) {
		this.dataProducer = dataProducer;
		setMode(mode);
		setCoordinates(coordinates);
		setThreshold(threshold);
		setMaxIterations(maxIterations);
	}

	public void setDataProducer(ScalarFieldDataProducer dataProducer) {
		this.dataProducer = dataProducer;
	}

	public ScalarFieldDataProducer getDataProducer() {
		return (dataProducer);
	}

	public void setSearchDirection(double[] direction) {
		// Setters store a copy, so later changes by the caller do not reach the stored array,
		// while the getters return the stored array itself; a null argument throws
		// NullPointerException.
		this.searchDirection = (double[]) direction.clone();
	}

	public double[] getSearchDirection() {
		return (searchDirection);
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return (mode);
	}

	public void setCoordinates(double[] coordinates) {
		this.currentCoordinates = (double[]) coordinates.clone();
	}

	public double[] getCoordinates() {
		return (currentCoordinates);
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public double getThreshold() {
		return (threshold);
	}

	public void setMaxIterations(int maxIterations) {
		this.maxIterations = maxIterations;
	}

	public int getMaxIteration() {
		return (maxIterations);
	}

	public abstract double[] compute();

}
