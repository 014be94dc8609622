package org.obvobex.hook.optimizer;

/**
 * Objective supplied to an optimizer: a value and a gradient, both taken at a position whose
 * entries follow the optimizer's coordinate order.
 */
public interface OptimizerDataProducer {
	
	/**
	 * Returns the data value associated to a given set of parameter.
	 * 
	 * @param position	Position defined by coordinates.
	 * @return			Data value at a given position.
	 */
	public double getValueAt(double[] position);
	
	
	/**
	 * Returns the gradient value associated to a given set of parameter.
	 * 
	 * @param position	Position defined by coordinates.
	 * @return			Gradient at a given position.
	 */
	public double[] getGradientAt(double[] position);

	
}
