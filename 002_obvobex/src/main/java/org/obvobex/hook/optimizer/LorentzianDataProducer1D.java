/*
 * Evaluates one Lorentzian peak, a/(pi*gamma*(1+u^2)) with u=(x-x0)/gamma, and its partial
 * derivatives in x0, gamma and a, so a least-squares fitter can model data points. Parameters are
 * ordered x0, gamma, a, and only the first entry of each point is read as x. setParameters keeps
 * the caller's array itself, so later changes to that array change the function.
 */
package org.obvobex.hook.optimizer;

public class LorentzianDataProducer1D implements LeastSquaresDataProducer {
	private double[] parameters =new double[3]; //x0, gamma, a 
	private double[] partialDerivatives;
	public LorentzianDataProducer1D() {
		parameters[0]=1.0; //x0
		parameters[1]=1.0; //gamma
		parameters[2]=1.0; //a
		partialDerivatives = new double[3];
	}
	@Override
	public double[] getGradientAt(double[] xyValues) { //returns the gradient of the functions
		double x=xyValues[0];
		double gamma = parameters[1]; //gamma
		double x0 = parameters[0]; //x0
		double a = parameters[2]; //a
		double dx = x-x0;
		double u = dx/gamma;
		double u2 = u*u;
		double denominator = gamma*(u2+1.0);
		double denominator2 = denominator*denominator;
		partialDerivatives[0]=a*2.0/(denominator2*Math.PI)*u; //x0
		partialDerivatives[1]=a*-1.0/(denominator2*Math.PI)*(1.0-u2); //g 
		partialDerivatives[2]=1.0/(denominator*Math.PI);
		return partialDerivatives;
	}
	@Override
	public double getValueAt(double[] values) {
		double x0 = parameters[0];
		double gamma = parameters[1];
		double a = parameters[2];
		return a*1/(Math.PI*gamma*(1+((values[0]-x0)/gamma)*((values[0]-x0)/gamma)));
	}
	@Override
	public double[] getParameters() {
		return parameters;
	}
	@Override
	public void setParameters(double[] parameters) {
		this.parameters = parameters;
	}
	@Override
	public int getNumberOfParameters() {
		return 3;
	}
	@Override
	public int getNumberOfVariables() {
		return 1;
	}


}
