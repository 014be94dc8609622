package org.obvobex.hook;

/**
 * Calculates similarity based on peak width appreciation.
 */
public final class TriangularKernelSimilarity extends SpectrumSimilarity
{



	/**
	 * Triangular weights for the lag function, rising from 0 towards 1 and
	 * falling back towards 0.
	 */
	private double[] weights;



	/**
	 * Creates a peak similarity based on a default array of 112 weights.
	 */
	public TriangularKernelSimilarity ()
	{
		weights = new double[112];

		// rise
		for (int i = 0; i < 56; i++)
		{
			// Weights rise 0, 1/56, ... 55/56, peak at 1.0 on index 56, and fall to 1/56 at index
			// 111.
			weights[i] = (1.0 / 56) * i;
		}

		// drop
		for (int i = 56; i < 112; i++)
		{
			weights[i] = 1.0 - (1.0 / 56) * (i - 56);
		}
	}



	/**
	 * Creates a peak similarity based on the number of weights in the peak input.
	 * 
	 * @param peak a quarter of the number of weights.
	 */
	public TriangularKernelSimilarity (int peak)
	{
		// peak = 3 gives 12 weights in steps of 1/6, with 1.0 at index 6.
		int halfDiameter = peak << 1;
		weights = new double[halfDiameter << 1];

		double increment = 1.0 / (2.0 * peak);

		// rise
		for (int i = 0; i < halfDiameter; i++)
		{
			// x = intercept + slope * i
			weights[i] = 0.0 + increment * i;
		}

		// drop
		for (int i = halfDiameter; i < peak << 2; i++)
		{
			// x=intercept-slope*(i-halfDiameter)
			weights[i] = 1.0 - increment * (i - halfDiameter);
		}
	}



	@Override
	public final double similarity (int[] spectrum1, int[] spectrum2)
	{
		double a11 = weightedLagSum(spectrum1, spectrum1);
		double a22 = weightedLagSum(spectrum2, spectrum2);
		double a12 = weightedLagSum(spectrum1, spectrum2);

		// Self-sums normalize the cross sum, so identical spectra give 1.0.
		return a12 / Math.sqrt(a11 * a22);
	}



	/**
	 * Performs the lag sum step of the frequential comparison. Point amplitudes
	 * are calculated by summing weighted data over the lag of all the experiments.
	 * 
	 * @param dataset1 this experiment.
	 * @param dataset2 the other experiment.
	 * @return the sum over all lags of the weighted data.
	 */
	private double weightedLagSum (int dataset1[], int dataset2[])
	{
		double result = 0.0;

		// Lags run from -len/2 to len/2 - 1, so lag + len/2 indexes every weight once.
		for (int lag = -weights.length / 2; lag < weights.length / 2; lag++)
		{
			// handle boundary errors
			int start = Math.max(0, lag);
			// These bounds keep both i and i - lag inside dataset1's length, so dataset2 must be
			// at least as long.
			int stop = Math.min(dataset1.length - 1, dataset1.length - 1 + lag);

			// calculate point amplitude
			for (int i = start; i <= stop; i++)
			{
				result += weights[(lag + weights.length / 2)] * dataset1[i] * dataset2[i - lag];
			}
		}

		return result;
	}
}
