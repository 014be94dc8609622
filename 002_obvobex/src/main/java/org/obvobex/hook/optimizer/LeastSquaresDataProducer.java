package org.obvobex.hook.optimizer;

/**
 * Model fitted by LevenbergMarquardt: it is given the current parameters, then gives its value and
 * its gradient with respect to the parameters at a measured point (the independent values).
 */
public interface LeastSquaresDataProducer {

	public double[] getParameters();

	public void setParameters(double[] parameters);

	public int getNumberOfParameters();

	public int getNumberOfVariables();

	public double getValueAt(double[] position);

	public double[] getGradientAt(double[] position);

}
