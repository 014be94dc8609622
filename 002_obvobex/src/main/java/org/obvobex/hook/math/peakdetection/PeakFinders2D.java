/*
 * Finds peaks in 2D spectra held as flat row-major arrays, where row y and column x sit at index
 * y*nbX+x. For a SpectraData, each sub-spectrum is read as one row. The array is convolved with
 * smallFilter through FFTs, and points below a negative threshold taken from the filtered data are
 * marked. Connected marked points are grouped by flood fill into weighted centroids. These pixel
 * positions are then turned into axis units and clustered into NMRSignal2D objects. The
 * pulse-sequence name picks the branch: cosy/tocsy prefixes add a local-minimum search and
 * symmetry steps, jres uses a lower threshold and a tighter cluster distance, and all others are
 * cleaned first.
 */
package org.obvobex.hook.math.peakdetection;

import java.awt.Point;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Stack;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import org.obvobex.hook.math.fft.Convolution;
import org.obvobex.hook.math.fft.FTUtils;
import org.obvobex.hook.math.util.MathUtils;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.simulation.SpinSystem;
import org.obvobex.hook.nemo.signal.NMRSignal2D;
import org.obvobex.hook.nemo.signal.Peak2D;

/**
 * This class will provide the methods for FFT-based maxima detection to address
 * a single spectrum.
 */
public class PeakFinders2D {
	private static final boolean isDebug = false;

	/**
	 * A 9x9 symmetric kernel with a negative centre (-40) inside a positive ring. A compact
	 * positive blob in the input therefore gives a strongly negative response at its centre, which
	 * is why every threshold built from the filtered data below is negative.
	 */
	static double[][] smallFilter = { { 0, 0, 1, 2, 2, 2, 1, 0, 0 },
			{ 0, 1, 4, 7, 7, 7, 4, 1, 0 }, { 1, 4, 5, 3, 0, 3, 5, 4, 1 },
			{ 2, 7, 3, -12, -23, -12, 3, 7, 2 },
			{ 2, 7, 0, -23, -40, -23, 0, 7, 2 },
			{ 2, 7, 3, -12, -23, -12, 3, 7, 2 }, { 1, 4, 5, 3, 0, 3, 5, 4, 1 },
			{ 0, 1, 4, 7, 7, 7, 4, 1, 0 }, { 0, 0, 1, 2, 2, 2, 1, 0, 0 } };

	
	
	/**
	 * Returns the threshold factor from the experiment name: 3.0 for names starting with "hsqc",
	 * 3.8 for "hmbc" and 1.5 otherwise. String.matches must cover the whole string, so the
	 * trailing ".*" accepts any suffix; matching is case-sensitive.
	 */
	public static double getLoGnStdDevNMR(String expName) {
		double logTopStdDev = 1.5;
		
		if (expName.matches("^hsqc.*"))
			logTopStdDev = 3.0;
		if (expName.matches("^hmbc.*"))
			logTopStdDev = 3.8;
		
		
		return logTopStdDev;
	}
	
	/**
	 * Creates 2D peaks (Heteronuclear) using the Minus Log Guassian as kernel.
	 * This function is suitable also for homonuclear spectra like the NOESY.
	 * 
	 * @param specData the 2D spectrum
	 * @return NMRSignal2D described as heteronuclear
	 */
	public static NMRSignal2D[] findPeaks2DLoG(SpectraData specData) {
		return findPeaks2DLoG(specData, 1.0);
	}
	
	/**
	 * Detects the 2D signals of a spectrum; the threshold is scaled by the
	 * absolute value of velocity (0 is taken as 1).
	 * 
	 * @param specData the 2D spectrum
	 * @param velocity threshold scaling factor
	 * @return the detected signals
	 */
	public static NMRSignal2D[] findPeaks2DLoG(SpectraData specData, double velocity) {
		// Forces a positive multiplier: 0 becomes 1 and -2 becomes 2, so the thresholds stay
		// negative and detection is never switched off.
		if (velocity == 0){
			velocity = 1.0;
		} else {
			if (velocity < 0.0) {
				velocity = -velocity;
			}
		}
		
		int nbX = specData.getNbPoints();
		int nbY = specData.getNbSubSpectra();

		// Row y of the spectrum fills yVal[y*nbX] to yVal[y*nbX+nbX-1], the layout every
		// array-based finder below expects.
		double yVal[] = new double[nbX * nbY];

		double total[] = new double[nbX];

		// "undef" matches none of the prefixes tested below, so a spectrum without this parameter
		// takes the general path at the end.
		String expName = specData.getParamString(".PULSE SEQUENCE", "undef");

		boolean isSymmetric = false;
		if (expName.matches("^cosy.*") || expName.matches("^tocsy.*")) {
			isSymmetric = true;
		}

		for (int y = 0; y < nbY; y++) {
			// Selects row y so that getY(x) reads that row's points.
			specData.setActiveElement(y);
			for (int x = 0; x < nbX; x++) {
				// Symmetric experiments clip negative intensities to 0, while others use the
				// magnitude; a point at -5 gives 0 here and 5 otherwise.
				if (isSymmetric)
					yVal[y * nbX + x] = (specData.getY(x) > 0 ? specData.getY(x)
							: 0);
				else
					yVal[y * nbX + x] = (Math.abs(specData.getY(x)));
				total[x] += yVal[y * nbX + x];
			}

		}

		double logTopStdDev = getLoGnStdDevNMR(expName);

		if (isSymmetric) {

			// Two detections run on the same data. The second uses a factor 0.5 higher, which
			// makes its threshold more negative and stricter; for cosy with velocity 1 the factors
			// are 1.5 and 2.0.
			Peak2D[] detectedPeaks = findPeaks2DLoG(yVal, nbY, nbX, logTopStdDev
					* velocity);

			Peak2D[] detectedPeaksMax = findPeaks2DMax(yVal, nbY, nbX,
					(logTopStdDev + 0.5) * velocity);

			NMRSignal2D[] tmpSig = createSignals2D(detectedPeaks, specData, 24);
			// findPeaks2DMax returns null when no point qualifies, so it is replaced by an empty
			// array before signals are built.
			tmpSig = HomoNuclearPeakOptimizer.enhanceSymmetry(tmpSig, 
					createSignals2D(detectedPeaksMax == null ? new Peak2D[0]
							: detectedPeaksMax, specData, 24));
			// The symmetry step is applied a second time with the signal set as both of its
			// arguments.
			tmpSig = HomoNuclearPeakOptimizer.enhanceSymmetry(tmpSig, tmpSig);
			return tmpSig;
		}
		
		// jres scales the factor by 0.1, which brings the threshold ten times closer to zero (1.5
		// becomes 0.15 at velocity 1), and it clusters with distance 1.0 instead of 24.
		if (expName.matches("^jres.*")) {
			logTopStdDev = logTopStdDev * velocity;
			Peak2D[] compacted = findPeaks2DLoG(yVal, nbY, nbX, logTopStdDev*0.1);
			NMRSignal2D[] sigs = createSignals2D(compacted, specData, 1.0);
			return sigs;
		}

		Peak2D[] compacted = findPeaks2DLoG(yVal, nbY, nbX, logTopStdDev * velocity);
		// All remaining experiments pass their area peaks through the heteronuclear cleaning step
		// with parameter 0.030 before clustering.
		Peak2D[] cleaned = HeteroNuclearPeakOptimizer
				.clean(compacted, 0.030);

		NMRSignal2D[] signals = createSignals2D(cleaned, specData, 24);
		return signals;
	}

	/**
	 * Converts pixel peaks in place to axis units and drops those with Y outside [-1, 210). It
	 * links every pair closer than distance and turns each cluster from SpinSystem into one
	 * NMRSignal2D holding copies of its peaks.
	 */
	private static NMRSignal2D[] createSignals2D(Peak2D[] cleaned,
			SpectraData specData, double distance) {

		int nbYsize = specData.getNbSubSpectra();

		DoubleMatrix2D adjMatrix = DoubleFactory2D.dense
				.make(cleaned.length, cleaned.length);

		// Axis differences are multiplied by these values before the distance test; 400 and 100
		// are used when the parameters are absent.
		double bfX = specData.getParamDouble("$BF1", 400);
		double bfY = specData.getParamDouble("$BF2", 100);

		// FIRSTY and LASTY to PPM conversion for the Y axis
		double init_y = Double.parseDouble(specData.getParamString("firstY", ""));
		double end_y = Double.parseDouble(specData.getParamString("lastY", ""));
		// Row r maps to firstY + resy*r. For example, with firstY 0, lastY 200 and 512 rows, resy
		// is 0.390625 and row 100 maps to 39.0625.
		double resy = (end_y - init_y) / nbYsize;

		// Row 0 is made active so arrayPointToUnits converts X with that sub-spectrum's axis.
		specData.setActiveElement(0);
		int nbDout = 0;
		for (int i = 0; i < cleaned.length; i++) {
			cleaned[i].setX(specData.arrayPointToUnits(cleaned[i].getX()));

			cleaned[i].setY(init_y + resy * cleaned[i].getY());

			// Peaks outside the accepted Y range are zeroed in both coordinates and counted, so
			// the next loop can recognise and skip them.
			if ((cleaned[i].getY() < -1) || (cleaned[i].getY() >= 210.0)) {
				cleaned[i].setX(0);
				cleaned[i].setY(0);
				nbDout++;
			}
		}

		// The kept peaks are packed into cPeaks in their original order; its size comes from the
		// count nbDout.
		Peak2D[] cPeaks = new Peak2D[cleaned.length - nbDout];

		int cnt = 0;
		for (int i = 0; i < cleaned.length; i++) {
			if (cleaned[i].getY() == 0 || cleaned[i].getX() == 0)
				continue;
			cPeaks[cnt++] = cleaned[i];
		}
		cleaned = cPeaks;
		// the cluster generator needs at least one peak
		if (cleaned.length == 0)
			return new NMRSignal2D[0];

		adjMatrix = DoubleFactory2D.dense.make(cleaned.length, cleaned.length);

		// Only the upper triangle is computed and mirrored, and the diagonal is always set. With
		// bfX 400, an X gap of 0.05 and equal Y, dist is 20, below 24, so the two peaks are
		// linked.
		for (int i = 0; i < cleaned.length; i++) {
			for (int j = i; j < cleaned.length; j++) {
				double dist = Math
						.sqrt(Math.pow((cleaned[i].getX() - cleaned[j].getX()) * (bfX), 2)
								+ Math.pow((cleaned[i].getY() - cleaned[j].getY()) * (bfY), 2));

				if (dist < distance) {
					double val = 1;
					adjMatrix.set(i, j, val);
					adjMatrix.set(j, i, val);
				}
			}
		}

		SpinSystem spSys = new SpinSystem();
		// Each row of the result is read as one signal, which takes peak k when entry (i,k) equals
		// 1.
		DoubleMatrix2D cls = spSys.fullClusterGenerator(adjMatrix);

		NMRSignal2D[] signals = new NMRSignal2D[cls.rows()];
		specData.setActiveElement(0);
		for (int i = 0; i < cls.rows(); i++) {
			signals[i] = new NMRSignal2D();

			signals[i].setNucleusX(specData.getNucleus(1));
			signals[i].setNucleusY(specData.getNucleus(2));
			signals[i].setResolutionX((specData.getLastX() - specData
					.getFirstX())
					/ specData.getNbPoints());

			signals[i].setResolutionY(resy);

			// Columns are walked from last to first, so each signal receives its peaks in reverse
			// index order. New Peak2D objects keep signals independent of cleaned.
			for (int k = cls.columns() - 1; k >= 0; k--) {
				if (cls.get(i, k) == 1) {
					double tmpX = cleaned[k].getX();
					double tmpY = cleaned[k].getY();
					signals[i].addPeak(new Peak2D(tmpX, tmpY,
							cleaned[k].getZ()));
				}
			}

			// Called once all peaks are in, so the signal's bounds cover every one of them.
			signals[i].updateMinMax();
		}
		return signals;
	}

	/**
	 * Convolves the absolute values of the spectrum with the small filter and
	 * writes the result back into the spectrum's Y values.
	 * 
	 * @param spectra
	 */
	public static void convolute(SpectraData spectra) {
		// Replaces each point of the spectrum with the filtered magnitude, using the same FFT
		// filtering steps as the finders below.
		int nbX = spectra.getNbPoints();
		int nbY = spectra.getNbSubSpectra();

		double zVal[] = new double[nbX * nbY];

		for (int y = 0; y < nbY; y++) {
			spectra.setActiveElement(y);
			for (int x = 0; x < nbX; x++) {
				zVal[y * nbX + x] = (Math.abs(spectra.getY(x)));

			}

		}
		double newSpectra[] = new double[nbY * nbX];
		for (int i = 0; i < nbY * nbX; i++) {
			newSpectra[i] = zVal[i];
		}

		newSpectra = FTUtils.fourierTransform2DArray(newSpectra, nbY, nbX);

		int filterSize = smallFilter.length;

		double[] filter = new double[nbY * nbX];
		Arrays.fill(filter, 0.0);

		int filterCentreX = (filterSize - 1) / 2;
		int filterCentreY = (filterSize - 1) / 2;

		int xPos, yPos;
		for (int i = 0; i < filterSize; i++) {
			// Wraps the kernel so its centre lands at (0,0) and negative offsets go to the far
			// end. With nbY 256, kernel row 0 goes to (0-4+256)%256 = 252. With fewer than 9 rows
			// or columns, several entries land in one cell and the later ones overwrite the
			// earlier ones.
			yPos = (i - filterCentreY + (nbY)) % (nbY);
			for (int j = 0; j < filterSize; j++) {
				xPos = (j - filterCentreX + (nbX)) % (nbX);

				filter[yPos * nbX + xPos] = smallFilter[i][j];

			}
		}

		filter = FTUtils.fourierTransform2DArray(filter, nbY, nbX);

		// The spectrum transform is multiplied by the filter transform in place. This call and the
		// reverse transform take the same nbY*2 by nbX/2+1 dimensions, so they must change
		// together.
		Convolution.convolute2DI(newSpectra, filter, nbY * 2, nbX / 2 + 1);
		newSpectra = FTUtils.fourierReverseTransform2DArray(newSpectra,
				nbY * 2, nbX / 2 + 1);

		for (int y = 0; y < nbY; y++) {
			spectra.setActiveElement(y);
			for (int x = 0; x < nbX; x++) {
				spectra.setYPoint(x, newSpectra[y * nbX + x]);

			}

		}

		// Called after all rows are written so the spectrum refreshes its Y data.
		spectra.updateY();

	}

	/**
	 * This function uses the Laplacian of Gaussian (LoG) in order to find
	 * convex objects in the 2D spectra using the FFT approach in order to do
	 * fast convolution.
	 * 
	 * @param vals
	 *          the input array as one dimension double array
	 * @param nbY
	 *          how many rows has the 2D spectrum
	 * @param nbX
	 *          how many columns has the 2D spectrum
	 * @param velocity
	 *          velocity factor used to increase or decrease the original
	 *          threshold considered
	 * @return Peak2D[]
	 */
	public static Peak2D[] findPeaks2DLoG(double vals[], int nbY,
			int nbX, double velocity) {
		// The FFT works on a copy, so vals stays unchanged; extractArea later weighs each area
		// with these original intensities.
		double newSpectra[] = new double[nbY * nbX];

		for (int i = 0; i < nbY * nbX; i++) {
			newSpectra[i] = vals[i];
		}

		newSpectra = FTUtils.fourierTransform2DArray(newSpectra, nbY, nbX);

		int filterSize = smallFilter.length;

		double[] filter = new double[nbY * nbX];
		Arrays.fill(filter, 0.0);

		int filterCentreX = (filterSize - 1) / 2;
		int filterCentreY = (filterSize - 1) / 2;

		int xPos, yPos;
		for (int i = 0; i < filterSize; i++) {
			yPos = (i - filterCentreY + (nbY)) % (nbY);
			for (int j = 0; j < filterSize; j++) {
				xPos = (j - filterCentreX + (nbX)) % (nbX);

				filter[yPos * nbX + xPos] = smallFilter[i][j];

			}
		}

		filter = FTUtils.fourierTransform2DArray(filter, nbY, nbX);

		Convolution.convolute2DI(newSpectra, filter, nbY * 2, nbX / 2 + 1);
		newSpectra = FTUtils.fourierReverseTransform2DArray(newSpectra, nbY * 2,
				nbX / 2 + 1);

		double minlap = 0.0;
		// minlap is minus the square root of the sum of squared differences between consecutive
		// flattened values, row ends included. For a sum of 10000, velocity 1.5 and nbY 100,
		// minlap is -100 and the threshold is -1.5.
		for (int i = nbX * nbY - 2; i >= 0; i--) {
			minlap += Math.pow(newSpectra[i] - newSpectra[i + 1], 2.0);
		}
		minlap = -Math.sqrt(minlap);

		double threshold = minlap * (velocity / nbY);

		int numberPeaks = 0;

		boolean[] peakPos = new boolean[nbY * nbX];
		Arrays.fill(peakPos, false);

		for (int i = 0; i < newSpectra.length; i++) {
			// Only points strictly below the negative threshold are marked as peak candidates.
			if (newSpectra[i] < threshold) {
				peakPos[i] = true;
				numberPeaks++;
			}
		}

		int pixelPos = 0;
		LinkedList<Peak2D> detectedPeaks = new LinkedList<Peak2D>();
		// Each extractArea call clears one connected region and returns its size. Every marked bit
		// before pixelPos is already cleared, so the scan never restarts; the break covers a count
		// that is off because of bits cleared elsewhere.
		while (numberPeaks != 0) {
			while (pixelPos < peakPos.length && !(peakPos[pixelPos])) {
				pixelPos++;
			}

			if (pixelPos == peakPos.length)
				break;

			// Passes the original values for weighting and the filtered values, with the mask
			// cleared region by region.
			int additionalPeaks = extractArea(vals, newSpectra, peakPos,
					pixelPos, nbY, nbX, detectedPeaks, threshold);
			numberPeaks = numberPeaks - additionalPeaks;
		}

		// An empty array is returned when nothing passes the threshold.
		Peak2D[] nmrPeaks = new Peak2D[0];

		int nbPeaks2D = detectedPeaks.size();
		if (nbPeaks2D > 0) {
			nmrPeaks = new Peak2D[nbPeaks2D];

			for (int i = 0; i < nbPeaks2D; i++) {
				nmrPeaks[i] = detectedPeaks.removeFirst();
			}
			return nmrPeaks;
		}

		return nmrPeaks;
	}

	/**
	 * This function uses the absolute maximal values on the
	 * Laplacian of Gaussian (LOGn) in order to find convex objects in the 2D spectra. 
	 * 
	 * @param vals  the input array as one dimension double array
	 * @param height  how many rows has the 2D spectrum
	 * @param width  how many columns has the 2D spectrum
	 * @param velocity increment or decrease the velocity in order to calculate the
	 * information regarding the noise
	 * @return Peak2D[]
	 */
	public static Peak2D[] findPeaks2DMax(double vals[], int height,
			int width, double velocity) {
		double newSpectra[] = new double[height * width];

		for (int i = 0; i < height * width; i++) {
			newSpectra[i] = vals[i];
		}

		newSpectra = FTUtils.fourierTransform2DArray(newSpectra, height, width);

		int filterSize = smallFilter.length;

		double[] filter = new double[height * width];
		Arrays.fill(filter, 0.0);

		int filterCentreX = (filterSize - 1) / 2;
		int filterCentreY = (filterSize - 1) / 2;

		int xPos, yPos;
		for (int i = 0; i < filterSize; i++) {
			yPos = (i - filterCentreY + (height)) % (height);
			for (int j = 0; j < filterSize; j++) {
				xPos = (j - filterCentreX + (width)) % (width);

				filter[yPos * width + xPos] = smallFilter[i][j];

			}
		}

		filter = FTUtils.fourierTransform2DArray(filter, height, width);

		Convolution.convolute2DI(newSpectra, filter, height * 2, width / 2 + 1);
		newSpectra = FTUtils.fourierReverseTransform2DArray(newSpectra, height * 2,
				width / 2 + 1);

		double minlap = 0.0;
		for (int i = width * height - 2; i >= 0; i--) {
			minlap += Math.pow(newSpectra[i] - newSpectra[i + 1], 2.0);
		}
		minlap = -Math.sqrt(minlap);
		// Same threshold rule as findPeaks2DLoG: minus the root of the summed squared neighbour
		// differences, times velocity over height.
		double threshold = minlap * (velocity / height);

		getRobustNoiseLevel(newSpectra, velocity);

		LinkedList<Peak2D> detectedPeaks = new LinkedList<Peak2D>();

		for (int i = 0; i < newSpectra.length; i++) {
			if (newSpectra[i] < threshold) {

				// Splits the flat index: with width 512, index 1030 gives row 2 and column 6.
				yPos = (int) Math.floor(i / width);
				xPos = i % width;
				/*
				 * I need to take in account the negative nature of the LogPeaks
				 */
				if (
				((yPos - 1 >= 0)
						&& ((newSpectra[(yPos - 1) * width + xPos] < newSpectra[i])
						|| (((xPos + 1) < width) && (newSpectra[(yPos - 1) * width
								+ xPos + 1] < newSpectra[i]))
						|| ((xPos - 1 >= 0) && (newSpectra[(yPos - 1) * width
								+ xPos - 1] < newSpectra[i]))))
						|| ((yPos + 1 < height)
								&& (((newSpectra[(yPos + 1) * width + xPos]) < newSpectra[i])
								|| ((xPos + 1) < width)
								&& ((newSpectra[(yPos + 1) * width + xPos + 1]) < newSpectra[i])
								|| (xPos - 1 >= 0)
								&& ((newSpectra[(yPos + 1) * width + xPos - 1]) < newSpectra[i])))
						|| (((xPos + 1) < width) && (newSpectra[(yPos)*width
								+ xPos + 1] < newSpectra[i]))
						|| ((xPos - 1 >= 0) && (newSpectra[yPos * width + xPos - 1] < newSpectra[i]))) {
					// a neighbour is lower, so this point is not a local minimum
				}
				else {
					// Reached only when none of the in-bounds neighbours among the eight is
					// strictly lower. Equal neighbours on a plateau therefore each produce a peak,
					// and edge points simply have fewer neighbours. The peak keeps pixel
					// coordinates and the unfiltered intensity.
					detectedPeaks.add(new Peak2D(xPos, yPos, vals[i]));
				}
			}
		}

		// Returns null, not an empty array, when no point qualifies.
		Peak2D[] nmrPeaks = null;
		int nbPeaks2D = detectedPeaks.size();
		if (nbPeaks2D > 0) {
			nmrPeaks = new Peak2D[nbPeaks2D];

			for (int i = 0; i < nbPeaks2D; i++) {
				nmrPeaks[i] = detectedPeaks.removeFirst();
			}
			return nmrPeaks;
		}

		return nmrPeaks;
	}

	/**
	 * Estimates a level below the bulk of the data. The first pass uses every value: mean minus
	 * velocity times the standard deviation. Each later pass uses only values above the current
	 * level and averages that level with minus velocity times the new spread. Iteration stops once
	 * the relative change is at most 5%.
	 */
	public static double getRobustNoiseLevel(double[] yVal, double velocity) {
		double noiseLevel = -Double.MAX_VALUE;
		double tmpNoiseLevel = Double.MAX_VALUE;
		
		double minChange = 0.05;

		// iterate until the noise level changes by less than 5 %
		do {
			double sumY = 0;
			double sumSqrY = 0;
			double medY = 0;
			double madY = 0;

			int lNvals = yVal.length - 1;
			int nBack = 0;

			while (lNvals >= 0) {
				if (yVal[lNvals] > noiseLevel) {
					sumY += yVal[lNvals];
					sumSqrY += yVal[lNvals] * yVal[lNvals];
					nBack++;
				}
				lNvals--;
			}

			// If no value lies above the level, nBack is 0, the mean becomes NaN and the loop
			// stops, because a NaN change fails the > 0.05 test.
			medY = sumY / nBack;

			madY = sumSqrY / nBack - medY * medY;


			if (noiseLevel == -Double.MAX_VALUE) {
				tmpNoiseLevel = medY - velocity * Math.sqrt(madY);
			} else
				tmpNoiseLevel = (noiseLevel - velocity * Math.sqrt(madY)) / 2;

			minChange = Math.abs((noiseLevel - tmpNoiseLevel) / noiseLevel);
			noiseLevel = tmpNoiseLevel;

		} while (minChange > 0.05);

		return noiseLevel;

	}
	/**
	 * Marks the bounding box of every peak in pkMask. For each pair (i, j), it searches the
	 * rectangle made of i's X range and j's Y range, and the reverse, where a row of one peak
	 * crosses a column of another. Found peaks are appended after the originals.
	 */
	private static Peak2D[] locateAdditionalPeaks(Peak2D[] tmpPks, double yVals[], double sVals[], int nbX, int nbY){
		int nbPks = tmpPks.length;

		// I assume that there is not 0 peaks here

		// Peak mask should indicate if a certain position of the spectra is part
		// of a
		// peak
		int[] pkMask = new int[nbX*nbY];
		Arrays.fill(pkMask, 0);
		int[] minX = new int[nbPks];
		int[] maxX = new int[nbPks];
		int[] minY = new int[nbPks];
		int[] maxY = new int[nbPks];
		
		for (int i = 0; i< nbPks; i++){
			minX[i] = (int) tmpPks[i].getMinX();
			maxX[i] = (int) tmpPks[i].getMaxX();

			minY[i] = (int) tmpPks[i].getMinY();
			maxY[i] = (int) tmpPks[i].getMaxY();

			for (int x = minX[i]; x <= maxX[i]; x++) {
				for (int y = minY[i]; y <= maxY[i]; y++) {
					pkMask[y*nbY + x] = 1;
				}
			}
		}

		Stack<Peak2D> pksStk = new Stack<Peak2D>();

		for (int i = 0; i< nbPks-1; i++){
			for (int j = i+1; j< nbPks; j++){
				// findPeakInRange marks each accepted rectangle in the same mask, so earlier finds
				// affect later searches.
				Peak2D tPk2D = findPeakInRange(pkMask, yVals, sVals, minX[i], maxX[i], minY[j], maxY[j], nbY, nbX);
				if (tPk2D != null){
					pksStk.push(tPk2D);
				}
				tPk2D = findPeakInRange(pkMask, yVals, sVals, minX[j], maxX[j], minY[i], maxY[i], nbY, nbX);
				if (tPk2D != null){
					pksStk.push(tPk2D);
				}

			}
		}
		Peak2D[] tmpPksAdd = tmpPks;
		if (pksStk.size() > 0) {
			int nbPksAdd = pksStk.size();
			tmpPksAdd = new Peak2D[nbPks + nbPksAdd];

			// copy the others into the final structure
			for (int i = 0; i < nbPks; i++)
				tmpPksAdd[i] = tmpPks[i];

			// Popping the stack appends the extra peaks in reverse order of discovery.
			for (int i = 0; i < nbPksAdd; i++)
				tmpPksAdd[nbPks + i] = pksStk.pop();

			return tmpPksAdd;
		}

		return tmpPksAdd;
	}
	/**
	 * Over the rectangle, accumulates the mean and variance of yVal, the highest yVal among points
	 * whose sVal is negative, and how many sVal are negative.
	 */
	private static Peak2D findPeakInRange(int pkMsk[], double yVal[], double sVal[], int mnX, int mxX, int mnY, int mxY, int nbX, int nbY){
		// Double.MIN_VALUE is the smallest positive double, so only a positive value can become
		// the maximum; otherwise maxPos stays -1 and null is returned.
		double maxVal = Double.MIN_VALUE;
		int maxPos = -1;
		int nullNrgCnt = 0;
		int maskOverlap = 0;
		double sumY = 0;
		double sumSqrY = 0;
		for (int x = mnX; x <= mxX; x++) {
			for (int y = mnY; y <= mxY; y++) {
				int peakPos = y*nbX+x;
				maskOverlap = pkMsk[peakPos];
				sumY += yVal[peakPos];
				sumSqrY += yVal[peakPos] * yVal[peakPos];
				if ((yVal[peakPos] > maxVal) && (sVal[peakPos] < 0)) {
					maxVal = yVal[peakPos];
					maxPos = peakPos;
				}
				if ((sVal[peakPos] < 0)) {
					nullNrgCnt++;
				}
			}
		}
		double aver = sumY/((mxX-mnX+1)*(mxY-mnY+1));
		double variance = sumSqrY/((mxX-mnX+1)*(mxY-mnY+1))-aver*aver;
		// Requires the maximum to be at least five standard deviations of the rectangle: max 50
		// with variance 64 gives 6.25 and passes.
		if (maxVal / Math.sqrt(variance) < 5)
			return null;
		if (maskOverlap != 0)
			return null;
		// At least 9 negative filtered points are needed, the same minimum area extractArea
		// demands.
		if (nullNrgCnt < 9) 
			return null;
		
		Peak2D xPeak = null;
		if (maxPos != -1) {
			
			int maxPosX = maxPos % nbX;
			int maxPosY = maxPos / nbX;
			
			xPeak = new Peak2D(maxPosX, maxPosY, yVal[maxPos]);
			// The new peak's bounds shrink to its single point, while the whole searched rectangle
			// is marked as taken.
			xPeak.setMinX(maxPosX);
			xPeak.setMaxX(maxPosX);

			xPeak.setMinY(maxPosY);
			xPeak.setMaxY(maxPosY);
			for (int x = mnX; x <= mxX; x++) {
				for (int y = mnY; y <= mxY; y++) {
					pkMsk[y*nbX+x] = 1;
				}
			}
			return xPeak;
		}
		return xPeak;
	}
	/**
	 * Subtracts a baseline from the values and marks the points lying more than
	 * three standard deviations from the average. No peaks are built from this
	 * mask, so the result is always null.
	 * 
	 * @param vals  the input array as one dimension double array
	 * @param height  how many rows has the 2D spectrum
	 * @param width  how many columns has the 2D spectrum
	 * @return Peak2D[]
	 */
	public static Peak2D[] findPeaks2D(double vals[], int height, int width) {
		// Cloning a double array copies it, so the baseline subtraction leaves vals untouched.
		double[] yValsO = vals.clone();
		double[] baseLine = BaselineCorrection.haarWhittakerBaselineCorrection2DEven(vals, height, width, 2, 100);

		for (int i = 0; i < yValsO.length; i++) {
			yValsO[i] -= baseLine[i];
		}
		double[] statsY = MathUtils.getAverageAndVariance(yValsO, 0, yValsO.length);
		
		double avrY = statsY[0];
		double stdDevY = Math.sqrt(statsY[1]);

        boolean[] pkMask = new boolean[yValsO.length];
		Arrays.fill(pkMask, false);

		// Marks points outside mean plus or minus three standard deviations: with mean 0 and sd 2,
		// anything below -6 or above 6.
		double maxVl =  avrY + stdDevY*3.0;
		double minVl = avrY - stdDevY*3.0;

		for (int i = 0; i < yValsO.length; i++) {
			if (yValsO[i] < minVl) {
				pkMask[i] = true;
			} else if (yValsO[i] > maxVl) {
				pkMask[i] = true;
			}
		}
		LinkedList<Peak2D> intPeaks = new LinkedList<Peak2D>();


		Peak2D[] tmpPks = null;
		int nbPks = intPeaks.size();

		if (nbPks > 0) {

			tmpPks = new Peak2D[nbPks];

			// Convert the intermediate collection into a normal array
			for (int i = 0; i < nbPks; i++) {
				tmpPks[i] = intPeaks.removeFirst();
			}

		}

		return tmpPks;

	}
	


	/**
	 * Flood-fills the region at pixelPos and turns it into one peak at its intensity-weighted
	 * centroid. Regions under 9 points are discarded, but their size is still returned so the
	 * caller's count drops.
	 */
	private static int extractArea(double[] yVal, double[] sVal, boolean[] peakPos,
			int pixelPos, int nbY, int nbX, LinkedList<Peak2D> detectedPeaks,
			double d) {
		int xPixel, yPixel;
		// xPixel holds the row and yPixel the column, matching how scanBitmask uses them.
		xPixel = (int) (pixelPos / nbX);
		yPixel = pixelPos % nbX;

		LinkedList<Point> yPos = new LinkedList<Point>();
		scanBitmask(peakPos, nbY, nbX, xPixel, yPixel, yPos);

		double[] xCoord = new double[yPos.size()];
		double[] yCoord = new double[yPos.size()];
		double[] zCoord = new double[yPos.size()];

		int nPoints = yPos.size();

		double sumYZ = 0;
		double sumXZ = 0;
		double sumZ = 0;

		double maxZ = Double.MIN_VALUE;
		int maxPointIdx = -1;
		if (nPoints >= 9) {
			for (int i = 0; i < nPoints; i++) {
				Point dP = yPos.removeFirst();
				xCoord[i] = dP.x;
				yCoord[i] = dP.y;
				// Point x is the column and y the row, so the weight is read from yVal at
				// row*nbX+column.
				zCoord[i] = yVal[dP.y * nbX + dP.x];
				sumYZ += yCoord[i] * zCoord[i];
				sumXZ += xCoord[i] * zCoord[i];
				sumZ += zCoord[i];

				if (zCoord[i] > maxZ) {
					maxZ = zCoord[i];
					maxPointIdx = i;
				}
			}
		} else
			return nPoints;

		if (maxPointIdx != -1) {
			// Example: points at x 10 and 12 with weights 1 and 3 give a centroid x of (10+30)/4 =
			// 11.5. The peak's Z is the summed intensity of the region.
			Peak2D gravityCenter = new Peak2D(sumXZ / sumZ, sumYZ / sumZ, sumZ);
			
			double[] minMax = MathUtils.getMinMax(xCoord);
			gravityCenter.setMinX(minMax[0]);
			gravityCenter.setMaxX(minMax[1]);

			minMax = MathUtils.getMinMax(yCoord);
			gravityCenter.setMinY(minMax[0]);
			gravityCenter.setMaxY(minMax[1]);

			detectedPeaks.add(gravityCenter);
		}
		return nPoints;

	}

	// Flood fill of the connected set bits starting at the given pixel; the
	// loop walks towards lower yPixel values.
	private static void scanBitmask(boolean[] peakPos, int height, int width,
			int xPixel, int yPixel, LinkedList<Point> yPos) {

		// The != bounds tests work because each step moves by exactly one. Each bit is cleared
		// before recursing, so no cell is visited twice. Three directions recurse, and the fourth,
		// column-1, continues the loop instead of adding another call.
		while (true) {
			if (!(xPixel >= 0 && yPixel >= 0 && yPixel != width && xPixel != height))
				return;
			if (!peakPos[xPixel * width + yPixel])
				return;
			else
				peakPos[xPixel * width + yPixel] = false;

			// Stored as (column, row).
			yPos.add(new Point(yPixel, xPixel));

			scanBitmask(peakPos, height, width, xPixel + 1, yPixel, yPos);
			scanBitmask(peakPos, height, width, xPixel - 1, yPixel, yPos);
			scanBitmask(peakPos, height, width, xPixel, yPixel + 1, yPos);
			yPixel--;
		}

	}
	
	
	
	/**
	 * Estimates noise from the median absolute deviation around the mean. Points whose raw value
	 * exceeds minSigma times that estimate are flood-filled, and each region of 9 or more points
	 * reports its highest point.
	 */
	public static Peak2D[] simpleThresholdedPeakDetection(double[] yVal, int nbY, int nbX, double minSigma){
		double totalY = 0;
		double[] ysData = yVal.clone();

		for (int y=0; y<ysData.length; y++)

			totalY += ysData[y];

		totalY /= ysData.length;

		for (int y = 0; y<ysData.length; y++) {

			ysData[y] = Math.abs(ysData[y]-totalY);
		}

		// Sorting the copy gives the median; positions are still taken from the unsorted yVal
		// below.
		Arrays.sort(ysData);
		int sLengthD2;
		double noiseSD = 0;

		if ((ysData.length)%2==1) {
			sLengthD2 = (ysData.length-1)/2;
			// Dividing by 0.6745 scales a median absolute deviation to a standard deviation for
			// normally distributed noise. Sorted deviations [0.1, 0.2, 0.3, 0.5, 2] give
			// 0.3/0.6745 ≈ 0.445.
			noiseSD =ysData[sLengthD2]/.6745;
		} else {
			sLengthD2 = ysData.length/2;
			// For even lengths the two middle values are averaged; for length 4 these are indices
			// 1 and 2.
			noiseSD = 0.5*(ysData[sLengthD2]+ysData[sLengthD2-1])/0.6745;
		}

		boolean[] peakPos = new boolean[ysData.length];
		Arrays.fill(peakPos, false);

		// threshold at minSigma times the noise level
		double maxVl =  noiseSD*minSigma;

		int numberPeaks = 0;
		for (int i = 0; i < yVal.length; i++) {
			// Only the positive side is tested, against raw values rather than deviations.
			if (yVal[i] > maxVl) {
				peakPos[i] = true;
				numberPeaks++;
			}
		}
		int pixelPos = 0;
		LinkedList<Peak2D> detectedPeaks = new LinkedList<Peak2D>();
		while (numberPeaks != 0) {
			while (pixelPos < peakPos.length && !(peakPos[pixelPos])) {
				pixelPos++;
			}
			if (pixelPos == peakPos.length)
				break;
			int additionalPeaks = extractAreaST(yVal, peakPos, pixelPos, nbY, nbX, detectedPeaks, maxVl);
			numberPeaks = numberPeaks - additionalPeaks;
		}
		
		// Returns null when no region reaches 9 points.
		Peak2D[] nmrPeaks = null;

		int nbPeaks2D = detectedPeaks.size();
		if (nbPeaks2D > 0) {
			nmrPeaks = new Peak2D[nbPeaks2D];

			for (int i = 0; i < nbPeaks2D; i++) {
				nmrPeaks[i] = detectedPeaks.removeFirst();
			}
				return nmrPeaks;
		}

		return nmrPeaks;	
	}
	
	/**
	 * Same region handling as extractArea, but the peak sits on the region's highest point and
	 * carries that point's intensity instead of the summed intensity.
	 */
	private static int extractAreaST(double[] yVal, boolean[] peakPos,
			int pixelPos, int nbY, int nbX, LinkedList<Peak2D> detectedPeaks,
			double d) {
		int xPixel, yPixel;
		xPixel = (int) (pixelPos / nbX);
		yPixel = pixelPos % nbX;

		LinkedList<Point> yPos = new LinkedList<Point>();
		scanBitmask(peakPos, nbY, nbX, xPixel, yPixel, yPos);

		double[] xCoord = new double[yPos.size()];
		double[] yCoord = new double[yPos.size()];
		double[] zCoord = new double[yPos.size()];

		int nPoints = yPos.size();

		double sumYZ = 0;
		double sumXZ = 0;
		double sumZ = 0;

		double maxZ = Double.MIN_VALUE;
		int maxPointIdx = -1;
		if (nPoints >= 9) {
			// Prints each accepted region's size to standard output.
			System.out.println("nValues=" + nPoints);
			for (int i = 0; i < nPoints; i++) {
				Point dP = yPos.removeFirst();
				xCoord[i] = dP.x;
				yCoord[i] = dP.y;
				zCoord[i] = yVal[dP.y * nbX + dP.x];
				sumYZ += yCoord[i] * zCoord[i];
				sumXZ += xCoord[i] * zCoord[i];
				sumZ += zCoord[i];

				if (zCoord[i] > maxZ) {
					maxZ = zCoord[i];
					maxPointIdx = i;
				}
			}
		} else
			return nPoints;

		if (maxPointIdx != -1) {
			Peak2D peak = new Peak2D(sumXZ / sumZ, sumYZ / sumZ, zCoord[maxPointIdx]);

			// the reported peak is the highest point of the area
			peak = new Peak2D(xCoord[maxPointIdx], yCoord[maxPointIdx], zCoord[maxPointIdx]); 
			
			// The bounds still span the whole region, even though the position is a single point.
			double[] minMax = MathUtils.getMinMax(xCoord);
			peak.setMinX(minMax[0]);
			peak.setMaxX(minMax[1]);

			minMax = MathUtils.getMinMax(yCoord);
			peak.setMinY(minMax[0]);
			peak.setMaxY(minMax[1]);

			detectedPeaks.add(peak);
		}
		return nPoints;

	}
}
