package org.obvobex.hook.optimizer;

import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * The model function for the LMA, e.g. $f(x) = c_1 + (c_0 - c_1) / (1 + 10^{-c_2(x-c_3)})$.
 *
 */
public class SigmoidProviderLMA implements LeastSquaresDataProducer {

	/** The default base value. */
	private static final double BASE_VALUE = 10.;
	/** The number of parameters. */
	private static final int nParameters = 4;
	/** Current parameters. */
	double [] parameters = null;
	/** The array with partial derivatives. */
	double [] partialDerivatives = null;
	/** Locked parameters. */
	private boolean[] lockedParameters;

	/**
	 * Creates a new instance of the provider.
	 */
	public SigmoidProviderLMA() {
		// This one array is filled and returned on every getGradientAt() call, so callers must
		// copy it before the next call.
		partialDerivatives = new double [nParameters];
		//default no locked parameters
		lockedParameters = new boolean [nParameters];
	}

	/**
	 * Returns the number of parameters.
	 * @return The number of parameters.
	 */
	public int getNumberOfParameters() {
		return nParameters;
	}
	
	/**
	 * Return the number of variables.
	 * @return The number of variables.
	 */
	public int getNumberOfVariables() {
		return 1;
	}

	/**
	 * Return an array with the parameters.
	 * @return The array of parameters.
	 */
	public double[] getParameters() {
		return parameters;
	}

	public void setParameters(double[] params) {
		// Keeps the caller's array, not a copy. It must be set before getValueAt() or
		// getGradientAt().
		parameters = params;
	}
	
	/**
	 * Set flags to set which parameters are fixed.
	 * @param lockedParameters Array of boolean flags for the parameters.
	 */
	public void setLockedParameters (boolean[] lockedParameters) {
		this.lockedParameters = lockedParameters;
	}
	
	/**
	 * Returns the partial derivatives of the function evaluated at position
	 * @param position The position.
	 * @return The partial derivatives.
	 */
	public double[] getGradientAt(double[] position){
    	// With c2 = 2, c3 = -5.5 and x = -5, the power is 10^(-1) = 0.1, so denom = 1.1.
    	double denom = 1. + Math.pow(BASE_VALUE, -parameters[2] * (position[0] - parameters[3]));
    	//partial derivative for c_0
		if (!lockedParameters[0]) {
			// Derivatives are with respect to the parameters; a locked parameter gets 0.
			partialDerivatives[0] = 1. / denom;
		} else {
			partialDerivatives[0] = 0.;
		}			
			
		//partial derivative for c_1
		if (!lockedParameters[1]) {
			partialDerivatives[1] = 1. - (1. / denom);
		} else {
			partialDerivatives[1] = 0.;
		}
			
		//partial derivative for c_2
		if (!lockedParameters[2]) {
			// d/dc2 of 10^(-c2(x-c3)) is -(x - c3) ln10 times the power; the quotient rule gives
			// this sign.
			partialDerivatives[2] = -(parameters[0] - parameters[1])*(-position[0] + parameters[3])*
				Math.pow(BASE_VALUE, -parameters[2]*(position[0] - parameters[3])) * Math.log(BASE_VALUE)/
				Math.pow(denom,2);
		} else {
			partialDerivatives[2] = 0.;
		}
			
		//partial derivative for c_3
		if (!lockedParameters[3]) {
			partialDerivatives[3] = -(parameters[0] - parameters[1])*parameters[2]*
				Math.pow(BASE_VALUE, (-parameters[2]*(position[0] - parameters[3]))) *
				Math.log(BASE_VALUE)/Math.pow(denom, 2);
		} else {
			partialDerivatives[3] = 0.;
		}
		
		return partialDerivatives;
	}

	/**
	 * Calculates the model function at position.
	 * @param position The position at which to calculate the function.
	 */
	public double getValueAt(double []position){
		
		double counter = (parameters[0] - parameters[1]);
		double denom = (1 + Math.pow(BASE_VALUE,(-parameters[2]*(position[0] - parameters[3]))));
		
		return parameters[1] + counter/denom;
	}

	/**
	 * Tests the provider and its data fit.
	 * @param args Program arguments; ignored.
	 */
	public static void main(String[] args) {
		double []parameters = new double [nParameters];
		parameters[0] = 1;
		parameters[1] = 0;
		parameters[2] = 2;
		parameters[3] = -5.5;
		
		System.out.println("effective parameters");
		for (int i=0; i<parameters.length; i++)
			System.out.println("c"+i+"="+parameters[i]);
		
		SigmoidProviderLMA s = new SigmoidProviderLMA();
		
		s.setParameters(parameters);
		
		// Each row is [x, y] with x from -7.5 to -4.5 in steps of 0.5. getValueAt reads only x, so
		// the unset y slot does not matter.
		double [][]dataPoints= new double [7][2];
		for (int i=0; i<7; i++){
			//get the x value
			dataPoints[i][0] = -7.5+i*0.5;
			//obtain the y value
			dataPoints[i][1] = s.getValueAt(dataPoints[i]);
		}

		// Deliberately off from the true values, to show the fit moving back toward c0=1, c1=0,
		// c2=2, c3=-5.5.
		double []startParameters = new double[nParameters];
		startParameters[0] = 1.2;
		startParameters[1] = -0.1;
		startParameters[2] = 2.1;
		startParameters[3] = -6.5;

		System.out.println("startParameters");
		for (int i=0; i<startParameters.length; i++)
			System.out.println("c"+i+"="+startParameters[i]);
		LevenbergMarquardt LMA = new LevenbergMarquardt();
		double[] resultParameters = LMA.doCalculation(s, startParameters, dataPoints);
	
		System.out.println("resultParameters");
		System.out.println("steps: "+LMA.getNSteps());
		System.out.println("residual error: "+LMA.getResidualError());
		for (int i=0; i<resultParameters.length; i++)
			System.out.println("c"+i+"="+resultParameters[i]);
		
		
		try {
			s.setParameters(resultParameters);
			// Creates or overwrites the file in the working directory; each line is x, y and the
			// fitted value, separated by tabs.
			PrintStream p = new PrintStream("lmaexp.dat");
			for (int i=0; i<7; i++)
				p.println(""+dataPoints[i][0]+"\t"+dataPoints[i][1]+"\t"+s.getValueAt(dataPoints[i]));
			p.close();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}
}
