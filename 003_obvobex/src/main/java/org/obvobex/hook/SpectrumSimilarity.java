package org.obvobex.hook;

/**
 * Abstract base class for different similarity measures.
 */
public abstract class SpectrumSimilarity
{



	/**
	 * The currently selected normalization mode. If set to zero, no normalization
	 * will be performed.
	 */
	protected int normalizationMode;



	/**
	 * Performs a comparison of the given datapoints. To be overridden by specific
	 * similarity metrics.
	 * 
	 * @param spectrum1 the first dataset.
	 * @param spectrum2 the second dataset.
	 * @return the similarity score.
	 */
	public double similarity (int spectrum1[], int spectrum2[])
	{
		// Metrics that do not override this score everything 0.0.
		return 0.0;
	}



	/**
	 * Enables normalization of the peak intensities in the spectra with the
	 * given mode.
	 */
	public final void enableNormalization (int mode)
	{
		// Mode 1 selects the larger scale in BinnedCumulativeSimilarity and PeakTreeSimilarity.
		normalizationMode = mode;
	}
}
