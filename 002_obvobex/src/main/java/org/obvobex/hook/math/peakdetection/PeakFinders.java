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
import org.obvobex.hook.nemo.nmr.IntegralData;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.NMRSignal1D;

/**
 * Class that contains functionality to detect and characterize peaks in a
 * discrete data series.
 * 
 */
public class PeakFinders {
	/**
	 * Enables debug output
	 */
	private static boolean DEBUG = false;

	/**
	 * Simple peak detection algorithm that searches, within the segments of
	 * the signal above a certain threshold, the ones that look like peaks. For
	 * each segment of at least 5 points the median of the absolute second
	 * differences is used as a threshold and the tallest point above it is
	 * kept.
	 * 
	 * @param signal
	 *            Discrete Signal.
	 * @param negative
	 *            true if peaks are actually valleys.
	 * @param threshold
	 *            Regions above this threshold will be analyzed in order to
	 *            detect peaks.
	 * @return Integer array with the signal indexes, or null if none was
	 *         found.
	 */
	public static int[] simpleFindJChromA(double[] signal, boolean negative,
			double threshold) {
		// Multiplies the data if looks for valleys
		int multiplier = 1;
		if (negative)
			multiplier = -1;

		// Both sides of every comparison are multiplied by the same sign, so with negative set the
		// test reads "signal below threshold". Example: a threshold of 2 and a value of 1 give -1
		// > -2, which is kept.
		double effectiveThreshold = threshold * multiplier;

		LinkedList<Integer> ll = new LinkedList<Integer>();

		boolean flag = false;

		loop1: for (int i = 0; i < signal.length; i++) {
			if ((signal[i] * multiplier) > effectiveThreshold) {
				int startPoint = i;

				// A run starting at the last index cannot be closed by a lower point, so the scan
				// ends here.
				if (i == signal.length - 1)
					break loop1;

				// Advances i to the first point no longer above the threshold; that point becomes
				// endPoint and is included in the segment. A run still above the threshold at the
				// last index sets flag and is not analyzed.
				while (true) {
					i++;
					if ((signal[i] * multiplier) > effectiveThreshold) {
						if (i != signal.length - 1)
							continue;
						else
							flag = true;
					}
					if (flag)
						break;

					int endPoint = i;
					if ((endPoint - startPoint + 1) >= 5) {
						// A segment of n points yields n - 2 centred second differences, one per
						// inner point. Example: startPoint 10 and endPoint 14 give 3 values,
						// centred on 11, 12 and 13.
						double[] secondDiffs = new double[(endPoint
								- startPoint + 1) - 2];
						for (int k = 1; k < secondDiffs.length + 1; k++) {
							secondDiffs[k - 1] = Math
									.abs(signal[startPoint + k]
											- 0.5
											* (signal[startPoint + k + 1] + signal[startPoint + k - 1]));
						}
						// Sorting is needed for the median read next. With an even count, index
						// length/2 picks the upper of the two middle values, e.g. index 2 of 4.
						Arrays.sort(secondDiffs);
						// selects the median of the second differences as the
						// minimum
						double throughThreshold = secondDiffs[secondDiffs.length / 2];
						int mostProminentPeakIndex = -1;
						// Double.MIN_VALUE is the smallest positive double, so only points whose
						// value after the sign flip is positive can be chosen.
						double tallestPeak = Double.MIN_VALUE;
						for (int j = startPoint; j <= endPoint; j++) {
							// The candidate is compared with the median second difference of the
							// segment, not with the threshold that formed it.
							if (((signal[j] * multiplier) > (throughThreshold * 1))
									&& (signal[j] * multiplier) > tallestPeak) {
								tallestPeak = signal[j] * multiplier;
								mostProminentPeakIndex = j;
							}
						}
						if (mostProminentPeakIndex != -1)
							ll.add(new Integer(mostProminentPeakIndex));
					}
					// One segment is handled per pass. The outer loop resumes after endPoint,
					// which is already below the threshold.
					break;
				}
			}
		}
		// Null, not an empty array, is returned when no segment produced a peak.
		int result[] = null;
		if (ll.size() > 0) {
			result = new int[ll.size()];
			int i = 0;
			for (Integer integer : ll)
				result[i++] = integer;
		}

		return result;
	}

	/**
	 * Variant of the simple peak detection algorithm that segments the signal
	 * using the regions in which the provided first order derivative is
	 * negative. For each segment of at least 5 points the tallest point of the
	 * signal above the threshold is kept.
	 * 
	 * @param signal
	 *            raw signal signal
	 * @param deriv
	 *            first order derivative of the signal
	 * @param threshold
	 *            Threshold
	 * @return Integer array, or null if no peak was found.
	 */
	public static int[] simpleFindJChromAVariant(double[] signal,
			double[] deriv, double threshold) {
		// Works on the first order derivative, looking for the regions in
		// which it is negative
		int multiplier = -1;
		LinkedList<Integer> ll = new LinkedList<Integer>();

		boolean flag = false;

		// Segments are runs where deriv is strictly negative. signal is read at the same indexes,
		// so it must be at least as long as deriv.
		loop1: for (int i = 0; i < deriv.length; i++) {
			// If derivative is negative
			if ((deriv[i] * multiplier) > 0) {
				int startPoint = i;

				if (i == deriv.length - 1)
					break loop1;

				while (true) {
					i++;
					if ((deriv[i] * multiplier) > 0) {
						if (i != deriv.length - 1)
							continue;
						else
							flag = true;
					}
					if (flag)
						break;

					int endPoint = i;
					// The segment again includes the first index where deriv is no longer
					// negative.
					if ((endPoint - startPoint + 1) >= 5) {
						double[] secondDiffsSignal = new double[(endPoint
								- startPoint + 1) - 2];
						double[] secondDiffsDeriv = new double[(endPoint
								- startPoint + 1) - 2];

						double derivStdDev;
						double derivMean;
						double signalStdDev;
						double signalMean;

						double sumSquaredControl = 0.0;
						double sumControl = 0.0;
						double sumSquaredSignal = 0.0;
						double sumSignal = 0.0;

						for (int i2 = 0; i2 < (endPoint - startPoint + 1); i2++) {
							sumSquaredControl += deriv[startPoint + i2]
									* deriv[startPoint + i2];
							sumControl += deriv[startPoint + i2];
							sumSquaredSignal += signal[startPoint + i2]
									* signal[startPoint + i2];
							sumSignal += signal[startPoint + i2];
						}
						derivMean = sumControl / (endPoint - startPoint + 1);
						derivStdDev = Math
								.sqrt((sumSquaredControl / (endPoint
										- startPoint + 1))
										- derivMean * derivMean);

						signalMean = sumSignal / (endPoint - startPoint + 1);
						signalStdDev = Math
								.sqrt((sumSquaredSignal / (endPoint
										- startPoint + 1))
										- signalMean * signalMean);

						for (int k = 1; k < (endPoint - startPoint + 1) - 1; k++) {
							secondDiffsSignal[k - 1] = Math
									.abs(signal[startPoint + k]
											- 0.5
											* (signal[startPoint + k + 1] + signal[startPoint
													+ k - 1]));

							secondDiffsDeriv[k - 1] = Math
									.abs(deriv[startPoint + k]
											- 0.5
											* (deriv[startPoint + k + 1] + deriv[startPoint
													+ k - 1]));
						}

						Arrays.sort(secondDiffsDeriv);
						Arrays.sort(secondDiffsSignal);

						double tallestPeak = Double.MIN_VALUE;
						int mostProminentPeakIndex = -1;
						for (int j = startPoint; j <= endPoint; j++) {
							// The pick depends only on signal and threshold. Because tallestPeak
							// starts at Double.MIN_VALUE, the point must also be positive.
							if ((signal[j] > tallestPeak) && (signal[j] > threshold)) {
								tallestPeak = signal[j];
								mostProminentPeakIndex = j;
							}
						}
						if (mostProminentPeakIndex != -1)
							ll.add(new Integer(mostProminentPeakIndex));
					}
					break;
				}
			}
		}
		int result[] = null;
		if (ll.size() > 0) {
			result = new int[ll.size()];
			int i = 0;
			for (Integer integer : ll)
				result[i++] = integer;
		}

		return result;
	}

	/**
	 * Marks as a peak every point towards which the signal strictly increases
	 * from both sides within a window of 2*frameSizeOneWay+1 points.
	 * 
	 * @param signal
	 *            Signal
	 * @param frameSizeOneWay
	 *            the window size is 2*frameSizeOneWay+1
	 * @return Array with the peak indexes, or null if none was found
	 */
	public static int[] sillyFind(double[] signal, int frameSizeOneWay) {
		int result[] = null;

		LinkedList<Integer> detectedPeaks = new LinkedList<Integer>();

		// The first and last frameSizeOneWay points are never tested because the window would
		// leave the array. With frameSizeOneWay 0 the inner loop does not run and every point is
		// reported.
		for (int i = frameSizeOneWay; i < signal.length - frameSizeOneWay; i++) {
			boolean isPeak = true;
			for (int j = 1; j <= frameSizeOneWay && isPeak; j++) {
				// Both sides must rise strictly towards i, so a flat top fails. Example with
				// frameSizeOneWay 2: 1, 2, 3, 2, 1 reports index 2, while 1, 3, 3, 2, 1 reports
				// nothing.
				if (signal[i + j] < signal[i + j - 1]
						&& signal[i - j] < signal[i - j + 1])
					isPeak = true;
				else
					isPeak = false;
			}

			if (isPeak)
				detectedPeaks.add(new Integer(i));
		}

		if (!detectedPeaks.isEmpty()) {
			result = new int[detectedPeaks.size()];

			int i = 0;
			for (Integer integer : detectedPeaks)
				result[i++] = integer;
		}
		return result;
	}

	/**
	 * Implementation of the Dietrich peak finding algorithm.
	 * 
	 * @param signal
	 *            Input signal
	 * @return pairs of start and end indexes of the detected peaks, or null if
	 *         none was found
	 */
	public static int[] dietrichFind(double[] signal) {
		// First obtain a bitmask in which the peaks are marked as a series of
		// zeros.
		int result[] = null;
		// dietrichBitmask squares its argument in place, so after this call the caller's signal
		// holds squared values.
		int[] bitmask = dietrichBitmask(signal);

		// With the bitmask in place, now we have to take the actual peaks out
		// of the data.
		LinkedList<Point> ll = new LinkedList<Point>();

		// Obtain the set of limits for the peaks.
		for (int i = 0; i < bitmask.length; i++) {
			if (bitmask[i] == 0) {
				// The peak has initiated and
				// we are now waiting until the
				// peak ends in order to store it.
				Point p = new Point();
				p.x = i;
				// let's see where it ends
				while (i < bitmask.length - 1) {
					i++;
					if (bitmask[i] != 0)
						break;
				}
				p.y = (bitmask[i] == 0) ? i : i - 1;
				ll.add(p);
			}
		}

		// And finally pack the integer array that will be returned.
		if (ll.size() > 0) {
			// Two ints per run, start then end: three runs give an array of six.
			result = new int[ll.size() << 1];
			int i = 0;
			for (Point point : ll) {
				result[i++] = point.x;
				result[i++] = point.y;
			}
		}

		return result;
	}

	/**
	 * Part of the implementation of the Dietrich peak finding algorithm,
	 * returns a mask in which the peaks of the provided signal are marked with
	 * zeros. The provided signal is squared in place.
	 * 
	 * @param signal
	 *            Input signal to be tried to be analyzed for peaks.
	 * @return A bit mask with the peaks in place.
	 */
	public static int[] dietrichBitmask(double[] signal) {
		// At first, all the peaks are taken above zero by squaring all
		// members.
		double squaredSignal[] = signal;
		// squaredSignal is the same array as signal, so this loop overwrites the caller's data
		// with its squares.
		for (int i = 0; i < squaredSignal.length; i++)
			squaredSignal[i] *= squaredSignal[i];

		// create a mask for the peaks and valleys
		int[] signals = new int[signal.length];

		// We start with all the data under the mask.
		for (int i = 0; i < signals.length; i++)
			signals[i] = 1;

		// With the above, all data is regarded a signal and via a binary mask
		// we proceed to walk throughout the signal removing peaks. We stop when
		// no more peaks are to be removed.
		boolean workCompleted = false;

		// Each pass masks out every remaining point above mean + 3 stddev of the points still in
		// the mask, and the loop stops after a pass that removes nothing. At least one point
		// leaves on every other pass, so there are at most signal.length + 1 passes.
		while (!workCompleted) {
			workCompleted = true;
			// Calculates the mean (beta) and the standard deviation (gamma) of
			// the points still under the mask.
			double beta = 0, gamma = 0;
			int n = 0;
			for (int i = 0; i < squaredSignal.length; i++) {
				beta += signals[i] * squaredSignal[i];
				gamma += signals[i] * squaredSignal[i] * squaredSignal[i];
				n += signals[i];
			}
			beta /= n;
			gamma /= n;
			// The variance is taken over n, not n - 1.
			gamma = Math.sqrt(gamma - beta * beta);

			// First comparison block
			double delta = beta + 3 * gamma;
			workCompleted = true;
			int[] newSignals = signals.clone();
			for (int i = 0; i < squaredSignal.length; i++) {
				// Points already removed contribute 0, and delta is never negative for squared
				// data, so they cannot be counted as removed again. This is what lets the loop
				// end.
				if (squaredSignal[i] * signals[i] > delta) {
					newSignals[i] = 0;
					workCompleted = false;
				}
			}
			if (workCompleted)
				newSignals = signals;

			// And transition to the second
			// comparison block
			signals = newSignals;
		}

		// The mask should have been calculated at this point. As a
		// postprocessing, single point gaps inside a peak are filled and
		// peaks consisting of one data point are taken away. For that reason,
		// we start checking at the second point and finish at the second to
		// last one.
		for (int i = 1; i < signals.length - 1; i++) {
			// The mask is updated in place from left to right, so a change at i is seen by the
			// test at i + 1. Example: 0,1,0,1,0 becomes all zeros. The first and last entries are
			// never changed.
			if (signals[i] == 1 && signals[i - 1] == 0 && signals[i + 1] == 0)
				signals[i] = 0;
			else if (signals[i] == 0 && signals[i - 1] == 1
					&& signals[i + 1] == 1)
				signals[i] = 1;
		}
		return signals;
	}

	/**
	 * 
	 * Creates a wavelet with the provided scale and proceeds to differentiate
	 * the signal and apply a Dietrich peak detector.
	 * 
	 * @param signal
	 * @param waveletScale
	 * @return
	 */
	public static int[] waveletDietrichFind(double signal[], int waveletScale) {
		double derivative[] = MathUtils.waveletDerivative(signal, waveletScale);

		return PeakFinders.dietrichFind(derivative);
	}

	/**
	 * Uses a Savitzky-Golay filter to differentiate and apply a Dietrich peak
	 * detector lately.
	 * 
	 * @param signal
	 * @param polynomialDegree
	 * @param windowSize
	 * @return
	 */
	public static int[] savitzkyGolayDietrichFind(double[] signal,
			int polynomialDegree, int windowSize) {
		SavitzkyGolayFilter sgf = new SavitzkyGolayFilter();
		sgf.setPolynomialDegree(polynomialDegree);
		sgf.setWindowSize(windowSize);
		// Row 1 is read at windowSize plus or minus up to windowSize, so it must hold at least
		// 2*windowSize + 1 coefficients with the centre at index windowSize.
		double[][] savitskyGolayFilter = sgf.getCoefficients();
		// Build a filter in the format needed for the Convolution class.
		double[] filter = new double[signal.length];
		for (int i = 0; i < filter.length; i++)
			filter[i] = 0;
		// The coefficients for positive offsets go at the beginning and the
		// ones for negative offsets wrap around to the end.
		filter[0] = savitskyGolayFilter[1][windowSize];
		// The filter is laid out circularly: offset 0 at index 0, positive offsets after it and
		// negative offsets counted back from the end. Example with windowSize 2 and 10 points:
		// filter[1] and filter[2] take coefficients 3 and 4, filter[9] and filter[8] take 1 and 0.
		// The signal must be longer than 2*windowSize or the two sides overwrite each other.
		for (int i = 1; i <= windowSize; i++) {
			filter[i] = savitskyGolayFilter[1][windowSize + i];
			filter[filter.length - i] = savitskyGolayFilter[1][windowSize - i];
		}

		double derivative[] = Convolution.convoluteNonPeriodic(signal, filter);

		return PeakFinders.dietrichFind(derivative);
	}

	/**
	 * Removes the background of the given signal using a histogram of its
	 * values. The values below the threshold found from the accumulated
	 * probability of the highest bins are set to zero, the rest are shifted by
	 * the minimum of the signal.
	 * 
	 * @param signal
	 *            Input signal.
	 * @param percentageBackground
	 *            Probability mark to detect the background.
	 * @return The new Y signal for the provided signal.
	 */
	public static double[] histogramBasedPeakFinder(double signal[],
			double percentageBackground) {
		// Obtain the minimum and maximum for the given signal.
		double minMax[] = MathUtils.getMinMax(signal);

		// Number of bars in the histogram.
		// We follow the sqrt(number_points) decimation rule.
		int numberOfPoints = signal.length;
		// The bin count is the integer part of sqrt(n); 100 points give 10 bins.
		int numberOfBins = (int) Math.sqrt(numberOfPoints);
		double[] rawHistogram = new double[numberOfBins];
		for (int i = 0; i < rawHistogram.length; i++)
			rawHistogram[i] = 0;
		// Populates the raw histogram.
		for (int i = 0; i < signal.length; i++) {
			// Values are scaled to 0..1 and rounded to the nearest of bins 0..numberOfBins-1, so
			// the end bins cover half a step each. If all values are equal the division yields
			// NaN, which Math.round maps to bin 0.
			double position = (signal[i] - minMax[0]) / (minMax[1] - minMax[0]);
			int intPosition = (int) Math.round(position
					* (rawHistogram.length - 1));
			rawHistogram[intPosition]++;
		}
		// Divides the histogram by the number of points thus generating a
		// probability vector.
		for (int i = 0; i < rawHistogram.length; i++)
			rawHistogram[i] /= numberOfPoints;
		// The probability of the bins is accumulated from the highest one
		// until the provided probability mark is reached.
		double mass = 0;
		int currentBin = rawHistogram.length - 1;
		// Bins are added from the highest value down until the mass reaches percentageBackground.
		// Afterwards currentBin sits one below the last bin added.
		while ((mass < percentageBackground) && (currentBin >= 0))
			mass += rawHistogram[currentBin--];
		// Calculates the mass accumulated before the last bin and if DEBUG is
		// enabled, it displays it.
		double accumulator = mass - rawHistogram[currentBin + 1];
		if (DEBUG)
			System.out.println("accumulator=[" + accumulator + "]");
		// If DEBUG is enabled, this code displays the significant bins and their
		// probability and the absolute values linked to the bins.
		currentBin = currentBin + 2;
		for (int i = currentBin; i < rawHistogram.length; i++) {
			if (rawHistogram[i] > 0.0000000001) {
				double baseValue = (i * (minMax[1] - minMax[0])
						/ rawHistogram.length + minMax[0]);
				if (DEBUG)
					System.out.println("" + i + " probability: "
							+ rawHistogram[i] + " base value: " + baseValue);
			}
		}
		// Retrieves the absolute value corresponding to the current bin as the
		// threshold for cutting the peak
		double threshold = ((currentBin - 1) * (minMax[1] - minMax[0])
				/ rawHistogram.length + minMax[0]);
		// The threshold uses currentBin - 1, the last bin added, times range/numberOfBins.
		// Example: minimum 0, maximum 100, 10 bins and last bin 7 give 70.
		if (DEBUG)
			System.out.println("threshold=[" + threshold + "]");
		int zeroed = 0;
		// Generates a newSignal instance in which the values below the
		// threshold are zeroed.
		double newSignal[] = signal.clone();
		for (int i = 0; i < numberOfPoints; i++) {
			// Values under the threshold become 0 and the rest are shifted down by the minimum.
			// The result is a clone, so signal keeps its values.
			if (newSignal[i] < threshold) {
				newSignal[i] = 0;
				zeroed++;
			} else {
				newSignal[i] -= minMax[0];
			}
		}
		if (DEBUG)
			System.out.println("zeroed=[" + zeroed + "]");
		return newSignal;
	}

	/**
	 * Not implemented, always returns null.
	 * 
	 * @param signal
	 * @param resolutionInTwoPowers
	 * @param threshold
	 * @param negative
	 * @return
	 */
	public static int[] findMaxima(double[] signal,
			int resolutionInTwoPowers, double threshold, boolean negative) {
		return null;
	}

	/**
	 * Simple thresholded peak detector. A haar-whittaker baseline correction
	 * is performed and the fragments above a robust threshold are kept when
	 * their average height relative to the threshold is above pfBottom.
	 * 
	 * @param x
	 *            Points in the x axis
	 * @param y
	 *            Points in the y axis
	 * @param baselineCorrectionScale
	 *            Scale from which haar-whittaker correction will be performed
	 * @param correctionLambda
	 *            Lambda parameter for the whittaker smoothing
	 * @param pfTop
	 *            Number of stddev above which peaks will be sought
	 * @param pfBottom
	 *            minimum average of the fragment relative to the threshold.
	 * @return
	 */
	public static NMRSignal1D[] simpleThresholdedDetection(double[] x,
			double[] y, int baselineCorrectionScale, int correctionLambda,
			int pfTop, double pfBottom) {
		// First do a haar-whittaker baseline correction
		// Get the deviation of the data
		double[] correctedSignal = y.clone();
		int signalLength = y.length;
		double[] baseline = BaselineCorrection
				.haarWhittakerBaselineCorrection(correctedSignal,
						baselineCorrectionScale, correctionLambda);
		for (int i = 0; i < signalLength; i++)
			correctedSignal[i] -= baseline[i];

		// With the baseline corrected, we search for the peak in the soft
		// thresholded signal
		double mean_std[] = MathUtils.getRobustMeanAndStddev(correctedSignal,
				0, signalLength);
		// The threshold is pfTop robust standard deviations above zero; the robust mean is not
		// added.
		double treshold = mean_std[1] * pfTop;
		// Array to keep the indexes that contain peak fragments
		LinkedList<Point> peakFragments = new LinkedList<Point>();
		for (int i = 0; i < signalLength; i++) {
			if (correctedSignal[i] > treshold) {
				Point p = new Point();
				p.x = i;
				// let's see where it ends
				while (i < signalLength - 1) {
					i++;
					if (!(correctedSignal[i] > treshold))
						break;
				}
				// p.y is the last index above the threshold.
				p.y = (correctedSignal[i] > treshold) ? i : i - 1;
				peakFragments.add(p);
			}
		}

		// debugging code to view fragments
		try {
			// Writes pfThr.dat in the working directory on every call, replacing any earlier file.
			// x must be at least as long as y. A failure to open the file is only printed.
			PrintStream ps = new PrintStream("pfThr.dat");
			for (int i = 0; i < signalLength; i++) {
				ps.println("" + x[i] + "\t" + y[i] + "\t" + baseline[i]);
			}
			ps.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Search for relative maxima inside the peak fragments
		LinkedList<NMRSignal1D> peakList = new LinkedList<NMRSignal1D>();
		for (Point fragment : peakFragments) {
			// Only whether a maximum exists is used; its index is not stored.
			int maxIndex = MathUtils.findGlobalMaximumIndex(correctedSignal,
					fragment.x, fragment.y);
			if (maxIndex != -1) {
				NMRSignal1D peak1d = new NMRSignal1D(x[fragment.x],
						x[fragment.y]);
				// Calculates the detection threshold for the piece and averages
				// through it
				double sum = 0;
				// The average uses the raw y values. Example: y of 6, 9, 6 with a threshold of 3
				// averages 2.33, kept when pfBottom is below that.
				for (int i = fragment.x; i <= fragment.y; i++)
					sum += y[i] / treshold;
				sum /= (fragment.y - fragment.x + 1);
				// If the threshold was above the provided limit, we work on it.
				if (sum > pfBottom) {
					peakList.add(peak1d);
				}
			}
		}

		// Saves as array
		NMRSignal1D[] result = peakList.toArray(new NMRSignal1D[peakList
				.size()]);
		return result;
	}

	/**
	 * Simple thresholded peak detector that uses a robust approach on the
	 * noise estimation and rejoins the neighbouring points above a rejoin
	 * limit to the detected peak fragments, building an assembly of 1D peaks.
	 * 
	 * @param x
	 *            Points in the x axis
	 * @param y
	 *            Points in the y axis
	 * @param baselineCorrectionScale
	 *            Scale from which haar-whittaker correction will be performed
	 * @param correctionLambda
	 *            Lambda parameter for the whittaker smoothing
	 * @param pfTop
	 *            Number of stddev above which peaks will be sought
	 * @param rejoinLimit
	 *            Number of stddev above which neighbouring points will be
	 *            rejoined to the fragments.
	 * @return
	 */
	public static NMRSignal1D[] simpleThresholdedDetectionBSRRejoin(double[] x,
			double[] y, int baselineCorrectionScale, int correctionLambda,
			double pfTop, double rejoinLimit) {
		// First do a haar-whittaker baseline correction
		// Get the deviation of the data
		double[] correctedSignal = y.clone();
		int signalLength = y.length;
		double[] baseline = BaselineCorrection
				.haarWhittakerBaselineCorrection(correctedSignal,
						baselineCorrectionScale, correctionLambda);
		for (int i = 0; i < signalLength; i++)
			correctedSignal[i] -= baseline[i];

		// With the baseline corrected, we search for the peak in the soft
		// thresholded signal
		double mean_std[] = MathUtils.getRobustMeanAndStddev(correctedSignal,
				0, signalLength);
		double sigma = (mean_std[1]);
		double treshold = sigma * pfTop;
		// Array to keep the indexes that contain peak fragments and have not
		// been rejoined
		LinkedList<Point> peakFragments = new LinkedList<Point>();
		for (int i = 0; i < signalLength; i++) {
			if (correctedSignal[i] > treshold) {
				Point p = new Point();
				p.x = i;
				// let's see where it ends
				while (i < signalLength - 1) {
					i++;
					if (!(correctedSignal[i] > treshold))
						break;
				}
				p.y = (correctedSignal[i] > treshold) ? i : i - 1;
				peakFragments.add(p);
			}
		}

		// Rejoin mini fragments
		Iterator<Point> allFragmentsIterator = peakFragments.iterator();
		// Boolean array to determine which of the data points are part of a
		// peak.
		boolean[] contiguousFragment = new boolean[signalLength];
		Arrays.fill(contiguousFragment, false);

		// A rejoin threshold is defined
		double rejoinThreshold = sigma * rejoinLimit;

		while (allFragmentsIterator.hasNext()) {
			Point fragment = allFragmentsIterator.next();
			// The fragment is marked in the contiguousFragment array and
			// extended to both sides while the points stay above the rejoin
			// threshold.
			Arrays.fill(contiguousFragment, fragment.x, fragment.y + 1, true);
			// Extension stops at points already marked, so overlapping fragments are walked only
			// once. The leftward walk never marks index 0, because it needs leftward > 0.
			for (int leftward = fragment.x - 1; leftward > 0
					&& correctedSignal[leftward] > rejoinThreshold
					&& contiguousFragment[leftward] == false; contiguousFragment[leftward--] = true)
				;

			for (int rightward = fragment.y + 1; rightward < signalLength
					&& correctedSignal[rightward] > rejoinThreshold
					&& contiguousFragment[rightward] == false; contiguousFragment[rightward++] = true)
				;
		}

		// Add contiguous peak regions
		// Search for relative maxima inside the peak fragments
		LinkedList<NMRSignal1D> peakList = new LinkedList<NMRSignal1D>();
		// Search for the used blocks
		for (int fragmentStart = 0; fragmentStart < signalLength; fragmentStart++) {
			if (contiguousFragment[fragmentStart]) {
				Point fragment = new Point();
				fragment.x = fragmentStart;
				// let's see where it ends
				while (fragmentStart < signalLength - 1) {
					fragmentStart++;
					if (!contiguousFragment[fragmentStart])
						break;
				}
				// Unlike the fragments above, fragment.y here is the first unmarked index, or the
				// last index when the block reaches the end, so x[fragment.y] lies one past the
				// block.
				fragment.y = fragmentStart;

				// We discover the intermediate peaks inside this single peak.
				NMRSignal1D peak1d = new NMRSignal1D(x[fragment.x],
						x[fragment.y]);
				// Only strict local maxima above treshold between fragment.x + 1 and fragment.y -
				// 2 become peaks. A block with none is still added.
				for (int i = fragment.x + 1; i < fragment.y - 1; i++)
					if ((correctedSignal[i] > treshold)
							&& (correctedSignal[i - 1] < correctedSignal[i])
							&& (correctedSignal[i + 1] < correctedSignal[i])) {
						peak1d.addPeak(x[i], correctedSignal[i]);
					}
				peakList.add(peak1d);
			}
		}
		// Saves as array
		NMRSignal1D[] result = peakList.toArray(new NMRSignal1D[peakList
				.size()]);
		return result;
	}

	/**
	 * Detects the peaks of an already baseline corrected signal by calling
	 * the worker function.
	 * 
	 * @param rawData
	 *            Spectra in which the peak detection must be performed
	 * @param correctData
	 *            Spectra already baseline corrected
	 * @param startPoint
	 *            Point from wich peak detection will be performed
	 * @param stopPoint
	 *            Point in which peak detection will stop
	 * @param t1
	 *            Number of stddev used for the peak threshold.
	 * @param t2
	 *            Number of stddev used for the baseline rejoin threshold.
	 * @return
	 */
	public static NMRSignal1D[] simpleThresholdedDetectionBSRRejoin(
			SpectraData rawData, double[] correctData, int startPoint,
			int stopPoint, double t1, double t2) {
		// calls the worker functionality
		return simpleThresholdedDetectionBSRRejoinWorker(rawData, correctData,
				startPoint, stopPoint, t1, t2);
	}

	/**
	 * Determines peaks as of standard deviations of the signal. Uses a
	 * baselineCorrectionScale and correctionLambda in order to perform a
	 * haar-whittaker based baseline correction.
	 * 
	 * @param rawData
	 * @param correctData
	 * @param startPoint
	 * @param stopPoint
	 * @param baselineCorrectionScale
	 * @param correctionLambda
	 * @param t1
	 * @param t2
	 * @return
	 */
	public static NMRSignal1D[] simpleThresholdedDetectionBSRRejoin(
			SpectraData rawData, double[] correctData, int startPoint,
			int stopPoint, int baselineCorrectionScale, int correctionLambda,
			double t1, double t2) {
		// First do a haar-whittaker baseline correction
		// Get the deviation of the data
		double[] correctedSignal = correctData.clone();
		int signalLength = correctData.length;
		double[] baseline = BaselineCorrection
				.haarWhittakerBaselineCorrection(correctedSignal,
						baselineCorrectionScale, correctionLambda);
		for (int i = 0; i < signalLength; i++)
			correctedSignal[i] -= baseline[i];

		// Calls the worker function
		return simpleThresholdedDetectionBSRRejoinWorker(rawData,
				correctedSignal, startPoint, stopPoint, t1, t2);
	}

	/**
	 * Worker function. Requires a baseline corrected signal to detect peaks
	 * and the spectra in order to convert the limits and read the peaks once
	 * they have been found. For protons, close signals are joined and the
	 * ones with a small integral are removed.
	 * 
	 * 
	 * @param rawData
	 *            Spectra in which the peak detection must be performed.
	 * @param correctedSignal
	 *            Spectra already baseline corrected
	 * @param startPoint
	 *            Point from wich peak detection will be performed
	 * @param stopPoint
	 *            Point in which peak detection will stop
	 * @param t1
	 *            Number of stddev used for the peak threshold.
	 * @param t2
	 *            Number of stddev used for the baseline rejoin threshold.
	 * @return
	 */
	public static NMRSignal1D[] simpleThresholdedDetectionBSRRejoinWorker(
			SpectraData rawData, double[] correctedSignal, int startPoint,
			int stopPoint, double t1, double t2) {
		int signalLength = correctedSignal.length;

		// Obtains mean and stddeviation by the robust method.
		double[] stats = MathUtils.getRobustMeanAndStddev(correctedSignal, 0,
				signalLength);
		// sigma comes from the whole array even when startPoint..stopPoint covers only part of it.
		double sigma = stats[1];

		double peakThreshold = sigma * t1;

		// A boolean value describing whether the point has been assigned as a
		// peak or not is kept for each point.
		boolean[] contiguousFragment = new boolean[signalLength];
		Arrays.fill(contiguousFragment, false);

		// The points above a fraction of the peak threshold are marked.
		double minPeak = peakThreshold * 0.3;
		// Points above minPeak, 0.3 of the peak threshold, seed the fragments. Example: sigma 2
		// and t1 5 give a peak threshold of 10 and a minPeak of 3. Only indexes in [startPoint,
		// stopPoint) are marked.
		for (int i = startPoint; i < stopPoint; i++)
			if (correctedSignal[i] > minPeak)
				contiguousFragment[i] = true;

		// Threshold above which the neighbouring points are rejoined
		double rejoinThreshold = sigma * t2;

		if (DEBUG)
			System.out.println(rejoinThreshold + " " + minPeak);

		// Every point above minPeak is already marked, so this extension only adds points when
		// rejoinThreshold is below minPeak, that is when t2 < 0.3 * t1. The forward walk also sees
		// the points a right extension has just marked.
		for (int i = startPoint + 1; i < stopPoint - 1; i++) {
			// Recognize peak ends and extend them to the right
			if (contiguousFragment[i] && (!contiguousFragment[i + 1])) {
				int limit = i + 1;
				while (limit < stopPoint
						&& correctedSignal[limit] > rejoinThreshold) {
					contiguousFragment[limit++] = true;
				}
			} else if ((!contiguousFragment[i]) && contiguousFragment[i + 1]) {
				// Recognize peak starts and extend them to the left
				int limit = i;
				// The left walk may reach startPoint itself but never goes below it.
				while (limit > startPoint - 1
						&& correctedSignal[limit] > rejoinThreshold) {
					contiguousFragment[limit--] = true;
				}
			}
		}

		// Looks for relative maxima inside the contiguous peak fragments
		LinkedList<NMRSignal1D> peakList = new LinkedList<NMRSignal1D>();
		Vector<Integer> points = new Vector<Integer>();

		for (int z = startPoint; z < stopPoint; z++) {
			if (contiguousFragment[z]) {
				Point p = new Point();
				p.x = z;
				// let's see where it ends
				while (z < stopPoint - 1) {
					z++;
					if (contiguousFragment[z] == false)
						break;
				}
				p.y = z;
				NMRSignal1D peak1d = new NMRSignal1D(rawData
						.arrayPointToUnits(p.x), rawData.arrayPointToUnits(p.y));
				peak1d.setObserve(rawData.getParamDouble("$BF1", 0));
				peak1d.setUnits(rawData.getXUnits());
				peak1d.setNucleus(rawData.getNucleus());
				// Maxima are sought between p.x + 1 and p.y - 2 and must be strict and above
				// minPeak. The peaks added below take their x and y from rawData, not from the
				// corrected signal.
				for (int i = p.x + 1; i < p.y - 1; i++)
					if ((correctedSignal[i] > minPeak)
							&& (correctedSignal[i - 1] < correctedSignal[i])
							&& (correctedSignal[i + 1] < correctedSignal[i])) {
						points.add(i);
					}

				// The threshold is lowered to half of a maximum that is ten
				// times bigger than its neighbour maximum.
				double baselineThreshold = minPeak;
				for (int i = 1; i < points.size(); i++) {
					if (correctedSignal[points.get(i - 1)]
							/ correctedSignal[points.get(i)] > 10) {
						if (correctedSignal[points.get(i - 1)] / 2 < baselineThreshold)
							baselineThreshold = correctedSignal[points
									.get(i - 1)] / 2;
					} else if (correctedSignal[points.get(i)]
							/ correctedSignal[points.get(i - 1)] > 10) {
						if (correctedSignal[points.get(i)] / 2 < baselineThreshold)
							baselineThreshold = correctedSignal[points
									.get(i)] / 2;
					}
				}

				for (int i = 0; i < points.size(); i++) {
					if (correctedSignal[points.get(i)] > baselineThreshold) {
						peak1d.addPeak(rawData.getX(points.get(i)),
								rawData.getY(points.get(i)));
					}
				}
				// points is reset so each block only sees its own maxima.
				points = new Vector<Integer>();
				double Area = MathUtils.numericalIntegralForward(
						correctedSignal, 1, p.x, p.y - p.x + 1);
				peak1d.setIntegralData(new IntegralData(peak1d.getStartX(),
						peak1d.getEndX(), Area));
				peakList.add(peak1d);
			}
		}

		NMRSignal1D[] result = peakList.toArray(new NMRSignal1D[peakList
				.size()]);
		// Cluster peaks only for proton.
		if (rawData.getNucleus() == Nucleus.NUC_1H && result.length > 1) {
			// Proton signals are sorted, merged when close and then filtered by integral. Other
			// nuclei, and single results, are returned unsorted as built.
			peakList.clear();
			// First we sort the signals
			Arrays.sort(result);
			int iter = 1;
			// First peak is added to the filtered list, and the peak
			// concatenation begins.
			peakList.add(result[0]);
			// Signals closer than 3 divided by $BF1 are merged. With the default of 400 that is
			// 0.0075 in the X units.
			double joinThreshold = Math.abs(3.0
					/ rawData.getParamDouble("$BF1", 400));
			double maxIntegral = result[0].getIntegralData().getValue();
			while (iter < result.length) {
				// Merging always goes into the last signal kept, so a chain of close signals
				// collapses into one.
				NMRSignal1D currentSignal = peakList.getLast();
				NMRSignal1D nextSignal = result[iter++];
				// Signals without peaks are dropped from the output, while the first sorted signal
				// is kept whatever its peak count.
				if (nextSignal.getNbPeaks() > 0) { // Valid peak
					double minLimit = Math.abs(currentSignal.getStartX()
							- nextSignal.getEndX());
					double minIntegral = nextSignal.getIntegralData()
							.getValue();
					if (minLimit < joinThreshold) {
						currentSignal.joinWith(nextSignal);
						minIntegral = currentSignal.getIntegralData()
								.getValue();
					} else {
						peakList.add(nextSignal);
					}
					if (minIntegral > maxIntegral)
						maxIntegral = minIntegral;
				}
			}
			double minIntegral = maxIntegral * 0.005;
			// Signals below 0.5% of the largest integral seen are removed, e.g. under 1.0 when the
			// largest is 200. Walking backwards keeps the remaining indexes valid after each
			// remove.
			for (int k = peakList.size() - 1; k >= 0; k--) {
				if (peakList.get(k).getIntegralData().getValue() < minIntegral) {
					peakList.remove(k);
				}
			}
			return peakList.toArray(new NMRSignal1D[peakList.size()]);
		}
		return result;
	}

	public static NMRSignal1D middleFinder(double lim1, double lim2,
			SpectraData spectraData) {
		NMRSignal1D result = new NMRSignal1D(Math.min(lim1, lim2), Math.max(
				lim1, lim2));
		// A single peak at the midpoint of the limits, with the spectrum's Y at the array point
		// for that position. Example: limits 1.0 and 3.0 put it at 2.0.
		result.addPeak((lim1 + lim2) / 2,
				spectraData.getY(spectraData.unitsToArrayPoint((lim1 + lim2)
						 / 2)));
		result.setNucleus(spectraData.getNucleus());
		return (result);
	}
    
    public static NMRSignal1D middleFinder2(double lim1, double lim2, SpectraData spectraData) {
        NMRSignal1D signal = new NMRSignal1D(Math.min(lim1, lim2), Math.max(lim1, lim2),
                spectraData.getParamDouble("observefrequency", 0.0), spectraData.getXUnits());
        signal.setNucleus(spectraData.getNucleus());
        // The midpoint peak gets a fixed height of 1, not a value read from the spectrum.
        signal.addPeak((lim1 + lim2) / 2, 1);
        signal.forceAssymetric();
        return (signal);
    }
    
	/**
	 * Basic peak detection algorithm based on a peak threshold detection. Peaks
	 * regions are detected as signal regions above a certain spectra specific
	 * threshold. The threshold function is the product of a global multiplier
	 * and the detected standard deviation.
	 * 
	 * 
	 * @param from
	 *            First limit of the region to analyze
	 * @param to
	 *            Last limit of the region to analyze
	 * @param spectraData
	 *            Spectra in which the peak detection must be performed
	 * @return
	 */
	public static NMRSignal1D[] simpleThresholdedDetectionBSRRejoin(double from,
			double to, SpectraData spectraData) {
		NMRSignal1D[] result = null;
		// First define the zone
		int arrayStartPoint = Math.min(spectraData.unitsToArrayPoint(from),
				spectraData.unitsToArrayPoint(to));
		int arrayStopPoint = Math.max(spectraData.unitsToArrayPoint(from),
				spectraData.unitsToArrayPoint(to));

		double[] correctedSignal = new double[arrayStopPoint - arrayStartPoint
				+ 1];

		boolean[] contiguousFragment = new boolean[arrayStopPoint
				- arrayStartPoint + 1];

		// Element 0 is made active before any data is read.
		spectraData.setActiveElement(0);
		int signalLength = spectraData.getNbPoints();

		// The noise estimate covers the whole spectrum, not only the selected zone.
		double[] stats = MathUtils.getRobustMeanAndStddev(spectraData
				.getSpectraDataY(), 0, signalLength);
		double sigma = stats[1];

		// The multipliers are taken from the spectra data.
		double peakThreshold = spectraData.getNStddevPeakDetection() * sigma;
		double minPeak = spectraData.getNStddevBaseline() * sigma;

		// Copies the corrected signal.
		// All the selected data is taken into account.
		for (int i = 0; i < correctedSignal.length; i++) {
			// correctedSignal and contiguousFragment are indexed relative to arrayStartPoint. No
			// baseline correction is applied here.
			correctedSignal[i] = spectraData.getY(i + arrayStartPoint);
			if (correctedSignal[i] > peakThreshold)
				contiguousFragment[i] = true;
		}

		// Now the rejoin process takes place.
		// Left to right
		for (int i = 0; i < correctedSignal.length - 1; i++) {
			// Marking i + 1 lets the next iteration continue from it, so one forward pass extends
			// a fragment through the whole run above minPeak.
			if (contiguousFragment[i]
					&& (!contiguousFragment[i + 1] && (correctedSignal[i + 1] > minPeak))) {
				contiguousFragment[i + 1] = true;
			}
		}

		// Right to left
		for (int i = correctedSignal.length - 2; i >= 0; i--) {
			// The backward pass propagates the same way, carrying a fragment start down through
			// every point above minPeak.
			if ((!contiguousFragment[i]) && contiguousFragment[i + 1]
					&& correctedSignal[i] > minPeak) {
				contiguousFragment[i] = true;
			}
		}

		// The definition of peak fragments
		LinkedList<NMRSignal1D> peakList = new LinkedList<NMRSignal1D>();
		double paramDouble = spectraData.getParamDouble("$BF1", 0);
		String xunits = spectraData.getXUnits();
		for (int i = 0; i < correctedSignal.length - 1; i++) {
			if (contiguousFragment[i]) {
				int peakStart = i;
				double startX = spectraData.arrayPointToUnits(arrayStartPoint
						+ peakStart);
				while (i < correctedSignal.length - 1) {
					i++;
					if (!contiguousFragment[i]) {
						break;
					}
				}
				// peakEnd is at most length - 2, so the j + 1 read below stays inside the array.
				int peakEnd = i - 1;

				NMRSignal1D peak1d = new NMRSignal1D(startX, spectraData
						.arrayPointToUnits(arrayStartPoint + peakEnd),
						paramDouble, xunits);
				peak1d.setNucleus(spectraData.getNucleus());
				peakList.add(peak1d);
				for (int j = peakStart; j <= peakEnd; j++) {
					// j > 0 guards the j - 1 read for a fragment that starts at the first point.
					if (j > 0 && (correctedSignal[j] > peakThreshold)
							&& (correctedSignal[j - 1] < correctedSignal[j])
							&& (correctedSignal[j + 1] < correctedSignal[j])) {
						peak1d.addPeak(spectraData
								.arrayPointToUnits(arrayStartPoint + j),
								spectraData.getY(arrayStartPoint + j));
					}
				}
			}
		}

		result = peakList.toArray(new NMRSignal1D[peakList.size()]);
		return result;
	}

	// Parameters for the 1H and 13C Nuclei peak fragment rejoin
	public static double getNMRBaselineRejoinThreshold(Nucleus nrc) {
		if (nrc == Nucleus.NUC_1H)
			return 1;
		else if (nrc == Nucleus.NUC_13C)
			return 3;
		else
			return 1;
	}

	public static double getNMRPeakThreshold(Nucleus nrc) {
		if (nrc == Nucleus.NUC_1H)
			return 3;
		else if (nrc == Nucleus.NUC_13C)
			return 5;
		else
			return 1;
	}

	/**
	 * Simple Thresholded peak detector. Determines peaks uniquely as of
	 * points where a second derivative has become negative and the baseline
	 * corrected signal has come above a threshold.
	 * 
	 * @param x
	 *            array with the x points
	 * @param y
	 *            array with the y points
	 * @param baselineCorrectionScale
	 *            Scale from which haar-whittaker correction will be performed
	 * @param correctionLambda
	 *            Lambda parameter for the whittaker smoothing
	 * @return
	 */
	public static NMRSignal1D[] simpleThresholdedDetectionSder(double[] x,
			double[] y, int baselineCorrectionScale, int correctionLambda) {
		// First do a haar-whittaker baseline correction
		// Get the deviation of the data
		double[] correctedSignal = y.clone();
		int signalLength = y.length;
		double[] baseline = BaselineCorrection
				.haarWhittakerBaselineCorrection(correctedSignal,
						baselineCorrectionScale, correctionLambda);

		for (int i = 0; i < signalLength; i++)
			correctedSignal[i] -= baseline[i];

		double[] deltaY = MathUtils.waveletDerivative(correctedSignal,
				baselineCorrectionScale, 2);

		double[] stats = MathUtils.getRobustMeanAndStddev(correctedSignal, 0,
				signalLength);
		// The threshold is the robust stddev times sqrt(2 ln n); for 1000 points that factor is
		// about 3.72.
		double minPeak = stats[1] * Math.sqrt(2 * Math.log(signalLength));

		// Array to keep the indexes that contain peak fragments
		LinkedList<Point> peakFragments = new LinkedList<Point>();

		for (int i = 0; i < signalLength; i++) {
			if ((correctedSignal[i] > minPeak) && (deltaY[i] < 0)) {
				Point p = new Point();
				p.x = i;
				// let's see where it ends
				do {
					i++;
				} while ((i < signalLength - 1)
						&& (correctedSignal[i] > minPeak) && (deltaY[i] < 0));
				// p.y is the last index that passed; the loop stops on the first point that fails or
				// at the end of the data.
				p.y = (i < signalLength && correctedSignal[i] > minPeak && deltaY[i] < 0) ? i : i - 1;
				peakFragments.add(p);
			}
		}

		// debugging code to view fragments
		try {
			// Same debug file as in simpleThresholdedDetection; each call replaces pfThr.dat.
			PrintStream ps = new PrintStream("pfThr.dat");
			for (int i = 0; i < signalLength; i++) {
				ps.println("" + x[i] + "\t" + y[i] + "\t" + baseline[i]);
			}
			ps.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		// Search for relative maxima inside the peak fragments
		LinkedList<NMRSignal1D> peakList = new LinkedList<NMRSignal1D>();
		for (Point element : peakFragments) {
			int maxIndex = MathUtils.findGlobalMaximumIndex(correctedSignal,
					element.x, element.y);
			if (maxIndex != -1) {
				NMRSignal1D peak2d = new NMRSignal1D(x[element.x], x[element.y]);
				// The peak takes the raw y at the maximum of the corrected signal.
				peak2d.addPeak(x[maxIndex], y[maxIndex]);
				peakList.add(peak2d);
			}
		}
		// Saves as array
		NMRSignal1D[] result = peakList.toArray(new NMRSignal1D[peakList.size()]);
		return result;
	}

	/**
	 * Peak detector based on the regions in which the second derivative of
	 * the signal is below a negative robust threshold. No baseline correction
	 * is performed.
	 */
	public static NMRSignal1D[] pfSecondDer(double[] x, double[] y,
			int baselineCorrectionScale, int correctionLambda) {
		double[] correctedSignal = y.clone();
		int signalLength = y.length;

		double[] secondDeriv = MathUtils.waveletDerivative(correctedSignal,
				baselineCorrectionScale, 2);

		// Statistics come from the second derivative itself, since no baseline is removed here.
		double[] stats = MathUtils.getRobustMeanAndStddev(secondDeriv, 0,
				signalLength);
		double minPeak = stats[1] * Math.sqrt(2 * Math.log(signalLength));

		// Array to keep the indexes that contain peak fragments
		LinkedList<Point> peakFragments = new LinkedList<Point>();
		for (int i = 0; i < signalLength; i++) {
			// Fragments are runs where the second derivative lies below minus the threshold, e.g.
			// below about -3.72 robust stddev for 1000 points.
			if (secondDeriv[i] < -minPeak) {
				Point p = new Point();
				p.x = i;
				// let's see where it ends
				while (i < signalLength - 1) {
					i++;
					if (!(secondDeriv[i] < -minPeak))
						break;
				}
				p.y = (secondDeriv[i] < -minPeak) ? i : i - 1;
				peakFragments.add(p);
			}
		}

		// Search for relative maxima inside the peak fragments
		LinkedList<NMRSignal1D> peakList = new LinkedList<NMRSignal1D>();
		for (Point element : peakFragments) {
			int maxIndex = MathUtils.findGlobalMaximumIndex(correctedSignal,
					element.x, element.y);
			if (maxIndex != -1) {
				NMRSignal1D peak2d = new NMRSignal1D(x[element.x], x[element.y]);
				peak2d.addPeak(x[maxIndex], y[maxIndex]);
				peakList.add(peak2d);
			}
		}
		// Saves as array
		NMRSignal1D[] result = peakList.toArray(new NMRSignal1D[peakList.size()]);
		return result;
	}

	/**
	 * Peak detector that, after a haar-whittaker baseline correction, groups
	 * the points in which the second derivative is negative and the signal is
	 * above its mean plus one standard deviation.
	 * 
	 * @param x
	 * @param y
	 * @param baselineCorrectionScale
	 * @param correctionLambda
	 * @return the sorted signals, or null if none was found
	 */
	public static NMRSignal1D[] pf(double[] x, double[] y,
			int baselineCorrectionScale, int correctionLambda) {
		// First do a haar-whittaker baseline correction
		// Get the deviation of the data
		double[] correctedSignal = y.clone();
		int signalLength = y.length;

		double[] baseline = BaselineCorrection
				.haarWhittakerBaselineCorrection(correctedSignal,
						baselineCorrectionScale, correctionLambda);

		for (int i = 0; i < signalLength; i++)
			correctedSignal[i] -= baseline[i];

		// With the baseline corrected, we search for the peak in the
		// thresholded signal
		double[] mean_var = MathUtils.getAverageAndVariance(correctedSignal, 0,
				signalLength);
		// The threshold is the plain mean plus one standard deviation of the corrected signal.
		double minPeak = mean_var[0] + Math.sqrt(mean_var[1]) * 1;

		double[] secondDeriv = MathUtils.waveletDerivative(correctedSignal,
				baselineCorrectionScale, 2);

		// List to keep the detected signals
		LinkedList<NMRSignal1D> peakList = new LinkedList<NMRSignal1D>();
		NMRSignal1D peak2d = null;
		double tempHeight = Double.MIN_VALUE;
		// The first and last baselineCorrectionScale points are skipped.
		for (int i = baselineCorrectionScale; i < signalLength
				- baselineCorrectionScale; i++) {
			if ((secondDeriv[i] < 0) && (correctedSignal[i] > minPeak)) {
				if (peak2d == null) {
					peak2d = new NMRSignal1D(0, 0);
					peak2d.setStartX(x[i]);
				} else {
					peak2d.setEndX(x[i]);
				}
				// A peak is added each time y beats the running maximum of the current run, so the
				// last one added is the tallest and the earlier, lower ones remain. tempHeight
				// starts at Double.MIN_VALUE, so only positive heights count.
				if (y[i] > tempHeight) {
					tempHeight = y[i];
					peak2d.addPeak(x[i], y[i]);
				}
			} else {
				if (peak2d != null) {
					peakList.add(peak2d);
					tempHeight = Double.MIN_VALUE;
					peak2d = null;
				}
			}
		}
		// Saves as array
		NMRSignal1D[] result = null;
		if (peakList.size() > 0) {
			result = new NMRSignal1D[peakList.size()];
			int size = peakList.size();
			for (int i = 0; i < size; i++) {
				// removeFirst empties peakList while copying it in order.
				result[i] = peakList.removeFirst();
			}
			// Sorted with NMRSignal1D's natural ordering; null is returned when the list is empty.
			Arrays.sort(result);
		}
		return result;
	}

	/**
	 * Detects peaks using the statistical peak finder with a minimum of 60
	 * wavelet samples and unit scales.
	 * 
	 * @param x
	 * @param y
	 * @return
	 */
	public static AsymmetricPeak[] pfIEEE(double[] x, double[] y) {
		MHPeakFinderStatistical pf = new MHPeakFinderStatistical();
		// Sets the parameters
		pf.setMinimumWaveletSamples(60);
		pf.setScales(1, 1, 1);
		pf.setData(x, y);
		return (pf.getPeaks());
	}
}
