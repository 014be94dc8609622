/*
 * Scores a phase correction of a two-row spectrum (real and imaginary) for an optimizer that
 * passes two coordinates. getValueAt rotates each point by a phase that grows linearly along the
 * spectrum. It then takes the entropy of the normalized absolute wavelet derivative and adds a
 * penalty on negative values. Only points flagged in bitmask count; the mask is rebuilt whenever
 * the spectrum is set, by the constructor or by setNmrSpectrum. With the no-argument constructor,
 * setNmrSpectrum must be called before getValueAt.
 */
package org.obvobex.hook.nemo.nmr;

import org.obvobex.hook.math.peakdetection.BaselineCorrection;
import org.obvobex.hook.math.util.MathUtils;
import org.obvobex.hook.optimizer.ScalarFieldDataProducer;

public class EntropyCalculator implements ScalarFieldDataProducer {

	double nmrSpectrum[][] = null;
	int nDerivative = 1;
	double gamma = 0.00005;
	int waveletScale = 1;
	int bitmask[] = null;
	/**
	 * Scratch buffer reused by every getValueAt call, so concurrent calls on one instance
	 * overwrite each other's data.
	 */
	double[] reTmp = null;

	public int getWaveletScale() {
		return waveletScale;
	}

	public void setWaveletScale(int waveletScale) {
		this.waveletScale = waveletScale;
	}

	public EntropyCalculator(double[][] nmrSpectrum, int nDerivative,
			double gamma) {
		this.nmrSpectrum = nmrSpectrum;
		this.nDerivative = nDerivative;
		this.gamma = gamma;
		this.reTmp = new double[nmrSpectrum[0].length];
		this.calculateBitmask();
	}

	public EntropyCalculator() {
	}

	public int getNumberOfCoordinates() {
		return 2;
	}

	public double getValueAt(double[] coordinates) {

		int i;
		int nPoints = this.nmrSpectrum[0].length;

		double phi = coordinates[0];
		// coordinates[1] is the total phase change across the spectrum, so point i is rotated by
		// phi + i*alpha.
		double alpha = coordinates[1] / nPoints;

		double sinHalf = 2d * Math.pow(Math.sin(alpha / 2), 2d);
		double sinAlpha = Math.sin(alpha);

		double rectmp;
		double ceta = Math.cos(phi);
		double ceta2, seta2;
		double seta = Math.sin(phi);

		// penalty for negative values
		double penalty = 0;
		for (i = 0; i < nPoints; i++) {

			this.reTmp[i] = (this.nmrSpectrum[0][i] * ceta - this.nmrSpectrum[1][i]
					* seta);
			rectmp = this.reTmp[i] * this.reTmp[i] * this.bitmask[i];
			if (this.reTmp[i] < 0)
				penalty += rectmp;

			// rotate the phase by alpha for the next point
			ceta2 = ceta - (sinHalf * ceta + sinAlpha * seta);
			seta2 = seta - (sinHalf * seta - sinAlpha * ceta);
			ceta = ceta2;
			seta = seta2;

		}

		double gamma = this.gamma;
		// The penalty sums the squares of negative masked values only, scaled by gamma.
		penalty *= gamma;
		double[] derivative = MathUtils.waveletDerivative(this.reTmp,
				this.waveletScale, this.nDerivative);

		double sum = 0;
		for (i = 0; i < nPoints; i++) {
			derivative[i] = Math.abs(derivative[i]) * this.bitmask[i];
			sum += derivative[i] * this.bitmask[i];
		}

		// calculation of the normalized derivative
		double en = 0;
		double ldermatz = 0;

		for (i = 0; i < nPoints; i++) {
			// Dividing by the masked sum turns the derivative into a distribution whose Shannon
			// entropy is computed in the next line.
			derivative[i] /= sum;
			if (this.bitmask[i] == 1)
				ldermatz -= derivative[i] * Math.log(derivative[i]);
		}

		en = ldermatz + penalty;
		return en;
	}

	/**
	 * @return the nmrSpectrum
	 */
	public double[][] getNmrSpectrum() {
		return nmrSpectrum;
	}

	/**
	 * @param nmrSpectrum
	 *            the nmrSpectrum to set
	 */
	public void setNmrSpectrum(double[][] nmrSpectrum) {
		this.nmrSpectrum = nmrSpectrum;
		this.reTmp = new double[nmrSpectrum[0].length];
		this.calculateBitmask();
	}

	/**
	 * @return the nDerivative
	 */
	public int getNDerivative() {
		return nDerivative;
	}

	/**
	 * @param derivative
	 *            the nDerivative to set
	 */
	public void setNDerivative(int derivative) {
		nDerivative = derivative;
	}

	/**
	 * @return the gamma
	 */
	public double getGamma() {
		return gamma;
	}

	/**
	 * @param gamma
	 *            the gamma to set
	 */
	public void setGamma(double gamma) {
		this.gamma = gamma;
	}

	private void calculateBitmask() {

		if (this.nmrSpectrum == null)
			return;

		// Allocated to the spectrum length, and filled by genPeakDetBitmask.
		this.bitmask = new int[this.nmrSpectrum[0].length];
		this.genPeakDetBitmask();

	}

	private void genPeakDetBitmask() {

		int i;
		double[] baseline = BaselineCorrection.haarWhittakerBaselineCorrection(
				this.nmrSpectrum[0], 100, 10000);
		double[] baseline1 = BaselineCorrection.haarWhittakerBaselineCorrection(
				this.nmrSpectrum[1], 100, 10000);

		for (i = 0; i < baseline.length; i++) {
			// Replaces each baseline with the residual, i.e. the spectrum minus its baseline.
			baseline[i] = this.nmrSpectrum[0][i] - baseline[i];
			baseline1[i] = this.nmrSpectrum[1][i] - baseline1[i];
		}

		double[] result = MathUtils.getRobustMeanAndStddev(baseline, 0,
				baseline.length);
		double[] result1 = MathUtils.getRobustMeanAndStddev(baseline1, 0,
				baseline1.length);
		// The threshold is twice the second value returned by getRobustMeanAndStddev for each row;
		// a point is kept if either row exceeds its own threshold.
		double lim1 = result[1] * 2;
		double lim2 = result1[1] * 2;
		for (i = 0; i < baseline.length; i++) {
			if ((baseline[i] > lim1) || (baseline1[i] > lim2))
				this.bitmask[i] = 1;
			else
				this.bitmask[i] = 0;
		}

		// Clears about 10% at each end; for 15 points the bound is 1.5, so indexes 0, 1, 13 and 14
		// are cleared.
		for (i = 0; i < this.nmrSpectrum[0].length * 0.1; i++) {
			this.bitmask[i] = 0;
			this.bitmask[this.bitmask.length - i - 1] = 0;
		}

	}

	public int[] getBitmask() {
		return this.bitmask;
	}

}
