package org.obvobex.hook.optimizer;

/**
 * LMA test - finds the best fitting parameters of the
 * polynom f(x) = c1*x^2 + c2*y^2 + c3*x^2*y + c4*x*y^2 + c5*x*y + c6*x + c7*y + c8 + c9*x^2*y^2
 *
 */
public class Spline2DDataProducerLMA implements LeastSquaresDataProducer {

	/** The number of parameters. */
	private static final int nParameters = 9;
	/** Current parameters. */
	double [] parameters = null;
	/** The array with partial derivatives. */
	double [] partialDerivatives = null;
	
	/**
	 * Creates a new instance of the provider.
	 */
	public Spline2DDataProducerLMA() {
		// One array reused by every getGradientAt() call; callers must copy it before the next
		// call.
		partialDerivatives = new double [nParameters];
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
		return 2;
	}

	/**
	 * Return an array with the parameters.
	 * @return The array of parameters.
	 */
	public double[] getParameters() {
		return parameters;
	}

	/**
	 * Stores the caller's array by reference; it must be set before getValueAt().
	 */
	public void setParameters(double[] params) {
		parameters = params;
	}
	
	/**
	 * Returns the partial derivatives of the function evaluated at position
	 * @param position The position.
	 * @return The partial derivatives.
	 */
	public double[] getGradientAt(double[] position){
		// The model is linear in the parameters, so these depend only on x = position[0] and y =
		// position[1]. parameters[k] multiplies the term of c(k+1) in the class comment.
		partialDerivatives[0] = position[0] * position[0];
		partialDerivatives[1] = position[1] * position[1];
		partialDerivatives[2] = position[0] * position[0] * position[1];
		partialDerivatives[3] = position[0] * position[1] * position[1];
		partialDerivatives[4] = position[0] * position[1];
		partialDerivatives[5] = position[0];
		partialDerivatives[6] = position[1];
		partialDerivatives[7] = 1;
		partialDerivatives[8] = position[0] * position[0] * position[1] * position[1];

		return partialDerivatives;
	}

	/**
	 * Calculates the model function at position.
	 * @param position The position at which to calculate the function.
	 */
	public double getValueAt(double []position){
		// With the main() parameters, x = y = 1 gives 1 - 2 + 3 + 0.3 + 10 - 12 + 0.5 + 5 - 2 =
		// 3.8.
		return 	parameters[0] * position[0] * position[0] +
				parameters[1] * position[1] * position[1] +
				parameters[2] * position[0] * position[0] * position[1] +
				parameters[3] * position[0] * position[1] * position[1] +
				parameters[4] * position[0] * position[1] +
				parameters[5] * position[0] +
				parameters[6] * position[1] +
				parameters[7] +
				parameters[8] * position[0] * position[0] * position[1] * position[1];
	}

	/**
	 * Tests the provider and its data fit.
	 * @param args Program arguments; ignored.
	 */
	public static void main(String[] args) {
		double []parameters = new double [nParameters];
		parameters[0] = 1;
		parameters[1] = -2;
		parameters[2] = 3;
		parameters[3] = 0.3;
		parameters[4] = 10;
		parameters[5] = -12;
		parameters[6] = 0.5;
		parameters[7] = 5;
		parameters[8] = -2;
		
		System.out.println("effective parameters");
		for (int i=0; i<parameters.length; i++)
			System.out.println("c"+i+"="+parameters[i]);
		
		Spline2DDataProducerLMA s = new Spline2DDataProducerLMA();
		
		s.setParameters(parameters);

		// A 20 by 16 grid of integer (x, y), 320 rows, row j*20+i. Column 2 is the exact value;
		// getValueAt reads only columns 0 and 1.
		double [][]dataPoints= new double [320][3];
		for (int i=0; i<20; i++)
			for (int j=0; j<16; j++) {
				dataPoints[j*20+i][0] = i;
				dataPoints[j*20+i][1] = j;
				dataPoints[j*20+i][2] = s.getValueAt(dataPoints[j*20+i]);
			}

		// Each start value is off from the true value, to test recovery of all nine coefficients.
		double []startParameters = new double[nParameters];
		startParameters[0] = 2;
		startParameters[1] = -1;
		startParameters[2] = 4.5;
		startParameters[3] = 0.6;
		startParameters[4] = 5;
		startParameters[5] = -18;
		startParameters[6] = 1;
		startParameters[7] = 2.5;
		startParameters[8] = -3;

		LevenbergMarquardt LMA = new LevenbergMarquardt();
		LMA.setMaxSteps(1000);
		double[] resultParameters = LMA.doCalculation(s, startParameters, dataPoints);
	
		System.out.println("resultParameters");
		System.out.println("steps: "+LMA.getNSteps());
		System.out.println("residual error: "+LMA.getResidualError());
		for (int i=0; i<resultParameters.length; i++)
			System.out.println("c"+i+"="+resultParameters[i]);
	}
}
