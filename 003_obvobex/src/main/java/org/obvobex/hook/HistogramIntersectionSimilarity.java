package org.obvobex.hook;

/**
 * This similarity calculation method uses the area of intersection of two
 * histograms, each normalized by its total area.
 */
public final class HistogramIntersectionSimilarity extends SpectrumSimilarity
{



	/**
	 * Default constructor.
	 */
	public HistogramIntersectionSimilarity ()
	{
	}



	/**
	 * Calculates the similarity between the given spectra.
	 */
	@Override
	public final double similarity (int[] spectrum1, int[] spectrum2)
	{
		return histogramIntersection(spectrum1, spectrum2);
	}



	/**
	 * Calculates the intersection of the two given histograms.
	 * 
	 * @param histogram1 first datapoint.
	 * @param histogram2 second datapoint.
	 * @return the intersection, ranging from 0.0 for the histograms being
	 * disjoint to 1.0 if the histograms are equal.
	 */
	public static double histogramIntersection (int histogram1[], int histogram2[])
	{
		double result = 0.0;

		double total1 = 0.0;
		double total2 = 0.0;

		double count1 = 0.0;
		double count2 = 0.0;

		// Both histograms are indexed by histogram1's length. histogram2 must be at least as long,
		// and any extra entries are ignored.
		for (int i = histogram1.length - 1; i >= 0; i--)
		{
			total1 += histogram1[i];
			total2 += histogram2[i];
		}

		for (int i = histogram1.length - 1; i >= 0; i--)
		{
			// Each bin is divided by its histogram's total, so the sum of bin minima lies between
			// 0 and 1.
			count1 = histogram1[i] / total1;
			count2 = histogram2[i] / total2;
			result += (count1 < count2 ? count1 : count2);
		}

		// round to seven decimal places
		result = Math.round(result * 10000000) / 10000000.0;

		return result;
	}
}
