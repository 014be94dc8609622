/*
 * Finds peaks in a range of a spectrum and returns them as rows of position and intensity.
 * pickPeaks reads its options from a JSON object and derives a threshold from the range's extreme
 * intensity. It can then smooth the spectrum, scan the index range for local maxima refined by
 * centroid or log-parabola interpolation, and finally merge peaks that lie within a window of each
 * other.
 */
package org.obvobex.hook.nemo.jcamp;

import java.util.ArrayList;
import java.util.Iterator;

import org.obvobex.hook.JsFunctionBase;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.filters.CorrelationFilter;
import org.obvobex.hook.nemo.signal.Peak1D;
import org.json.JSONException;
import org.json.JSONObject;

public final class PeakPicker extends JsFunctionBase {

	public final double[][] pickPeaks(SpectraData fSpectrum, Object argObj) {
		JSONObject arg = new JSONObject();
		if (argObj != null) {
			arg = checkParameter(argObj);
		}

		double fromXUnits = arg.optDouble("from", 0);
		double toXUnits = arg.optDouble("to", 0);
		double thresholdRatio = arg.optDouble("threshold", 0.005);

		double[] smooth = null;

		// A missing smooth key throws JSONException, which leaves smoothing off.
		try {
			smooth = (double[]) arg.get("smooth");
		} catch (JSONException ex) {
			smooth = null;
		}

		double resolution = arg.optDouble("resolution", 0);
		double theWindow = arg.optDouble("window", 0D);
		double percentage = arg.optDouble("percentage", 0D);
		boolean yInverted = arg.optBoolean("yInverted", false);

		double[][] outArray;

		// Both bounds at zero select the whole spectrum, from first to last X.
		if (fromXUnits == 0 && toXUnits == 0) {
			fromXUnits = fSpectrum.getFirstX();
			toXUnits = fSpectrum.getLastX();
		}

		// The default resolution is two and a half mean point spacings, so that the local-maximum
		// test below runs on evenly spaced data. For example, 10 units over 1000 points gives 0.025.
		if (resolution == 0) {
			resolution = 2.5 * Math.abs(fSpectrum.getLastX() - fSpectrum.getFirstX())
					/ fSpectrum.getNbPoints();
		}

		double threshold;
		double[] tmp;
		// The threshold is the second element returned for the range's minimum or maximum peak,
		// times the ratio; with the default 0.005 and a value of 2000 it is 10.
		if (yInverted) {
			tmp = fSpectrum.getMinPeak(fromXUnits, toXUnits);
			threshold = tmp[1] * thresholdRatio;
		} else {
			tmp = fSpectrum.getMaxPeak(fromXUnits, toXUnits);
			threshold = tmp[1] * thresholdRatio;
		}

		// Smoothing runs only after the threshold is fixed, so the threshold comes from unsmoothed
		// intensities.
		if (smooth != null) {
			CorrelationFilter cf = new CorrelationFilter(smooth);
			fSpectrum.applyFilter(cf);
		}

		int startIndex = fSpectrum.unitsToArrayPoint(fromXUnits);

		int stopIndex = fSpectrum.unitsToArrayPoint(toXUnits);
		// A descending X axis can map from to a higher index than to; swapping and then clamping
		// give an ascending index range inside the arrays.
		if (startIndex > stopIndex) {
			// switch values
			int tmp3 = startIndex;
			startIndex = stopIndex;
			stopIndex = tmp3;
		}

		if (startIndex < 0) {
			startIndex = 0;
		}

		if (stopIndex > fSpectrum.getNbPoints() - 1) {
			stopIndex = fSpectrum.getNbPoints() - 1;
		}

		int counter = 0;
		ArrayList allPeaks = new ArrayList();

		// The first point has no left neighbour, so it is kept when it is above threshold and
		// either higher than the next point or differs from it by more than half the resolution.
		if (fSpectrum.getY(startIndex + counter) > threshold) {
			if ((Math.abs(fSpectrum.getY(startIndex + counter)
					- fSpectrum.getY(startIndex + counter + 1)) > (resolution / 2))
					|| (fSpectrum.getY(startIndex + counter) > fSpectrum
							.getY(startIndex + counter + 1))) {
				allPeaks.add(new Peak1D(fSpectrum.arrayPointToUnits(startIndex
						+ counter), fSpectrum.getY(startIndex + counter)));
			}
		}

		for (int i = startIndex + counter + 1; i <= stopIndex - 1; i++) {
			// Neighbours within the resolution mean the data is dense enough for a local-maximum
			// test; otherwise every point above threshold is reported unchanged.
			if (Math.abs(fSpectrum.getX(i - 1) - fSpectrum.getX(i + 1)) <= resolution) {
				if ((fSpectrum.getY(i) > threshold)
						&& ((fSpectrum.getY(i - 1) <= fSpectrum.getY(i)))
						&& (fSpectrum.getY(i) > fSpectrum.getY(i + 1))) {

					// Centroid mode gives the intensity-weighted mean X; despite their names, sumY
					// collects y times x and sumX collects y.
					if (percentage != 0) {
						double sumX = 0;
						double sumY = 0;

						sumX = fSpectrum.getY(i - 1) + fSpectrum.getY(i)
								+ fSpectrum.getY(i + 1);
						sumY = fSpectrum.getY(i - 1) * fSpectrum.getX(i - 1)
								+ fSpectrum.getY(i) * fSpectrum.getX(i)
								+ fSpectrum.getY(i + 1) * fSpectrum.getX(i + 1);

						// Each pass widens by one point on each side that lies within resolution
						// times percentage over 200 of the peak X; with resolution 0.025 and
						// percentage 100 that half-width is 0.0125. The strict i - k > 0 test
						// keeps index 0 out.
						int k = 2;
						boolean continueLoop = true;
						while (continueLoop == true) {
							continueLoop = false;

							if (i + k < fSpectrum.getNbPoints()) {
								if (Math
										.abs(fSpectrum.getX(i + k)
												- fSpectrum.getX(i)) < resolution
										* percentage / 200) {
									sumY += fSpectrum.getY(i + k)
											* fSpectrum.getX(i + k);
									sumX += fSpectrum.getY(i + k);
									continueLoop = true;
								}
							}

							if ((i - k) > 0) {
								if (Math
										.abs(fSpectrum.getX(i - k)
												- fSpectrum.getX(i)) < resolution
										* percentage / 200) {
									sumY += fSpectrum.getY(i - k)
											* fSpectrum.getX(i - k);
									sumX += fSpectrum.getY(i - k);
									continueLoop = true;
								}
							}
							k++;
						}

						allPeaks.add(new Peak1D(sumY / sumX, fSpectrum.getY(i)));
					} else {
						// Fits a parabola through the three intensities in decibels, and di is the
						// vertex offset in points. Equal neighbours give di = 0; l = 0, c = 6, r =
						// -6 gives 6 / -18 * 0.5, about -0.17, which pulls the peak toward the
						// higher left neighbour.
						double l, r, c, di;

						l = 20 * Math.log10(fSpectrum.getY(i - 1));
						c = 20 * Math.log10(fSpectrum.getY(i));
						r = 20 * Math.log10(fSpectrum.getY(i + 1));
						di = (l - r) / (l - 2 * c + r) * 0.5;

						allPeaks.add(new Peak1D(fSpectrum
								.arrayPointToUnits(i
										+ ((double) ((double) 1.0 * di))),
								fSpectrum.getY(i) - (0.25 * (fSpectrum
										.getY(i - 1) - fSpectrum.getY(i + 1))
										* di)));
					}
				}
			} else {
				if (fSpectrum.getY(i) > threshold) {
					allPeaks.add(new Peak1D(fSpectrum.arrayPointToUnits(i),
							fSpectrum.getY(i)));
				}
			}
		}

		// The last point mirrors the first-point test against its left neighbour.
		if (fSpectrum.getY(stopIndex) > threshold) {
			if ((fSpectrum.getY(stopIndex) > fSpectrum.getY(stopIndex - 1))
					|| (Math.abs(fSpectrum.getY(stopIndex)
							- fSpectrum.getY(stopIndex - 1)) > (resolution / 2))) {
				allPeaks.add(new Peak1D(fSpectrum
						.arrayPointToUnits(stopIndex), fSpectrum
						.getY(stopIndex)));
			}
		}

		outArray = new double[allPeaks.size()][2];
		if (allPeaks.isEmpty())
			return outArray;
		outArray[0][0] = ((Peak1D) allPeaks.get(0)).getX();
		outArray[0][1] = ((Peak1D) allPeaks.get(0)).getIntensity();
		int counter2 = 0;

		allPeaks.remove(0);
		Iterator dd = allPeaks.iterator();

		// merge peaks closer than the window, keeping the most intense one
		while (dd.hasNext()) {
			Peak1D allPeaks2 = (Peak1D) dd.next();
			// Each peak is compared with the latest kept row, which may already have moved to a
			// stronger peak, and a window of 0 never merges. With window 0.05, peaks at 1.00 (5),
			// 1.02 (8) and 1.10 (3) become two rows: 1.02 (8) and 1.10 (3).
			if (Math.abs(allPeaks2.getX() - outArray[counter2][0]) < theWindow) {
				if (allPeaks2.getIntensity() > outArray[counter2][1]) {
					outArray[counter2][0] = allPeaks2.getX();
					outArray[counter2][1] = allPeaks2.getIntensity();
				}
			} else {
				counter2++;
				outArray[counter2][0] = allPeaks2.getX();
				outArray[counter2][1] = allPeaks2.getIntensity();
			}
		}

		// counter2 holds the last filled index, so one is added to get the row count before the
		// oversized array is trimmed.
		counter2++;
		double[][] returnArray = new double[counter2][2];

		for (int i = 0; i < counter2; i++) {
			returnArray[i][0] = outArray[i][0];
			returnArray[i][1] = outArray[i][1];
		}

		return returnArray;
	}
}
