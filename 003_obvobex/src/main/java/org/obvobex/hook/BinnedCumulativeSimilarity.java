package org.obvobex.hook;

/**
 * Calculates similarity on different scales of binning.
 */
public final class BinnedCumulativeSimilarity extends SpectrumSimilarity
{



	/**
	 * Grain size at entry level, used to derive the number of levels.
	 */
	private double resolution;



	/**
	 * Number of levels to work with.
	 */
	private int levels;



	/**
	 * Number of bins at all levels.
	 */
	private int totalBins;



	/**
	 * Creates a new similarity measure that computes binned frequencies for
	 * each level.
	 * 
	 * @param resolution the grain size at entry level.
	 */
	public BinnedCumulativeSimilarity (double resolution)
	{
		this.resolution = resolution;
	}



	/**
	 * Calculates similarity based on the binned histograms of both spectra.
	 * 
	 * @param spectrum1 the first spectrum.
	 * @param spectrum2 the second spectrum.
	 * @return a score between 0.0 and 1.0
	 */
	@Override
	public final double similarity (int[] spectrum1, int[] spectrum2)
	{
		// retrieve the binned histograms
		int histogram1[] = coarseGrain(spectrum1, resolution);
		// coarseGrain sets levels and totalBins on this instance, so both histograms must be built
		// before levels is read below.
		int histogram2[] = coarseGrain(spectrum2, resolution);

		double similarities[] = new double[levels];
		int index = 0;

		// compute the similarity of both histograms at each level
		for (int level = 0; level < levels; level++)
		{
			similarities[level] = 0.0;

			// Level L stores its L + 1 bins right after the previous level's bins, so level 2 uses
			// indices 3 to 5.
			for (int number = 0; number < level + 1; number++)
			{
				similarities[level] += Math.min(histogram1[index], histogram2[index]);
				index++;
			}

			// Shared mass is divided by the union, using bin 0, the single level-0 bin, as each
			// total. Totals of 10 and 10 with an overlap of 6 give 6 / 14.
			similarities[level] /= histogram1[0] + histogram2[0] - similarities[level];
		}

		// linear interpolation over levels whose similarity is lower than that
		// of the last kept level
		int lastValue = levels - 1;

		for (int i = levels - 2; i >= 0; i--)
		{
			// Earlier levels scoring below the current anchor are skipped and later overwritten.
			// The i > 0 test keeps level 0 as the final anchor.
			while (similarities[lastValue] > similarities[i] && i > 0)
			{
				i--;
			}

			double y2 = similarities[lastValue];
			double y1 = similarities[i];

			// m = (y1 - y2) / (x1 - x2)
			double slope = (y1 - y2) / (i - lastValue);

			// b = y1 - mx1
			double offset = y1;

			// fill in linear blanks
			for (int j = i + 1; j < lastValue; j++)
			{
				similarities[j] = slope * (j - i) + offset;
			}

			lastValue = i;
		}

		// average over all levels
		double result = 0.0;

		for (int i = 0; i < levels; i++)
		{
			result += similarities[i];
		}

		result /= levels;

		return result;
	}



	/**
	 * Transforms a spectrum into a histogram of bins for coarse grain
	 * similarity. The histogram satisfies these conditions:
	 * <ul>
	 * <li>level i has a total of i + 1 bins
	 * <li>total intensities at each level are equal
	 * </ul>
	 * 
	 * @param spectrum the spectrum to transform.
	 * @param grainSize the grain size of the base level.
	 * @return the respective histogram.
	 */
	private int[] coarseGrain (int spectrum[], double grainSize)
	{
		// determine the maximum interval
		int length = spectrum.length;

		// find the number of levels we have
		levels = (int) Math.ceil(length / (length * grainSize / 10));

		// This is the triangular number of levels; 4 levels need 1 + 2 + 3 + 4 = 10 bins.
		totalBins = levels * (levels + 1) / 2;

		// allocate storage for all levels
		int coarseGrain[] = new int[totalBins];
		int index = 0;

		// fill in the actual frequencies
		for (int level = 0; level < levels; level++)
		{
			// Bin width is fractional. A length of 10 at level 2 gives 3.33, bins [0,3), [3,6) and
			// [6,9), and index 9 goes into the last bin.
			double binWidth = spectrum.length / (level + 1.0);
			int start = 0;
			int end = (int) binWidth;

			for (int binNumber = 0; binNumber < level + 1; binNumber++)
			{
				coarseGrain[index] = 0;

				for (int i = start; i < end; i++)
				{
					coarseGrain[index] += spectrum[i];
				}

				// The width is truncated before multiplying, so bin borders are multiples of the
				// integer width.
				start = (int) binWidth * (binNumber + 1);
				end = (int) binWidth * (binNumber + 2);

				index++;
			}

			// the remainder goes into the last bin of the level
			if (start < spectrum.length)
			{
				for (int i = start; i < spectrum.length; i++)
				{
					coarseGrain[index - 1] += spectrum[i];
				}
			}
		}

		// scale all bins so that the first one equals the number of increments
		if (normalizationMode != 0)
		{
			// This gives 10,000,000, or 100,000,000 in mode 1. Bin 0 covers the whole spectrum, so
			// with non-negative data no scaled bin exceeds this and the int cast cannot overflow.
			int increments = 1000 * 10 * 1000;

			if (normalizationMode == 1)
			{
				increments *= 10;
			}

			double areaBinZero = coarseGrain[0];

			for (int i = 0; i < totalBins; i++)
			{
				coarseGrain[i] = (int) (coarseGrain[i] / areaBinZero * increments);
			}
		}

		return coarseGrain;
	}
}
