package org.obvobex.hook.optimizer;

/**
 * Base for optimizers: holds the data producer, an optional line-search optimizer, the stopping
 * threshold, the iteration limit and the current coordinates.
 */
public abstract class Optimizer {

	/** Use this mode to find minimum. */
	public static final int FIND_MIN = -1;
	
	/** Use this mode to find maximum. */
	public static final int FIND_MAX = 1;
	
	/** 
	 * Data producer providing function evaluation
	 * and function gradient.
	 * 
	 */
	private OptimizerDataProducer producer = null;

	/**
	 * Linear optimizer use to compute extrema in search direction.
	 */
	private Optimizer linarOptimizer = null;
	
	private double threshold;

	private int maxIterations;

	private double[] currentCoordinates;

	/**
	 * Search direction (used by linear optimizer.) 
	 */
	private double[] searchDirection;

	/**
	 * Optimization mode.
	 */
	private int mode;
	
	/**
	 * Creates an optimizer without data producer and linear optimizer.
	 */
	public Optimizer() {
	}

	/**
	 * @param producer
	 * @param linarOptimizer
	 * @param mode
	 * @param coordinates
	 * @param searchDirection
	 * @param threshold
	 * @param maxIterations
	 */
	public Optimizer(OptimizerDataProducer producer, Optimizer linarOptimizer,
			 			int mode, double[] coordinates, double[] searchDirection, 
			 			double threshold, int maxIterations) {
		
		this.producer = producer;
		this.linarOptimizer = linarOptimizer;
		this.setMode(mode);
		// Coordinates are cloned here, so a null array throws.
		this.setCoordinates(coordinates);
		this.setThreshold(threshold);
		this.setMaxIterations(maxIterations);
		
		
	}
	
	/**
	 * Define the data producer associated with the
	 * optimizer. The data producer allows to compute function
	 * values and derivatives if it is required by the minimization
	 * algorithm.

	 * @param producer Octopus DataProducer.
	 */
	public void setDataProducer(OptimizerDataProducer producer) {
		this.producer = producer;
	}
	
	public OptimizerDataProducer getDataProducer() {
		return producer;
	}
	
	public void setLinearOptimizer(Optimizer linarOptimizer) {
		this.linarOptimizer = linarOptimizer;
	}

	public Optimizer getLinearOptimizer() {
		return this.linarOptimizer;
	}

	public void setSearchDirection(double[] direction) {
		// Cloned so later changes to the caller's array have no effect; a null direction throws.
		this.searchDirection = (double[]) direction.clone();
	}

	public double[] getSearchDirection() {
		return searchDirection;
	}

	public void setMode (int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}

	public void setCoordinates(double[] coordinates) {
		// Cloned on the way in, but getCoordinates() hands out this same array, so subclasses can
		// write results through it.
		this.currentCoordinates = (double[]) coordinates.clone();
	}

	public double[] getCoordinates() {
		return currentCoordinates;
	}

	public void setThreshold(double threshold) {
		this.threshold = threshold;
	}

	public double getThreshold() {
		return this.threshold;
	}

	public void setMaxIterations (int maxIterations) {
		this.maxIterations = maxIterations;
	}

	public int getMaxIteration() {
		return maxIterations;
	}

	public abstract double[] compute();
}
