package org.obvobex.hook.optimizer;

/**
 * Adds second derivatives for optimizers that need the Hessian as well as the gradient.
 */
public interface OptimizerDataProducerEx extends OptimizerDataProducer {
	
	/**
	 * Returns the Hessian matrix associated to a given set of parameter.
	 * 
	 * @param position	Position defined by coordinates.
	 * @return			Hessian matrix at a given position.
	 */
	public double[][] getHessian(double[] position);
	
}
