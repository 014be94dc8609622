package org.obvobex.hook.optimizer;

/**
 * Value-only objective. getNumberOfCoordinates() fixes how many entries each position array must
 * have.
 */
public interface ScalarFieldDataProducer {
	
	/**
	 * Returns the data value associated to a given set of parameter.
	 * 
	 * @param position	Position defined by coordinates.
	 * @return			Data value at a given position.
	 */
	public double getValueAt(double[] position);
	

	/**
	 * Returns the number of coordinates of the scalar field.
	 * 
	 * @return the number of coordinates
	 */
	public int getNumberOfCoordinates();

	
}
