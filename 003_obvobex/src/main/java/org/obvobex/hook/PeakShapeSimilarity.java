package org.obvobex.hook;

/**
 * Calculates the similarity between two spectra whose peaks are treated as
 * triangles of a given width.
 */
public final class PeakShapeSimilarity extends SpectrumSimilarity
{



	/**
	 * Half of the first peak's width.
	 */
	private double halfWidth1;



	/**
	 * Half of the second peak's width.
	 */
	private double halfWidth2;



	/**
	 * Indicates if a shift should be permitted.
	 */
	private boolean allowShift;



	/**
	 * Creates a new peak shape similarity metric.
	 */
	public PeakShapeSimilarity()
	{
		this.allowShift = false;
		halfWidth1 = 0.0;
		halfWidth2 = 0.0;
	}



	/**
	 * Creates a new peak shape similarity metric.
	 */
	public PeakShapeSimilarity(double width1, double width2, boolean shift)
	{
		// Widths are stored halved because every peak spans centre minus to centre plus this
		// value; a width of 4 gives a peak from c - 2 to c + 2.
		halfWidth1 = width1 / 2.0;
		halfWidth2 = width2 / 2.0;
		allowShift = shift;
	}



	/**
	 * Calculates the shape similarity between two spectra given as a row of
	 * positions and a row of intensities.
	 * 
	 * @param spectrum1 the first spectrum.
	 * @param spectrum2 the second spectrum
	 * @return the similarity score.
	 */
	public final double compare (double spectrum1[][], double spectrum2[][])
	{
		// Normalizing adds an extra last column holding the maximum. overlapIntegral reads it as
		// the reference for shifting and leaves it out of the peak loops.
		spectrum1 = normalizeSpectrum(spectrum1);
		spectrum2 = normalizeSpectrum(spectrum2);

		double a11 = overlapIntegral(spectrum1, spectrum1, halfWidth1, halfWidth1);
		double a22 = overlapIntegral(spectrum2, spectrum2, halfWidth2, halfWidth2);
		double a12 = overlapIntegral(spectrum1, spectrum2, halfWidth1, halfWidth2);

		// Each cross overlap is scaled by both self-overlaps, so the same spectrum compared with
		// itself at equal widths gives 1.0.
		return a12 / Math.sqrt(a11 * a22);
	}



	/**
	 * Normalizes the intensities of the current spectrum so that they sum up
	 * to 1.
	 * 
	 * @param spectrum a spectrum.
	 * @return the normalized spectrum and the maximum position and intensity.
	 */
	private static double[][] normalizeSpectrum (double spectrum[][])
	{
		int bins = spectrum[0].length;
		// The output has one column more than the input. bins counts only the real peaks.
		double result[][] = new double[2][bins + 1];

		double total = 0.0;

		double maximumPosition = 0.0;
		// Double.MIN_VALUE is the smallest positive double, so a spectrum without positive
		// intensity keeps 0.0 as its maximum position.
		double maximumIntensity = Double.MIN_VALUE;

		for (int i = bins - 1; i >= 0; i--)
		{
			// If all intensities are zero, the total is zero and every normalized intensity
			// becomes NaN.
			total += spectrum[1][i];
		}

		for (int i = bins - 1; i >= 0; i--)
		{
			result[0][i] = spectrum[0][i];
			result[1][i] = spectrum[1][i] / total;

			if (result[1][i] > maximumIntensity)
			{
				maximumPosition = spectrum[0][i];
				maximumIntensity = result[1][i];
			}
		}

		result[0][bins] = maximumPosition;
		result[1][bins] = maximumIntensity;

		return result;
	}



	/**
	 * Compute the overlap integral between both given spectra. The last entry
	 * of each spectrum holds the position and intensity of its maximum.
	 * 
	 * @param spectrum1 the first spectrum
	 * @param spectrum2 the second spectrum
	 * @param w1 peak width of spectrum1
	 * @param w2 peak width of spectrum2
	 */
	private double overlapIntegral (double spectrum1[][], double spectrum2[][], double w1, double w2)
	{
		double result = 0.0;

		int bins1 = spectrum1[0].length;
		int bins2 = spectrum2[0].length;

		// offset between both maxima, applied only if shifting is allowed
		double shift = spectrum2[0][bins2 - 1] - spectrum1[0][bins1 - 1];

		// The shift moves spectrum 2 onto spectrum 1's maximum. With maxima at 10.0 and 11.5,
		// spectrum 2 moves by -1.5. A shift beyond 2.0 either way is dropped.
		if (Math.abs(shift) > 2.0 || !allowShift)
		{
			shift = 0.0;
		}

		// This loop stops before the last column, which holds the maximum rather than a peak.
		for (int j = 0; j < bins1 - 1; j++)
		{
			if (spectrum1[1][j] == 0.0)
			{
				continue;
			}

			for (int k = 0; k < bins2 - 1; k++)
			{
				if (spectrum2[1][k] == 0.0)
				{
					continue;
				}

				double c1 = spectrum1[0][j];
				double c2 = spectrum2[0][k] - shift;

				double start1 = c1 - w1;
				double stop1 = c1 + w1;
				double start2 = c2 - w2;
				double stop2 = c2 + w2;

				// This tests whether the intervals [c - w, c + w] overlap. The third clause covers
				// spectrum 2's interval containing c1.
				boolean touches = (start1 <= start2 && stop1 > start2) || (start1 < stop2 && stop1 >= stop2) || (start2 <= c1 && stop2 >= c1);

				if (!touches)
				{
					continue;
				}

				// the left peak is passed first
				if (c2 > c1)
				{
					result += intersectionArea(c1, spectrum1[1][j], w1, c2, spectrum2[1][k], w2);
				}
				else
				{
					result += intersectionArea(c2, spectrum2[1][k], w2, c1, spectrum1[1][j], w1);
				}
			}
		}

		return result;
	}



	/**
	 * Determines the height at which the falling side of the first triangle
	 * meets the rising side of the second one, bounded by the heights of both
	 * triangles. We assume that the first triangle is placed to the left of the
	 * second one. In other words, c1 <= c2.
	 * 
	 * @param c1 x-position of the mean of the first triangle
	 * @param h1 height of the first triangle
	 * @param w1 width of the first triangle
	 * @param c2 x-position of the mean of the second triangle
	 * @param h2 height of the second triangle
	 * @param w2 width of the second triangle
	 */
	private static double intersectionArea (double c1, double h1, double w1, double c2, double h2, double w2)
	{
		double result = 0.0;

		// m1 is the falling slope of the first triangle and m2 the rising slope of the second; h1
		// = 1 with w1 = 2 gives m1 = -0.5.
		double m1 = -h1 / w1;
		double m2 = h2 / w2;

		// Solves h1 + m1(x - c1) = h2 + m2(x - c2). With c1 = 0, c2 = 1 and all heights and
		// half-widths 1, this gives x = 0.5 and y = 0.5.
		double x = (h2 - h1 + m1 * c1 - m2 * c2) / (m1 - m2);
		double y = m2 * (x - c2) + h2;

		// A crossing outside [c1, c2] is clamped to the height of the nearer apex.
		if (x <= c1)
		{
			result = h1;
		}
		else if (x <= c2)
		{
			result = y;
		}
		else
		{
			result = h2;
		}

		return result;
	}
}
