/*
 * Computes a chi-square objective for the same four-parameter sigmoid over stored x, y and yErr
 * arrays, with a forward-difference gradient. setPoints must run first; it derives the step from
 * the x spacing and falls back to unit errors when any error is zero. setFlags must precede
 * getGradientAt, which zeroes locked entries.
 */
package org.obvobex.hook.optimizer;

public class SigmoidWithErrorsProvider implements OptimizerDataProducer {
	private double[] x;
	private double[] y;
	private double[] yErr;
	private boolean[] locked;
	private double gradientStepSize;

	public void setPoints(double[] x, double[] y){
		// Unit errors turn the objective into a plain sum of squared residuals.
		double[] yErr = new double[x.length];
		for (int i=0; i<x.length; i++)
			yErr[i] = 1.;
		this.setPoints(x, y, yErr);
	}

	public void setPoints(double[] x, double[] y, double[] yErr){
		this.x = x;
		this.y = y;
		boolean errorsPresent = true;
		gradientStepSize = Double.POSITIVE_INFINITY;
		int i = 0;
		// Runs over yErr.length, so x needs at least that many entries. Repeated x values are
		// skipped; with no nonzero spacing a unit spacing is used.
		for (i=0; i<yErr.length; i++){
			if (i>0){
				// Example: x = {0, 0.5, 0.5, 2} gives spacings 0.5, 0 (skipped) and 1.5, so the
				// step ends as 0.5 × 0.001 = 0.0005.
				if (x[i]!=x[i-1] && Math.abs(x[i]-x[i-1]) < gradientStepSize){
					gradientStepSize = Math.abs(x[i]-x[i-1]);
				}
			}
			if (yErr[i]==0.)
				errorsPresent = false;
		}
		if (Double.isInfinite(gradientStepSize))
			gradientStepSize = 1.;
		// step size is a fraction of the smallest x spacing
		gradientStepSize = gradientStepSize * 0.001;

		System.out.println("gradient step size: "+gradientStepSize);

		// A zero error would divide by zero in getValueAt, so any zero replaces every error with
		// 1; that recursive call sees only ones and goes no further.
		if (errorsPresent){
			this.yErr = yErr;
		}
		else
			setPoints(x,y);
	}

	public double getValueAt(double[] params){
		double sum = 0;
		for (int i=0; i<x.length; i++){
			double fit = params[1] + (params[0] - params[1]) /
				(1 + Math.exp( -params[2] * (x[i] - params[3])));
			sum += (fit-y[i]) * (fit-y[i]) / (yErr[i] * yErr[i]);
		}
		return sum;
	}

	public double[] getGradientAt(double[] params){
		double[] gradient = new double[params.length];
		double[] biggerParams = new double[params.length];

		for (int i=0; i<params.length; i++){
			if (!locked[i]){
				for (int j=0; j<params.length; j++){
					if (j==i)
						biggerParams[j] = params[j]+gradientStepSize;
					else
						biggerParams[j] = params[j];
				}
				double derivative = (getValueAt(biggerParams)-getValueAt(params))/gradientStepSize;
				gradient[i] = derivative;
			}
			else
				gradient[i] = 0.;
		}
		System.out.println("INSIDE GRADIENT");
		for (int i=0; i<params.length; i++)
			System.out.print(gradient[i]+"\t");
		System.out.println();
		return gradient;
	}


	public void setFlags(boolean[] locked){
		this.locked=locked;
	}


}
