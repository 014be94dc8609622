/*
 * Supplies a two-coordinate scalar field x0² + x1² + 1, whose smallest value, 1, lies at the
 * origin.
 */
package org.obvobex.hook.optimizer;

public class QuadraticNMProducer implements ScalarFieldDataProducer {

	private static final int nbCoordinates = 2;

	public double getValueAt(double[] coordinates) {
		
		return 
			coordinates[0] * coordinates[0]
		  + coordinates[1] * coordinates[1]
		  + 1.;
	}

	public int getNumberOfCoordinates() {
		return nbCoordinates;
	}

}
