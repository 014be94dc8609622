/*
 * Reduces two sub-spectra to every fourth point, then fits six baseline parameters by simplex
 * minimization of a BaselineCost that reads those samples. loadData must run before fitParameters,
 * because samples stays null until then. The cost is scaled so that the count-weighted squared
 * negative intensities of the first sub-spectrum sum to 100 at the start.
 */
package org.obvobex.hook.nemo.nmr;

import org.obvobex.hook.SimplexOptimizer;
import org.obvobex.hook.nemo.SpectraData;

public final class BaselineFitter {
	private double[][] samples;

	public BaselineFitter() {
		samples = null;
	}

	public final void loadData(SpectraData sd) {
		// Integer division drops any leftover points: 1026 points give 256 samples, taken from
		// indices 0, 4, …, 1020.
		int nbSamples = sd.getNbPoints() / 4;
		samples = new double[2][nbSamples];

		// keep every fourth point of both sub-spectra
		for (int i = 0; i < nbSamples; ++i) {
			samples[0][i] = sd.getSubSpectraDataY(0)[i * 4];
			samples[1][i] = sd.getSubSpectraDataY(1)[i * 4];
		}
	}

	public final double[] fitParameters(double coeff_shift, double border) {
		BaselineCost f = new BaselineCost();
		int lp = 2;
		f.power = lp;
		int ws = 40;
		f.window = ws;
		f.setSpectra(samples);
		// counts is read after setSpectra, so it holds the per-sample weights that setSpectra
		// produced.
		int[] counts = f.counts;
		double sum2 = 0.0D;

		for (int i = 0; i < samples[0].length; ++i) {
			if (samples[0][i] < 0.0D) {
				sum2 += samples[0][i] * samples[0][i] * counts[i];
			}
		}

		// If no sample of the first sub-spectrum is negative, sum2 stays 0 and scale becomes
		// positive infinity.
		double scale = 100.0D / sum2;
		f.scale = scale;
		SimplexOptimizer so = new SimplexOptimizer();
		double precision = 1.0E-07D;
		so.setTolerance(precision);
		so.setListener(f);
		so.setMaxIterations(100);
		// Start point of the simplex; the six values are the initial parameters that minimize
		// returns once refined.
		so.setValues(new double[] { 0.0D, 0.0D, 0.0D, 1.0D, 1.0D, 0.0D });
		double[] ans = so.minimize();
		return ans;
	}
}
