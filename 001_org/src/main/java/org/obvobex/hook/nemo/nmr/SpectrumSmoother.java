/*
 * Bins the first two sub-spectra of a SpectraData down to about 32768 points and smooths both with
 * a five-point Savitzky–Golay filter. The result is kept in the data field, which
 * computePhaseCorrection then hands to an entropy cost minimized by a simplex optimizer.
 * smoothSpectra must therefore run before computePhaseCorrection.
 */
package org.obvobex.hook.nemo.nmr;

import org.obvobex.hook.nemo.SpectraData;

public final class SpectrumSmoother {
	private double[][] data = null;

	public final void smoothSpectra(SpectraData coordinates) {
		// Example: 65536 points give shrink 2 and 32768 bins, while 100000 give shrink 3 and 33333
		// bins, dropping the last point. Each bin holds a sum, not a mean.
		int shrink = coordinates.getNbPoints() / 32768;

		if (shrink <= 0) {
			shrink = 1;
		}
		data = new double[2][coordinates.getNbPoints() / shrink];

		for (int p = 0; p < data[0].length; p++) {
			{
				double sumX = 0;
				double sumY = 0;
				for (int j = 0; j < shrink; j++) {
					sumX += coordinates.getSubSpectraDataY(0)[p * shrink + j];
					sumY += coordinates.getSubSpectraDataY(1)[p * shrink + j];

				}
				data[0][p] = sumX;
				data[1][p] = sumY;
			}
		}

		// smoothing
		double[] newD_0 = new double[data[0].length];
		double[] newD_1 = new double[data[0].length];

		// 5-point quadratic Savitzky–Golay weights (−3, 12, 17, 12, −3)/35. The value centred on
		// point i is stored at i.
		for (int i = data[0].length - 3; i > 1; i--) {
			newD_0[i] = 1 / 35.0 * (-3 * data[0][i - 2] + 12 * data[0][i - 1]
					+ 17 * data[0][i] + 12 * data[0][i + 1] - 3 * data[0][i + 2]);
			newD_1[i] = 1 / 35.0 * (-3 * data[1][i - 2] + 12 * data[1][i - 1]
					+ 17 * data[1][i] + 12 * data[1][i + 1] - 3 * data[1][i + 2]);
		}

		// The filter leaves two points at each end unset, so they copy the nearest filtered value.
		newD_0[0] = newD_0[2];
		newD_0[1] = newD_0[2];
		newD_0[newD_0.length - 2] = newD_0[newD_0.length - 3];
		newD_0[newD_0.length - 1] = newD_0[newD_0.length - 3];
		newD_1[0] = newD_1[2];
		newD_1[1] = newD_1[2];
		newD_1[newD_0.length - 2] = newD_1[newD_1.length - 3];
		newD_1[newD_1.length - 1] = newD_1[newD_1.length - 3];
		data[0] = newD_0;
		data[1] = newD_1;
	}

	public final double[] computePhaseCorrection(double initialPh0,
			double initialPh1) {
		org.obvobex.hook.optimize.SimplexOptimizer optimizer;
		EntropyCost fit = new EntropyCost();
		fit.setOrder(2);
		fit.setIterations(40);
		fit.setData(data);
		int[] mask = fit.getMask();
		// max is 1 plus the masked squared negative values of the first row, floored at 100, so
		// the tolerance 100/max never exceeds 1; a sum of 399 gives max 400 and tolerance 0.25.
		double max = 1;
		// mask
		for (int i = 0; i < data[0].length; i++) {
			if (data[0][i] < 0) {
				max += data[0][i] * data[0][i] * mask[i];
			}
		}
		if (max < 100) {
			max = 100;
		}
		fit.setTolerance(100 / max);
		optimizer = new org.obvobex.hook.optimize.SimplexOptimizer();
		optimizer.setPrecision(0.0000001);
		optimizer.setObjectiveFunction(fit);
		optimizer.setMaxIterations(100);
		optimizer.setInitialPoint(new double[] { 0, 0, 0, 1, 1, 0 });
		double[] phaseCor = optimizer.optimize();
		// After convergence, the first parameter is shifted by π when the first range value is
		// larger in magnitude than the second.
		if (org.obvobex.hook.optimize.SimplexOptimizer.hasConverged()) {
			double[] range = fit.getRange();
			if (Math.abs(range[0]) > Math.abs(range[1])) {
				phaseCor[0] -= Math.PI;
			}
		}
		return phaseCor;
	}

}
