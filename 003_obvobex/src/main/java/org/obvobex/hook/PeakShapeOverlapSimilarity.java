package org.obvobex.hook;

/**
 * Calculates the similarity between two spectra whose peaks are treated as
 * triangles with a width proportional to their intensity.
 */
public final class PeakShapeOverlapSimilarity extends SpectrumSimilarity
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
	public PeakShapeOverlapSimilarity()
	{
		this.allowShift = false;
		halfWidth1 = 0.0;
		halfWidth2 = 0.0;
	}



	/**
	 * Creates a new peak shape similarity metric.
	 */
	public PeakShapeOverlapSimilarity(double width1, double width2, boolean shift)
	{
		// Widths are stored halved; overlapIntegral scales each peak's half-width from these
		// values.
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
		// Unlike PeakShapeSimilarity, intensities are only copied, not rescaled. The maximum is
		// appended as the last column.
		spectrum1 = normalizeSpectrum(spectrum1);
		spectrum2 = normalizeSpectrum(spectrum2);

		double a11 = overlapIntegral(spectrum1, spectrum1, halfWidth1, halfWidth1);
		double a22 = overlapIntegral(spectrum2, spectrum2, halfWidth2, halfWidth2);
		double a12 = overlapIntegral(spectrum1, spectrum2, halfWidth1, halfWidth2);

		return a12 / Math.sqrt(a11 * a22);
	}



	/**
	 * Copies the spectrum and appends the position and intensity of its
	 * maximum.
	 * 
	 * @param spectrum a spectrum.
	 * @return the copied spectrum and the maximum position and intensity.
	 */
	private static double[][] normalizeSpectrum (double spectrum[][])
	{
		int bins = spectrum[0].length;
		double result[][] = new double[2][bins + 1];

		double maximumPosition = 0.0;
		// Double.MIN_VALUE is the smallest positive double, so a spectrum without positive
		// intensity keeps position 0.0 as its maximum.
		double maximumIntensity = Double.MIN_VALUE;

		for (int i = bins - 1; i >= 0; i--)
		{
			result[0][i] = spectrum[0][i];
			result[1][i] = spectrum[1][i];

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

		// ratio of each spectrum's maximum intensity to its peak width
		double m = spectrum1[1][bins1 - 1];
		double n = spectrum2[1][bins2 - 1];
		// Each peak's half-width is its intensity divided by this ratio. The largest peak gets w1,
		// and a peak at a quarter of the maximum gets w1 / 4.
		double h1 = m / w1;
		double h2 = n / w2;

		// offset between both maxima, applied only if shifting is allowed
		double shift = spectrum2[0][bins2 - 1] - spectrum1[0][bins1 - 1];

		// The maximum positions are aligned only when allowShift is set and they lie at most 2.0
		// apart.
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
				double width1 = spectrum1[1][j] / h1;
				double c2 = spectrum2[0][k] - shift;
				double width2 = spectrum2[1][k] / h2;

				double start1 = c1 - width1;
				double stop1 = c1 + width1;
				double start2 = c2 - width2;
				double stop2 = c2 + width2;

				// This tests whether the intervals [c - width, c + width] overlap. The third
				// clause covers spectrum 2's interval containing c1.
				boolean touches = (start1 <= start2 && stop1 > start2) || (start1 < stop2 && stop1 >= stop2) || (start2 <= c1 && stop2 >= c1);

				if (!touches)
				{
					continue;
				}

				// the left peak is passed first
				if (c2 > c1)
				{
					result += gaussianOverlapArea(c1, spectrum1[1][j], width1, c2, spectrum2[1][k], width2);
				}
				else
				{
					result += gaussianOverlapArea(c2, spectrum2[1][k], width2, c1, spectrum1[1][j], width1);
				}
			}
		}

		return result;
	}



	/**
	 * Calculates the overlap integral of two triangular peaks, piece by piece
	 * over the intervals bounded by their sides. We assume that c1 <= c2.
	 * 
	 * @param c1 position of spectrum one
	 * @param h1 intensity of spectrum one
	 * @param w1 peak with of spectrum one
	 * @param c2 position of spectrum two
	 * @param h2 intensity of spectrum two
	 * @param w2 peak width of spectrum two
	 * @return the overlap
	 */
	private static double gaussianOverlapArea (double c1, double h1, double w1, double c2, double h2, double w2)
	{
		// Each piece integrates the product of two linear sides, (m x + a)(n x + b), in closed
		// form: m n x^3 / 3 + (m b + n a) x^2 / 2 + a b x, between the piece's bounds.
		double a = 0.0;

		// bounds of both peaks
		double th1 = c1 - w1;
		// th1 to th4 are the start and end of peak 1, then of peak 2.
		double th2 = c1 + w1;
		double th3 = c2 - w2;
		double th4 = c2 + w2;
		double th5 = Math.max(th1, th3);

		// slopes
		double m = h1 / w1;
		double n = h2 / w2;

		// Both rising sides overlap only when peak 2 starts left of c1. This piece runs from the
		// later start to c1.
		if (th3 < c1)
		{
			double r1 = 0.0;
			double r2 = 0.0;

			// rising sides of both peaks
			r1 = (Math.pow(c1, 3) - Math.pow(th5, 3)) * m * n / 3.0;
			r2 = (Math.pow(c1, 2) - Math.pow(th5, 2)) * (-m * n * (c1 + c2) + m * h2 + n * h1) / 2.0;
			a = a + (r1 + r2) + (n * c2 - h2) * (m * c1 - h1) * (c1 - th5);
		}

		// The middle piece runs from the later of c1 and peak 2's start to the earlier of c2 and
		// peak 1's end.
		th5 = Math.max(c1, th3);

		double th6 = Math.min(c2, th2);
		double r1 = 0.0;
		double r2 = 0.0;

		// falling side of the first peak, rising side of the second one
		r1 = (Math.pow(th6, 3) - Math.pow(th5, 3)) * (-m) * n / 3.0;
		r2 = (Math.pow(th6, 2) - Math.pow(th5, 2)) * (m * n * (c1 + c2) + (-m) * h2 + n * h1) / 2.0;
		a = a + (r1 + r2) + (n * c2 - h2) * ((-m) * c1 - h1) * (th6 - th5);

		// If peak 1 reaches past c2, both falling sides overlap up to the earlier end.
		if (c2 < th2)
		{
			// falling sides of both peaks
			double th7 = Math.min(th2, th4);
			r1 = (Math.pow(th7, 3) - Math.pow(c2, 3)) * (-m) * (-n) / 3.0;
			r2 = (Math.pow(th7, 2) - Math.pow(c2, 2)) * (m * (-n) * (c1 + c2) + (-m) * h2 + (-n) * h1) / 2.0;
			a = a + (r1 + r2) + ((-n) * c2 - h2) * ((-m) * c1 - h1) * (th7 - c2);
		}

		return a;
	}
}
