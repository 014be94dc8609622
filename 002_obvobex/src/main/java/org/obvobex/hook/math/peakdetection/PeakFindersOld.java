package org.obvobex.hook.math.peakdetection;

import java.awt.Point;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import org.obvobex.hook.SavitzkyGolayFilter;
import org.obvobex.hook.math.fft.Convolution;
import org.obvobex.hook.math.util.MathUtils;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.NMRSignal1D;

/**
 * This is a set of peak finders, obsolete, some of them may be useful for other
 * things than 1D, though...
 */
public class PeakFindersOld
{

	/**
	 * A very simple and primitive peak finder to detect features in
	 * chromatograms
	 * 
	 * @param intensities
	 *            double[] The signal data to process
	 * @param positive
	 *            boolean Sign convention flag: when set, the data and the
	 *            threshold are negated before the comparison
	 * @param threshold
	 *            double A magnitude threshold to get rid of features without
	 *            interest
	 * @return int[] The indices of the detected maxima, or null if none
	 */
	public static int[] simpleFindJChromA(double[] intensities, boolean positive,
			double threshold)
	{
		// With positive set, a point counts as over the threshold when it lies below the given
		// threshold. A threshold of 2 becomes -2, and a value of 1.5 gives -1.5 > -2.
		double sign = (positive) ? -1.0 : 1.0;
		threshold *= sign;

		LinkedList list = new LinkedList();

		int i = 0;

		outerloop: while (i < intensities.length)
		{
			// intensities must hold at least one point. Reaching the last index while under the
			// threshold ends the search.
			while (sign * intensities[i] <= threshold)
			{
				if (i != intensities.length - 1)
					i++;
				else
					break outerloop;
			}
			// A region starting at the last point could never reach the 5-point minimum.
			if (i == intensities.length - 1)
				break;

			// We are over the threshold here, let's see how far we go
			int startBase = i;
			int stopBase;
			boolean stop = false;
			// stopBase ends as the first index back at or under the threshold, so the region
			// includes that closing point.
			while (true)
			{
				i++;
				if (sign * intensities[i] > threshold)
				{
					if (i != intensities.length - 1)
						continue;
					stop = true;
				}
				break;
			}

			// A region still over the threshold at the last point is not reported, and the search
			// ends.
			if (stop)
				break;
			stopBase = i;

			// Regions shorter than 5 points are skipped. The 5 includes the closing point at
			// stopBase. The minimum ensures diffs has at least 3 entries: a region of length 5
			// gives 3.
			if ((stopBase - startBase + 1) < 5)
			{
				if (i == intensities.length - 1)
					break;
				continue;
			}

			// Magnitudes of the 2nd derivative over the region
			double[] diffs = new double[stopBase - startBase + 1 - 2];

			// Each entry is |x[j] - (x[j-1] + x[j+1]) / 2|, half the magnitude of the discrete
			// second difference. For 1, 4, 1 it is |4 - 1| = 3.
			for (int j = 1; j < stopBase - startBase + 1 - 1; j++)
			{
				diffs[j - 1] = Math.abs(intensities[startBase
						+ j]
						- 0.5
						* (intensities[startBase + j + 1] + intensities[startBase
								+ j - 1]));
			}
			Arrays.sort(diffs);

			/*
			 * The median of the 2nd derivative magnitudes is taken as the noise
			 * level
			 */
			double secondDerivMedian = diffs[diffs.length / 2];

			double max = Double.MIN_VALUE;
			int maxIndex = -1;
			// Only points whose signed value exceeds the noise estimate compete, and at most one
			// maximum is kept per region.
			for (int j = startBase; j <= stopBase; j++)
			{
				if (sign * intensities[j] > secondDerivMedian * 1.0
						&& sign * intensities[j] > max)
				{
					max = sign * intensities[j];
					maxIndex = j;
				}
			}
			if (maxIndex != -1)
				list.add(new Integer(maxIndex));
		}

		// Returns null, not an empty array, when nothing is found, so callers must check for null.
		int[] array = null;

		if (list.size() > 0)
		{
			array = new int[list.size()];
			int index = 0;
			Iterator it = list.iterator();
			while (it.hasNext())
				array[index++] = ((Integer) it.next()).intValue();
		}

		return array;
	}

	/**
	 * A very simple and primitive peak finder to detect features by looking at
	 * a condition variable (negative in the features of interest) that is
	 * different from the signal to process
	 * 
	 * @param intensities
	 *            double[] The signal to process
	 * @param condition
	 *            double[] The condition vector on which the detection is based
	 *            (negative in peaks)
	 * @param noise
	 *            double The noise threshold to get rid of signals without
	 *            interest
	 * @return int[] The indices of the detected maxima, or null if none
	 */
	public static int[] simpleFindJChromAVariant(double[] intensities,
			double[] condition, double noise)
	{
		LinkedList list = new LinkedList();

		int i = 0;

		outerloop: while (i < condition.length)
		{
			// Negative condition values mark a feature; the scan skips everything at or above 0.
			while (condition[i] >= 0.0)
			{
				if (i != condition.length - 1)
					i++;
				else
					break outerloop;
			}
			if (i == condition.length - 1)
				break;

			// We are in a feature here, let's see how far we go
			int startBase = i;
			int stopBase;
			boolean stop = false;
			while (true)
			{
				i++;
				if (condition[i] < 0.0)
				{
					if (i != condition.length - 1)
						continue;
					stop = true;
				}
				break;
			}

			if (stop)
				break;
			stopBase = i;

			// Same 5-point minimum as in simpleFindJChromA, which keeps diffs1 and diffs2 at least
			// 3 long.
			if ((stopBase - startBase + 1) < 5)
			{
				if (i == condition.length - 1)
					break;
				continue;
			}

			// We have stable condition
			// compute average, stdev, and 2nd derivative of both
			// condition and signal
			double averageCondition;
			double stdDevCondition;
			double averageSignal;
			double stdDevSignal;

			double acum1 = 0.0;
			double acum2 = 0.0;

			double acum3 = 0.0;
			double acum4 = 0.0;

			for (int j = 0; j < stopBase - startBase + 1; j++)
			{
				acum1 += condition[startBase + j];
				acum2 += condition[startBase + j] * condition[startBase + j];

				acum3 += intensities[startBase + j];
				acum4 += intensities[startBase + j] * intensities[startBase + j];
			}

			averageCondition = acum1 / (stopBase - startBase + 1);
			stdDevCondition = Math.sqrt(acum2 / (stopBase - startBase + 1)
					- averageCondition * averageCondition);

			averageSignal = acum3 / (stopBase - startBase + 1);
			stdDevSignal = Math.sqrt(acum4 / (stopBase - startBase + 1)
					- averageSignal * averageSignal);

			double[] diffs1 = new double[stopBase - startBase + 1 - 2];
			double[] diffs2 = new double[stopBase - startBase + 1 - 2];
			for (int j = 1; j < stopBase - startBase + 1 - 1; j++)
			{
				diffs2[j - 1] = Math.abs(intensities[startBase
						+ j]
						- 0.5
						* (intensities[startBase + j + 1] + intensities[startBase
								+ j - 1]));
				diffs1[j - 1] = Math.abs(condition[startBase
						+ j]
						- 0.5
						* (condition[startBase + j + 1] + condition[startBase
								+ j - 1]));
			}
			Arrays.sort(diffs1);
			Arrays.sort(diffs2);

			double max = Double.MIN_VALUE;
			int maxIndex = -1;

			// Let's check the signal intensity, really simple condition
			for (int j = startBase; j <= stopBase; j++)
			{
				// Within a region, the reported index is the highest intensity above noise.
				if (intensities[j] > max
				&& intensities[j] > noise)
				{
					max = intensities[j];
					maxIndex = j;
				}
			}
			if (maxIndex != -1)
			{
				list.add(new Integer(maxIndex));
			}
		}

		int[] array = null;

		if (list.size() > 0)
		{
			array = new int[list.size()];
			int index = 0;
			Iterator it = list.iterator();
			while (it.hasNext())
				array[index++] = ((Integer) it.next()).intValue();
		}

		return array;
	}

	/**
	 * Reports i as a peak when values fall strictly on both sides for nbPoints2Start steps. With
	 * nbPoints2Start = 2, data 1,2,3,2,1 gives index 2. Equal neighbours reject a point. Returns
	 * null when none is found.
	 */
	public static int[] sillyFind(double[] data, int nbPoints2Start)
	{
		int[] peaks = null;
		boolean found;
		LinkedList list = new LinkedList();

		// The bounds keep i - nbPoints2Start and i + nbPoints2Start inside the array.
		for (int i = nbPoints2Start; i < data.length - nbPoints2Start; i++)
		{
			found = true;
			for (int j = 1; j <= nbPoints2Start && found; j++)
			{
				if (data[i + j] < data[i + j - 1]
						&& data[i - j] < data[i - j + 1])
				{
					// still strictly decreasing on both sides
				} else
				{
					found = false;
				}
			}
			if (found)
				list.add(new Integer(i));
		}

		if (!list.isEmpty())
		{
			int index = 0;
			peaks = new int[list.size()];
			for (Iterator i = list.iterator(); i.hasNext();)
				peaks[index++] = ((Integer) i.next()).intValue();
		}

		return peaks;
	}

	/**
	 * Simple procedure to detect features using Dietrich's technique. The
	 * average and the standard deviation of the squared signal are computed
	 * iteratively over the points not yet flagged, and the points above
	 * average + 3 * stddev are flagged as features until no more are found.
	 * 
	 * @param signal
	 *            The signal on which the features are to be detected (it is
	 *            squared in place)
	 * @return The start and end indices of each feature region, or null if
	 *         none
	 */
	public static int[] dietrichFind(double[] signal)
	{
		int[] bitmask = dietrichBitmask(signal);

		LinkedList features = new LinkedList();

		for (int i = 0; i < bitmask.length; i++)
		{
			// In the bitmask, 0 marks a point flagged as part of a feature.
			if (bitmask[i] == 0)
			{
				Point interval = new Point();
				interval.x = i;
				while (i < bitmask.length - 1)
				{
					// The loop stops on the first unflagged point, so interval.y is the point just
					// before it. The outer increment then moves past that unflagged point.
					if (bitmask[++i] != 0)
						break;
				}
				interval.y = (bitmask[i] == 0) ? i : i - 1;
				features.add(interval);
			}
		}
		int[] output = null;

		if (features.size() > 0)
		{
			// The output holds start, end pairs, so its length is twice the number of features.
			output = new int[features.size() << 1];
			int index = 0;

			for (Iterator i = features.iterator(); i.hasNext();)
			{
				Point p = (Point) i.next();
				output[index++] = p.x;
				output[index++] = p.y;
			}
		}

		return output;
	}

	/**
	 * Returns 1 for background points and 0 for feature points. Thresholds are recomputed as mean
	 * + 3 stddev over the remaining points until a pass flags nothing.
	 */
	public static int[] dietrichBitmask(double[] signal)
	{
		/*
		 * The threshold is recomputed at each iteration until no new outlier
		 * is found
		 */
		double[] data = signal;
		int[] state = new int[signal.length];

		for (int i = 0; i < data.length; i++)
		{
			data[i] *= data[i];
			state[i] = 1;
		}

		boolean foundOutliers = true;

		while (foundOutliers)
		{
			double sum = 0.0;
			double square_sum = 0.0;
			int accepted = 0;

			for (int i = 0; i < data.length; i++)
			{
				// Multiplying by state keeps flagged points (state 0) out of the sum, the sum of
				// squares and the count.
				sum += state[i] * data[i];
				square_sum += state[i] * data[i] * data[i];
				accepted += state[i];
			}
			double mean = sum / accepted;
			// The stddev comes from E[x^2] - mean^2 over the points still unflagged.
			double std = Math.sqrt(square_sum / accepted - mean * mean);

			double threshold = mean + 3.0 * std;
			foundOutliers = false;
			int[] old_state = (int[]) state.clone();
			for (int i = 0; i < data.length; i++)
			{
				// Flagged points contribute 0 here, and the threshold is never negative because
				// the data are squared, so a flagged point is never flagged again. Each pass
				// either flags at least one new point or ends the loop.
				if (data[i] * state[i] > threshold)
				{
					state[i] = 0;
					foundOutliers = true;
				}
			}

			if (foundOutliers == false)
				state = old_state;
		}

		// Let's try to merge closest regions
		for (int i = 1; i < state.length - 1; i++)
		{
			if (state[i] == 1 && state[i - 1] == 0 && state[i + 1] == 0)
				state[i] = 0;
			else if (state[i] == 0 && state[i - 1] == 1 && state[i + 1] == 1)
				state[i] = 1;
		}

		return state;
	}

	public static int[] waveletDietrichFind(double[] signal, int waveletSize)
	{
		return dietrichFind(MathUtils.waveletDerivative(signal, waveletSize));
	}

	/**
	 * The convolution kernel is built from row 1 of the Savitzky-Golay coefficients. The signal
	 * must be longer than 2 * windowSize, and the row must hold at least 2 * windowSize + 1
	 * entries.
	 */
	public static int[] savitzkyGolayDietrichFind(double[] signal,
			int polynomialDegree, int windowSize)
	{
		SavitzkyGolayFilter sgFilter = new SavitzkyGolayFilter();
		sgFilter.setPolynomialDegree(polynomialDegree);
		sgFilter.setWindowSize(windowSize);
		double[][] dFilter = sgFilter.getCoefficients();

		double[] derivativePointSpread = new double[signal.length];
		for (int i = 0; i < derivativePointSpread.length; i++)
			derivativePointSpread[i] = 0.0;
		// Coefficient windowSize is treated as the centre and goes to index 0. Positive offsets go
		// to 1..windowSize and negative offsets wrap to the end of the array, giving a kernel
		// centred on zero.
		derivativePointSpread[0] = dFilter[1][windowSize];
		for (int i = 1; i <= windowSize; i++)
		{
			derivativePointSpread[i] = dFilter[1][windowSize + i];
			derivativePointSpread[derivativePointSpread.length - i] = dFilter[1][windowSize
					- i];
		}
		return dietrichFind(Convolution.convoluteNonPeriodic(signal,
				derivativePointSpread));
	}

	public static double[] histogramBasedPeakFinder(double[] signal,
			double thresholdProbability)
	{

		double[] vals = MathUtils.getMinMax(signal);

		int nbPoints = signal.length;
		// Uses floor(sqrt(n)) bins: 100 points give 10 bins.
		int n = (int) Math.sqrt(nbPoints);
		double p[] = new double[n];

		for (int i = 0; i < n; i++)
			p[i] = 0.0;

		for (int i = 0; i < nbPoints; i++)
		{
			// The minimum maps to bin 0 and the maximum to bin n - 1, with rounding in between.
			p[(int) Math.round((signal[i] - vals[0]) / (vals[1] - vals[0])
					* (n - 1))] += 1.0;
		}
		for (int i = 0; i < n; i++)
			p[i] /= nbPoints;

		int index;
		double jump;
		// Adds bin probabilities from the top bin down until thresholdProbability is reached.
		// index ends one below the last bin added.
		for (index = n - 1, jump = 0.0; jump < thresholdProbability
				&& index >= 0; jump += p[index--])
			;

		// Takes back the last bin added. After index += 2, index points one bin above it. With n =
		// 10 and top bins p[8] = 0.02, p[9] = 0.03, a threshold of 0.04 adds bins 9 and 8, so
		// index ends at 9.
		jump -= p[index + 1];
		System.out.println("accumulator=[" + jump + "]");
		index += 2;
		for (int i = index; i < n; i++)
			if (p[i] > 1e-10)
			{
				double val = i * (vals[1] - vals[0]) / n + vals[0];
				System.out.println(i + " probability: " + p[i] + " base value: "
						+ val);
			}

		double thres = (index - 1) * (vals[1] - vals[0]) / n + vals[0];
		System.out.println("threshold=[" + thres + "]");

		int zeroed = 0;
		// Works on a copy. Points below thres become 0, and the others are shifted down by the
		// minimum.
		double[] peaks = (double[]) signal.clone();
		for (int i = 0; i < nbPoints; i++)
			if (peaks[i] < thres)
			{
				peaks[i] = 0.0;
				zeroed++;
			} else
				peaks[i] -= vals[0];
		System.out.println("zeroed=[" + zeroed + "]");
		return peaks;

	}

	/**
	 * Maxima finder without implementation; it always returns null.
	 * 
	 * @param data
	 *            double[] The input data to process
	 * @param peakWidth
	 *            int The expected value for the peak width
	 * @param globalThreshold
	 *            double A global threshold
	 * @param detectPositiveMaxima
	 *            boolean Positive or negative data we would like to find
	 * @return int[] Always null
	 */
	public static int[] findMaxima(double[] data, int peakWidth,
			double globalThreshold, boolean detectPositiveMaxima)
	{
		return null;
	}

	/**
	 * An adaptive peak finder. The signal is baseline corrected and the
	 * wavelet noise estimation algorithm estimates the noise level. The data
	 * are thresholded at a stdDevMultiplicator*waveletNoiseStdDev level, the
	 * candidate peak areas are delimited and validated by their average
	 * intensity relative to that threshold. The data and the baseline are also
	 * written to the file "pfThr.dat".
	 * 
	 * @param xData
	 *            double[] The xData matching the yData
	 * @param yData
	 *            double[] The yData on which the peak detection is to be
	 *            realized
	 * @param regionWavelet
	 *            int The first wavelet parameter of the baseline correction
	 * @param locationWavelet
	 *            int The second wavelet parameter of the baseline correction
	 * @param stdDevMultiplicator
	 *            int The stddev multiplicator giving the detection threshold
	 * @param significanceThreshold
	 *            double The minimum average relative intensity of a peak area
	 * @return AsymmetricPeak[]
	 */
	public static AsymmetricPeak[] simpleThresholdedDetection(double[] xData,
			double[] yData, int regionWavelet, int locationWavelet,
			int stdDevMultiplicator, double significanceThreshold)
	{
		// Baseline correction runs on a copy, so yData keeps the raw values used in the file
		// output and in aiq.
		double[] detectionSpectrum = (double[]) yData.clone();
		int nbPoints = yData.length;
		double stdDev = 0.0;

		// Wavelet-based baseline correction
		double[] baseline = BaselineCorrection.haarWhittakerBaselineCorrection(
				detectionSpectrum, regionWavelet, locationWavelet);

		for (int i = 0; i < nbPoints; i++)
			detectionSpectrum[i] -= baseline[i];

		double[] robustAvgVar = MathUtils.getRobustMeanAndStddev(
				detectionSpectrum, 0, nbPoints);

		stdDev = robustAvgVar[1];
		// The threshold scales with the robust noise stddev of the baseline-corrected spectrum.
		double threshold = stdDevMultiplicator * stdDev;

		LinkedList peakWindows = new LinkedList();
		for (int i = 0; i < nbPoints; i++)
			if (detectionSpectrum[i] > threshold)
			{
				Point peakWindow = new Point();
				peakWindow.x = i;

				int k;
				for (k = i; k < nbPoints - 1; k++)
				{
					if (!(detectionSpectrum[k] > threshold))
						break;
				}

				peakWindow.y = (detectionSpectrum[k] > threshold) ? k : k - 1;
				peakWindows.add(peakWindow);

				// Resuming at k is enough: the for increment moves past k, which is not over the
				// threshold or is the last point.
				i = k;
			}

		try
		{
			// The file is written to the working directory and overwritten on each call. Failing
			// to open it is only printed and does not stop detection.
			PrintStream pfOut = new PrintStream("pfThr.dat");
			for (int i = 0; i < nbPoints; i++)
			{
				pfOut.println(xData[i] + "\t" + yData[i] + "\t" + baseline[i]);
			}
			pfOut.close();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}

		LinkedList peakList = new LinkedList();

		for (Iterator peakWindowsIterator = peakWindows.iterator(); peakWindowsIterator
				.hasNext();)
		{

			Point peakWindow = (Point) peakWindowsIterator.next();

			int nucleusLocation = MathUtils.findGlobalMaximumIndex(
					detectionSpectrum, peakWindow.x, peakWindow.y);
			// Windows where no maximum index is found are skipped.
			if (nucleusLocation == -1)
				continue;

			AsymmetricPeak peak = new AsymmetricPeak();
			peak.setPeakStart(peakWindow.x);
			peak.setPeakEnd(peakWindow.y);
			peak.addPeakLocation(nucleusLocation);

			// aiq is the mean of raw yData over the window divided by the threshold. Values 6, 8,
			// 10 with threshold 4 give 2.
			double aiq = 0.0;
			for (int i = peakWindow.x; i <= peakWindow.y; i++)
				aiq += (yData[i] / threshold);
			aiq /= (peakWindow.y - peakWindow.x + 1);

			if (aiq > significanceThreshold)
				peakList.add(peak);

		}

		AsymmetricPeak[] peaks = (AsymmetricPeak[]) peakList
				.toArray(new AsymmetricPeak[peakList.size()]);

		return peaks;
	}

	/**
	 * As in "SimpleThresholdedDetection" but we rejoin peak areas with
	 * successive thresholds one time.
	 * 
	 * @param xData
	 *            double[]
	 * @param yData
	 *            double[]
	 * @param regionWavelet
	 *            int
	 * @param locationWavelet
	 *            int
	 * @param stdDevMultiplicator
	 *            double
	 * @param rejoinThresholdMultiplicator
	 *            double
	 * @return AsymmetricPeak[]
	 */
	public static AsymmetricPeak[] simpleThresholdedDetectionBSRRejoin(
			double[] xData, double[] yData, int regionWavelet,
			int locationWavelet, double stdDevMultiplicator,
			double rejoinThresholdMultiplicator)
	{
		int nbPoints = yData.length;

		double[] detectionSpectrum = (double[]) yData.clone();

		double[] baseline = BaselineCorrection.haarWhittakerBaselineCorrection(
				detectionSpectrum, regionWavelet, locationWavelet);

		for (int i = 0; i < nbPoints; i++)
			detectionSpectrum[i] -= baseline[i];

		double[] robustAvgVar = MathUtils.getRobustMeanAndStddev(
				detectionSpectrum, 0, nbPoints);

		double stdDev = robustAvgVar[1];
		double threshold = stdDevMultiplicator * stdDev;
		LinkedList peakWindows = new LinkedList();
		for (int i = 0; i < nbPoints; i++)
			if (detectionSpectrum[i] > threshold)
			{
				Point peakWindow = new Point();
				peakWindow.x = i;

				int k;
				for (k = i; k < nbPoints - 1; k++)
				{
					if (!(detectionSpectrum[k] > threshold))
						break;
				}

				peakWindow.y = (detectionSpectrum[k] > threshold) ? k : k - 1;
				peakWindows.add(peakWindow);

				i = k;
			}
		Iterator it = peakWindows.iterator();
		Point peakWindow;
		boolean[] rejoinBitmask = new boolean[nbPoints];
		Arrays.fill(rejoinBitmask, false);
		double rejoinThreshold = rejoinThresholdMultiplicator * stdDev;
		while (it.hasNext())
		{
			peakWindow = (Point) it.next();
			// The fill end is exclusive, hence y + 1.
			Arrays.fill(rejoinBitmask, peakWindow.x, peakWindow.y + 1, true);
			int i = peakWindow.x - 1;
			// Growth stops at a point already marked, so windows that grow into each other merge
			// into one run.
			while (i > 0 && detectionSpectrum[i] > rejoinThreshold
					&& !rejoinBitmask[i])
				rejoinBitmask[i--] = true;

			i = peakWindow.y + 1;
			while (i < nbPoints && detectionSpectrum[i] > rejoinThreshold
					&& !rejoinBitmask[i])
				rejoinBitmask[i++] = true;
		}

		LinkedList peakList = new LinkedList();
		// Each contiguous marked run becomes one peak.
		for (int i = 0; i < nbPoints; i++)
		{
			if (rejoinBitmask[i])
			{
				AsymmetricPeak asymPeak = new AsymmetricPeak();
				asymPeak.setPeakStart(i);
				while (i < nbPoints - 1)
				{
					i++;
					if (!rejoinBitmask[i])
						break;
				}
				asymPeak.setPeakEnd(i);
				// Local maxima above the detection threshold
				for (int j = ((int) asymPeak.getPeakStart()) + 1; j < ((int) asymPeak
						.getPeakEnd()) - 1; j++)
				{
					if (detectionSpectrum[j] > threshold
							&& detectionSpectrum[j - 1] < detectionSpectrum[j]
							&& detectionSpectrum[j + 1] < detectionSpectrum[j])
						asymPeak.addPeakLocation(j);
				}
				asymPeak.setAppliedThreshold(rejoinThreshold);
				peakList.add(asymPeak);
			}
		}

		return (AsymmetricPeak[]) peakList.toArray(new AsymmetricPeak[peakList
				.size()]);
	}

	/**
	 * Peak detection with area rejoin on an already baseline corrected
	 * spectrum; 1H peaks closer than a coupling-based distance are joined.
	 * 
	 * @param data
	 *            {#link SpectraData} The dataset the spectrum belongs to
	 * @param detectionSpectrum
	 *            double[] The spectrum data to process
	 * @param baselineStartPos
	 *            int The first index of the processed region
	 * @param baselineEndPos
	 *            int The end index (exclusive) of the processed region
	 * @param stdDevMultiplicator
	 *            double The threshold stddev multiplicator applied for peak
	 *            region detection
	 * @param rejoinThresholdMultiplicator
	 *            double The threshold stddev multiplicator for peak region
	 *            rejoin
	 * @return AsymmetricPeak[]
	 */
	public static AsymmetricPeak[] simpleThresholdedDetectionBSRRejoin(
			SpectraData data, double[] detectionSpectrum,
			int baselineStartPos, int baselineEndPos,
			double stdDevMultiplicator, double rejoinThresholdMultiplicator)
	{
		return simpleThresholdedDetectionBSRRejoinWorker(data,
				detectionSpectrum, baselineStartPos, baselineEndPos,
				stdDevMultiplicator, rejoinThresholdMultiplicator);
	}

	/**
	 * Same as the above simpleThresholdedDetectionBSRRejoin, after a wavelet
	 * baseline correction of a copy of the spectrum.
	 * 
	 * @param data
	 *            {#link SpectraData} The dataset the spectrum belongs to
	 * @param rawDetectionSpectrum
	 *            double[] The spectrum data to process
	 * @param baselineStartPos
	 *            int The first index of the processed region
	 * @param baselineEndPos
	 *            int The end index (exclusive) of the processed region
	 * @param regionWavelet
	 *            int The first wavelet parameter of the baseline correction
	 * @param locationWavelet
	 *            int The second wavelet parameter of the baseline correction
	 * @param stdDevMultiplicator
	 *            double The threshold stddev multiplicator applied for peak
	 *            region detection
	 * @param rejoinThresholdMultiplicator
	 *            double The threshold stddev multiplicator for peak region
	 *            rejoin
	 * @return AsymmetricPeak[]
	 */
	public static AsymmetricPeak[] simpleThresholdedDetectionBSRRejoin(
			SpectraData data, double[] rawDetectionSpectrum,
			int baselineStartPos, int baselineEndPos, int regionWavelet,
			int locationWavelet, double stdDevMultiplicator,
			double rejoinThresholdMultiplicator)
	{
		double[] detectionSpectrum = (double[]) rawDetectionSpectrum.clone();
		int nbPoints = rawDetectionSpectrum.length;

		double[] baseline = BaselineCorrection.haarWhittakerBaselineCorrection(
				detectionSpectrum, regionWavelet, locationWavelet);

		for (int i = 0; i < nbPoints; i++)
			detectionSpectrum[i] -= baseline[i];

		return simpleThresholdedDetectionBSRRejoinWorker(data,
				detectionSpectrum, baselineStartPos, baselineEndPos,
				stdDevMultiplicator, rejoinThresholdMultiplicator);
	}

	/**
	 * Shared by some methods to perform the peak detection parts, derived from
	 * the original "simpleThresholdedDetection" algorithm.
	 * 
	 * @param data
	 *            SpectraData
	 * @param detectionSpectrum
	 *            double[] The actual spectrum data to process
	 * @param baselineStartPos
	 *            int
	 * @param baselineEndPos
	 *            int
	 * @param stdDevMultiplicator
	 *            double
	 * @param rejoinThresholdMultiplicator
	 *            double
	 * @return AsymmetricPeak[]
	 */
	private static AsymmetricPeak[] simpleThresholdedDetectionBSRRejoinWorker(
			SpectraData data, double[] detectionSpectrum,
			int baselineStartPos, int baselineEndPos,
			double stdDevMultiplicator, double rejoinThresholdMultiplicator)
	{
		int nbPoints = detectionSpectrum.length;

		double[] robustAvgVar = MathUtils.getRobustMeanAndStddev(
				detectionSpectrum, 0, nbPoints);

		double wStdDev = robustAvgVar[1];
		double wThreshold = stdDevMultiplicator * wStdDev;

		boolean[] peakAreaBitmask = new boolean[nbPoints];

		Arrays.fill(peakAreaBitmask, false);

		// Only points in [baselineStartPos, baselineEndPos) can be marked. Points outside stay
		// false.
		for (int i = baselineStartPos; i < baselineEndPos; i++)
			if (detectionSpectrum[i] > wThreshold)
				peakAreaBitmask[i] = true;

		double rejoinThreshold = rejoinThresholdMultiplicator * wStdDev;

		// Each region edge is grown outward while the spectrum stays over the lower rejoin
		// threshold.
		for (int i = baselineStartPos + 1; i < baselineEndPos - 1; i++)
		{
			if (peakAreaBitmask[i] && !peakAreaBitmask[i + 1])
			{
				int j = i + 1;
				while (j < baselineEndPos
						&& detectionSpectrum[j] > rejoinThreshold)
					peakAreaBitmask[j++] = true;
			} else if (!peakAreaBitmask[i] && peakAreaBitmask[i + 1])
			{
				int j = i;
				while (j > baselineStartPos - 1
						&& detectionSpectrum[j] > rejoinThreshold)
					peakAreaBitmask[j--] = true;
			}
		}

		LinkedList peakList = new LinkedList();

		Vector peakLocations = new Vector();

		for (int i = baselineStartPos; i < baselineEndPos; i++)
		{
			if (peakAreaBitmask[i])
			{
				AsymmetricPeak asymPeak = new AsymmetricPeak();

				asymPeak.setPeakStart(i);
				asymPeak.setIntStart(i);

				while (i < baselineEndPos && i < nbPoints - 1)
				{
					i++;
					if (!peakAreaBitmask[i])
						break;
				}
				asymPeak.setPeakEnd(i);
				asymPeak.setIntEnd(i);

				// Local maxima above the detection threshold within this
				// interval
				for (int j = ((int) asymPeak.getPeakStart()) + 1; j < ((int) asymPeak
						.getPeakEnd()) - 1; j++)
				{
					if (detectionSpectrum[j] > wThreshold
							&& detectionSpectrum[j - 1] < detectionSpectrum[j]
							&& detectionSpectrum[j + 1] < detectionSpectrum[j])
						peakLocations.add(Integer.valueOf(j));
				}

				double myThreshold = wThreshold;

				// When two consecutive maxima differ by more than a factor of 10, myThreshold may
				// drop to half of the larger one, but never rises above wThreshold.
				for (int j = 1; j < peakLocations.size(); j++)
				{
					if (detectionSpectrum[((Integer) peakLocations
							.get(j - 1)).intValue()]
							/ detectionSpectrum[((Integer) peakLocations
									.get(j)).intValue()] > 10.0)
						if (detectionSpectrum[((Integer) peakLocations
								.get(j - 1)).intValue()]
								/ 2.0
								< myThreshold)
							myThreshold = detectionSpectrum[((Integer) peakLocations
									.get(j - 1)).intValue()]
									/ 2.0;

					if (detectionSpectrum[((Integer) peakLocations
							.get(j)).intValue()]
							/ detectionSpectrum[((Integer) peakLocations
									.get(j - 1)).intValue()] > 10.0)
						if (detectionSpectrum[((Integer) peakLocations
								.get(j)).intValue()]
								/ 2.0
								< myThreshold)
							myThreshold = detectionSpectrum[((Integer) peakLocations
									.get(j)).intValue()]
									/ 2.0;

				}

				// We refine the estimation using the "very local"
				// signal/noise ratio strategy
				for (int j = 0; j < peakLocations.size(); j++)
					if (detectionSpectrum[((Integer) peakLocations.get(j))
							.intValue()] > myThreshold)
						asymPeak.addPeakLocation(((Integer) peakLocations
								.get(j)).intValue());

				// Reset per region so that maxima never carry over to the next peak.
				peakLocations = new Vector();

				asymPeak.setAppliedThreshold(rejoinThreshold);
				// The integral runs from peakStart over peakEnd - peakStart + 1 points with unit
				// step.
				asymPeak.setAbsIntegral(MathUtils.numericalIntegralForward(
						detectionSpectrum, 1.0, (int) asymPeak.getPeakStart(),
						(int) (asymPeak.getPeakEnd() - asymPeak
								.getPeakStart() + 1)));

				peakList.add(asymPeak);
			}
		}

		AsymmetricPeak[] peaks = (AsymmetricPeak[]) peakList
				.toArray(new AsymmetricPeak[peakList.size()]);

		// In case of nucleus 1H, let's look at a simple peak rejoining procedure
		if (data.getNucleus() == Nucleus.NUC_1H && peaks.length > 1)
		{
			peakList.clear();
			// Peaks are sorted by the natural order of AsymmetricPeak before neighbouring peaks
			// are compared.
			Arrays.sort(peaks);
			int j = 1;
			peakList.add(peaks[0]);
			// The join distance is 18 / BF1 / interval, made positive. BF1 = 400 and interval =
			// 0.0025 give 18. A missing $BF1 reads as 400, as in PeakFinders.
			double peakRejoinThreshold = Math.abs(18.0 / data.getParamDouble("$BF1", 400)
					/ data.getInterval());
			while (j < peaks.length)
			{
				AsymmetricPeak lastPeak = (AsymmetricPeak) peakList.getLast();
				AsymmetricPeak currentPeak = peaks[j++];
				// Peaks without any location are left out of the joined result.
				if (currentPeak.getNbOfPeaks() <= 0)
					continue;
				if (lastPeak.getNbOfPeaks() <= 0)
				{
					peakList.removeLast();
					peakList.add(currentPeak);
					continue;
				}
				// The gap runs from the last location of the previous kept peak to the first
				// location of this one.
				double difference = currentPeak.getPeakLocation(0)
						- lastPeak.getPeakLocation(lastPeak.getNbOfPeaks() - 1);
				if (difference < peakRejoinThreshold)
				{
					lastPeak.joinWith(currentPeak);
					continue;
				}
				peakList.add(currentPeak);
			}
			return (AsymmetricPeak[]) peakList
					.toArray(new AsymmetricPeak[peakList.size()]);
		}

		return peaks;
	}

	/**
	 * Builds a peak covering the given range, located at its middle.
	 */
	public static AsymmetricPeak middleFinder(double startPeakArea,
			double endPeakArea, SpectraData dataset)
	{
		AsymmetricPeak peak = new AsymmetricPeak();

		// min and max make the order of the two range bounds irrelevant.
		peak.setPeakStart(Math.min(dataset.unitsToArrayPoint(startPeakArea),
				dataset.unitsToArrayPoint(endPeakArea)));
		peak.setPeakEnd(Math.max(dataset.unitsToArrayPoint(startPeakArea),
				dataset.unitsToArrayPoint(endPeakArea)));
		peak
				.addPeakLocation(dataset.unitsToArrayPoint((startPeakArea + endPeakArea) / 2.0));

		return peak;
	}

	/**
	 * Builds an asymmetric signal covering the given range, with a single peak
	 * at its middle.
	 * 
	 * @param startPeakArea
	 *            double The beginning of the peak range
	 * @param endPeakArea
	 *            double The end of the peak range
	 * @param dataset
	 *            SpectraData The dataset to which the peak belongs
	 * @return NMRSignal1D
	 */
	public static NMRSignal1D middleFinder2(double startPeakArea,
			double endPeakArea, SpectraData dataset)
	{
		double startAP = Math.min(dataset.unitsToArrayPoint(startPeakArea),
				dataset.unitsToArrayPoint(endPeakArea));
		double endAP = Math.max(dataset.unitsToArrayPoint(startPeakArea),
				dataset.unitsToArrayPoint(endPeakArea));
		double obsFreq = dataset.getParamDouble("observefrequency", 0.0);
		String xUnits = dataset.getXUnits();

		NMRSignal1D peak = new NMRSignal1D(startAP, endAP, obsFreq, xUnits);
		peak.addPeak(dataset.unitsToArrayPoint((startPeakArea + endPeakArea)
				/ 2.0), 1.0);
		peak.forceAssymetric();
		return peak;
	}

	/**
	 * Thresholds come from the robust stddev of the whole spectrum of element 0, scaled by the
	 * dataset's peak and baseline multiplicators. Peak bounds and locations are returned in units,
	 * not array points.
	 */
	public static AsymmetricPeak[] simpleThresholdedDetectionBSRRejoin(
			double startPeakArea, double endPeakArea, SpectraData dataset)
	{
		int startArrayPoint = Math.min(dataset.unitsToArrayPoint(startPeakArea),
				dataset.unitsToArrayPoint(endPeakArea));
		int endArrayPoint = Math.max(dataset.unitsToArrayPoint(startPeakArea),
				dataset.unitsToArrayPoint(endPeakArea));
		int lengthArrayPoint = endArrayPoint - startArrayPoint + 1;

		double[] detectionSpectrum = new double[lengthArrayPoint];
		boolean[] peakAreaBitmask = new boolean[lengthArrayPoint];

		dataset.setActiveElement(0);
		int nbPoints = dataset.getNbPoints();

		double stdDev = MathUtils.getRobustMeanAndStddev(dataset
				.getSpectraDataY(), 0, nbPoints)[1];
		double threshold2 = dataset.getNStddevPeakDetection() * stdDev;
		double threshold3 = dataset.getNStddevBaseline() * stdDev;

		for (int i = 0; i < lengthArrayPoint; i++)
		{
			// Index i here is point startArrayPoint + i of the dataset.
			detectionSpectrum[i] = dataset.getY(i + startArrayPoint);
			if (detectionSpectrum[i] > threshold2)
				peakAreaBitmask[i] = true;
		}

		// Because i + 1 is marked before the next step reads it, the extension chains rightward
		// across every consecutive point over threshold3.
		for (int i = 0; i < lengthArrayPoint - 1; i++)
		{
			if (peakAreaBitmask[i] && !peakAreaBitmask[i + 1]
					&& detectionSpectrum[i + 1] > threshold3)
			{

				peakAreaBitmask[i + 1] = true;
			}
		}
		// The same chaining, leftward, from each region start.
		for (int i = lengthArrayPoint - 2; i >= 0; i--)
		{
			if (!peakAreaBitmask[i] && peakAreaBitmask[i + 1]
					&& detectionSpectrum[i] > threshold3)
			{

				peakAreaBitmask[i] = true;
			}
		}
		LinkedList peakList = new LinkedList();

		// A region made only of the last point is not reported, since the loop stops before it.
		for (int i = 0; i < lengthArrayPoint - 1; i++)
		{
			if (peakAreaBitmask[i])
			{
				int start = i;
				AsymmetricPeak asymPeak = new AsymmetricPeak();
				asymPeak.setAppliedThreshold(threshold3);
				asymPeak.setPeakStart(dataset.arrayPointToUnits(startArrayPoint
						+ i));
				while (i < lengthArrayPoint - 1 && peakAreaBitmask[++i])
					;
				int end = i - 1;
				asymPeak
						.setPeakEnd(dataset.arrayPointToUnits(startArrayPoint
								+ i - 1));
				peakList.add(asymPeak);

				for (int j = start; j <= end; j++)
				{
					// j > 0 keeps j - 1 inside the array.
					if (j > 0
							&& detectionSpectrum[j] > threshold2
							&& detectionSpectrum[j - 1] < detectionSpectrum[j]
							&& detectionSpectrum[j + 1] < detectionSpectrum[j])

						asymPeak.addPeakLocation(dataset
								.arrayPointToUnits(startArrayPoint + j));
				}

			}
		}

		AsymmetricPeak[] peaks = (AsymmetricPeak[]) peakList
				.toArray(new AsymmetricPeak[peakList.size()]);

		return peaks;
	}

	/**
	 * Provides a threshold to be applied during the peak-rejoin step
	 * (heuristic)
	 * 
	 * @param nucleus
	 *            {#link Nucleus} The nucleus type
	 * @return Double The regions above this threshold shall be rejoined to the
	 *         former peak windows found by the wavelet algorithm
	 */
	public static double getNMRBaselineRejoinThreshold(Nucleus nucleus)
	{
		// 1H and other nuclei use 1 stddev; 13C uses 3.
		if (nucleus == Nucleus.NUC_1H)
			return 1.0;
		if (nucleus == Nucleus.NUC_13C)
			return 3.0;
		return 1.0;
	}

	/**
	 * Peak detection multiplicator per nucleus: 1H uses 3, 13C uses 5, and other nuclei use 1.
	 */
	public static double getNMRPeakThreshold(Nucleus nucleus)
	{
		if (nucleus == Nucleus.NUC_1H)
			return 3.0;
		if (nucleus == Nucleus.NUC_13C)
			return 5.0;
		return 1.0;
	}

	/**
	 * Similar algorithm, but the threshold is the robust noise stddev times
	 * sqrt(2 ln n), and the points of a peak area must also have a negative
	 * second derivative. The data and the baseline are also written to the
	 * file "pfThr.dat".
	 * 
	 * @param xData
	 *            double[]
	 * @param yData
	 *            double[]
	 * @param regionWavelet
	 *            int
	 * @param locationWavelet
	 *            int
	 * @return AsymmetricPeak[]
	 */
	public static AsymmetricPeak[] simpleThresholdedDetectionSder(
			double[] xData, double[] yData, int regionWavelet,
			int locationWavelet)
	{
		double[] detectionSpectrum = (double[]) yData.clone();

		int nbPoints = yData.length;

		double[] baseline = BaselineCorrection
				.haarWhittakerBaselineCorrection(detectionSpectrum,
						regionWavelet, locationWavelet);

		for (int i = 0; i < nbPoints; i++)
			detectionSpectrum[i] -= baseline[i];

		double[] detectionDerivative = MathUtils.waveletDerivative(
				detectionSpectrum, regionWavelet, 2);

		double[] robustAvgVar = MathUtils.getRobustMeanAndStddev(
				detectionSpectrum, 0, nbPoints);

		// The threshold is the robust stddev times sqrt(2 ln n). For n = 1000 the factor is about
		// 3.72.
		double threshold = robustAvgVar[1] * Math.sqrt(2.0 * Math.log(nbPoints));

		LinkedList peakWindows = new LinkedList();
		for (int i = 0; i < nbPoints; i++)
			if (detectionSpectrum[i] > threshold && detectionDerivative[i] < 0.0)
			{
				Point peakWindow = new Point();
				peakWindow.x = i;

				int k = i;
				// The do-while makes k start at i + 1; the run also ends when the second
				// derivative stops being negative.
				do
				{
					k++;
				} while (k < nbPoints - 1 && detectionSpectrum[k] > threshold
						&& detectionDerivative[k] < 0.0);

				peakWindow.y = (k < nbPoints && detectionSpectrum[k] > threshold && detectionDerivative[k] < 0.0) ? k : k - 1;
				peakWindows.add(peakWindow);

				i = k;
			}

		try
		{
			PrintStream pfOut = new PrintStream("pfThr.dat");
			for (int i = 0; i < nbPoints; i++)
			{
				pfOut.println(xData[i] + "\t" + yData[i] + "\t" + baseline[i]);
			}
			pfOut.close();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}

		LinkedList peakList = new LinkedList();

		for (Iterator peakWindowsIterator = peakWindows.iterator(); peakWindowsIterator
				.hasNext();)
		{

			Point peakWindow = (Point) peakWindowsIterator.next();

			int nucleusLocation = MathUtils.findGlobalMaximumIndex(
					detectionSpectrum, peakWindow.x, peakWindow.y);
			if (nucleusLocation == -1)
				continue;

			AsymmetricPeak peak = new AsymmetricPeak();
			peak.setPeakStart(xData[peakWindow.x]);
			peak.setPeakEnd(xData[peakWindow.y]);
			peak.addPeakLocation(xData[nucleusLocation]);
			peakList.add(peak);

		}

		AsymmetricPeak[] peaks = (AsymmetricPeak[]) peakList
				.toArray(new AsymmetricPeak[peakList.size()]);

		return peaks;
	}

	/**
	 * Peak cores are where the wavelet second derivative of the raw data falls below minus its
	 * noise threshold. The location is the maximum of the raw data within the core.
	 */
	public static AsymmetricPeak[] pfSecondDer(double[] xData, double[] yData,
			int regionWavelet, int locationWavelet)
	{
		double[] detectionSpectrum = (double[]) yData.clone();
		int nbPoints = yData.length;
		double[] secondDerivative = MathUtils.waveletDerivative(
				detectionSpectrum, regionWavelet, 2);

		double[] robustAvgVar = MathUtils.getRobustMeanAndStddev(
				secondDerivative, 0, nbPoints);

		double threshold = robustAvgVar[1] * Math.sqrt(2.0 * Math.log(nbPoints));

		LinkedList peakWindows = new LinkedList();
		for (int i = 0; i < nbPoints; i++)
			if (secondDerivative[i] < -threshold)
			{
				Point peakWindow = new Point();
				peakWindow.x = i;

				int k;
				for (k = i; k < nbPoints - 1; k++)
				{
					if (!(secondDerivative[k] < -threshold))
						break;
				}

				peakWindow.y = (secondDerivative[k] < -threshold) ? k : k - 1;
				peakWindows.add(peakWindow);

				i = k;
			}

		LinkedList peakList = new LinkedList();

		for (Iterator peakWindowsIterator = peakWindows.iterator(); peakWindowsIterator
				.hasNext();)
		{

			Point peakWindow = (Point) peakWindowsIterator.next();

			int nucleusLocation = MathUtils.findGlobalMaximumIndex(
					detectionSpectrum, peakWindow.x, peakWindow.y);
			if (nucleusLocation == -1)
				continue;

			AsymmetricPeak peak = new AsymmetricPeak();
			peak.setPeakStart(xData[peakWindow.x]);
			peak.setPeakEnd(xData[peakWindow.y]);
			peak.addPeakLocation(xData[nucleusLocation]);
			peakList.add(peak);

		}

		AsymmetricPeak[] peaks = (AsymmetricPeak[]) peakList
				.toArray(new AsymmetricPeak[peakList.size()]);

		return peaks;
	}

	public static AsymmetricPeak[] pf(double[] xData, double[] yData,
			int regionWavelet, int locationWavelet)
	{
		double[] detectionSpectrum = (double[]) yData.clone();

		int nbPoints = yData.length;
		double[] baseline = BaselineCorrection
				.haarWhittakerBaselineCorrection(detectionSpectrum,
						regionWavelet, locationWavelet);

		for (int i = 0; i < nbPoints; i++)
			detectionSpectrum[i] -= baseline[i];

		double[] momentEstimators = MathUtils.getAverageAndVariance(
				detectionSpectrum, 0, nbPoints);

		// The threshold is the mean plus one stddev of the corrected spectrum.
		double threshold = momentEstimators[0] + Math.sqrt(momentEstimators[1])
				* 1.0;

		double[] secondDerivative = MathUtils.waveletDerivative(
				detectionSpectrum, regionWavelet, 2);

		LinkedList peakList = new LinkedList();

		AsymmetricPeak peak = null;

		double peakMax = Double.NEGATIVE_INFINITY;

		// regionWavelet points at each end are never examined.
		for (int i = regionWavelet; i < nbPoints - regionWavelet; i++)
		{
			if (secondDerivative[i] < 0.0 && detectionSpectrum[i] > threshold)
			{
				if (peak == null)
				{
					peak = new AsymmetricPeak();
					peak.setPeakStart(xData[i]);
					peak.setAppliedThreshold(threshold);
				} else
					peak.setPeakEnd(xData[i]);

				// A new location is added each time the running maximum rises, so one peak can
				// hold several locations in increasing yData order.
				if (yData[i] > peakMax)
				{
					peakMax = yData[i];
					peak.addPeakLocation(xData[i]);
				}
			} else if (peak != null)
			{
				peakList.add(peak);
				peakMax = Double.NEGATIVE_INFINITY;
				peak = null;
			}
		}
		if (peak != null)
			peakList.add(peak);
		// Returns null when no peak is found, and otherwise the peaks sorted.
		AsymmetricPeak[] peaks = null;
		if (peakList.size() > 0)
		{
			peaks = new AsymmetricPeak[peakList.size()];
			for (int i = 0, size = peakList.size(); i < size; i++)
				peaks[i] = (AsymmetricPeak) peakList.removeFirst();
			Arrays.sort(peaks);
			return peaks;
		}
		return peaks;
	}

	/**
	 * The settings are fixed: 60 minimum wavelet samples and all scales at 1.0.
	 */
	public static AsymmetricPeak[] pfIEEE(double[] xData, double[] yData)
	{
		MHPeakFinderStatistical peakFinder = new MHPeakFinderStatistical();
		peakFinder.setMinimumWaveletSamples(60);
		peakFinder.setScales(1.0, 1.0, 1.0);
		peakFinder.setData(xData, yData);
		return peakFinder.getPeaks();
	}

}
