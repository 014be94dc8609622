package org.obvobex.hook.optimizer;

import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * Model f(x) = c0*exp(c1*x) + c2, with one variable and three fit parameters.
 */
public class ExponentialDataProducer implements LeastSquaresDataProducer {

	private static final int nParameters = 3;

	/**
	 * Holds the caller's array itself, not a copy. It must be set before any value or gradient
	 * call, or those calls throw NullPointerException.
	 */
	double[] parameters = null;

	/**
	 * buffer to store the value of the partial derivatives, initially filled
	 * with 0.0
	 */

	double[] partialDerivatives = null;

	public ExponentialDataProducer() {

		partialDerivatives = new double[nParameters];

	}

	public int getNumberOfParameters() {

		return nParameters;
	}

	public int getNumberOfVariables() {

		return 1;
	}

	public double[] getParameters() {

		return parameters;
	}

	public void setParameters(double[] parameters) {

		this.parameters = parameters;

		// the partial derivatives are computed on demand in getGradientAt
	}

	// partial derivatives of the function with respect to the parameters
	public double[] getGradientAt(double[] coordinates) {

		// The gradient is taken with respect to the parameters, not x. The same buffer is returned
		// on every call and is overwritten by the next call.
		partialDerivatives[0] = Math.exp(parameters[1] * coordinates[0]);
		partialDerivatives[1] = parameters[0] * coordinates[0] * Math.exp(parameters[1] * coordinates[0]);
		partialDerivatives[2] = 1.0;

		return partialDerivatives;
	}

	public double getValueAt(double[] coordinates) {

		return (parameters[0] * Math.exp(parameters[1] * coordinates[0])) + parameters[2];
	}

	public static void main(String[] args) {

		// the function is of the form
		// f(x)=c0*exp(c1*x)+c2

		// effective parameter values
		double[] effectiveParameters = { 1.0, -2.0, 0.3 };
		System.out.println("effective parameters");

		for (int i = 0; i < effectiveParameters.length; i++) {

			System.out.println("c" + i + "=" + effectiveParameters[i]);
		}

		ExponentialDataProducer dp = new ExponentialDataProducer();
		dp.setParameters(effectiveParameters);

		double start = 0.0;
		double stop = 2.0;
		int nValues = 1024;
		// step = 2/1023, about 0.001955, so 1024 samples cover 0 to 2 with both ends included.
		double step = (stop - start) / (nValues - 1);
		double[][] data = new double[nValues][2];

		for (int i = 0; i < nValues; i++) {

			data[i][0] = start + (i * step);
			// Only index 0 of the row is read as x, so passing the whole row is fine.
			data[i][1] = dp.getValueAt(data[i]);
		}

		// now create parameters to use for the starting values for
		// levenberg Marquardt method

		double[] startParameters = { effectiveParameters[0] * 2.0, effectiveParameters[1] * 0.5,
				effectiveParameters[2] * 1.5 };
		// The start values are c0 = 2.0, c1 = -1.0 and c2 = 0.45.
		System.out.println("startParameters");

		for (int i = 0; i < startParameters.length; i++) {

			System.out.println("c" + i + "=" + startParameters[i]);
		}

		LevenbergMarquardt lMa = new LevenbergMarquardt();

		double[] resultParameters = lMa.doCalculation(dp, startParameters, data);

		System.out.println("resultParameters");
		System.out.println("steps: " + lMa.getNSteps());
		System.out.println("residual error: " + lMa.getResidualError());

		for (int i = 0; i < resultParameters.length; i++) {

			System.out.println("c" + i + "=" + resultParameters[i]);
		}

		// store data + function value at result parameters
		PrintStream out;

		try {

			// Switches to the fitted parameters so the third column is the fitted curve.
			dp.setParameters(resultParameters);
			out = new PrintStream("lmaexp.dat");

			for (int i = 0; i < nValues; i++) {

				// Tab-separated columns: x, sampled value, fitted value.
				out.println(data[i][0] + "\t" + data[i][1] + "\t" + dp.getValueAt(data[i]));
			}

			out.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

}
