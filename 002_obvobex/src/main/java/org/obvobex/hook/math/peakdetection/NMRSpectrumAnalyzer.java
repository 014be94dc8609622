package org.obvobex.hook.math.peakdetection;

import java.util.Stack;

import org.obvobex.hook.math.util.MathUtils;

/**
 * This is a quick peak analyzer for 1D NMR spectra.
 */
public class NMRSpectrumAnalyzer {
	/* control variable for debugging */
	public final static boolean isDebug = false;
	
	/**
	 * Computes some basic statistics (mean, standard deviation, skewness) on
	 * each peak range of the baseline subtracted spectrum, and collects the
	 * zero-crossings of its derivative inside that range.
	 * 
	 * @param xVals
	 *            The x values of the spectrum
	 * @param spectrum
	 *            The spectrum to be analyzed
	 * @param peakList
	 *            The list of peak regions
	 */
	public static void analyze(double[] xVals,double[] spectrum, AsymmetricPeak[] peakList) {
		//first we apply a quick baseline subtraction
		int i;
		int n = spectrum.length;
		double[] spectrumSubtracted = new double[n];
		// Subtracting a smoothed baseline keeps a slow offset from shifting the peak statistics
		// and the derivative crossings. 10e3 is 10000.
		double[] baseline = BaselineCorrection.haarWhittakerBaselineCorrection(spectrum, 40, 10e3);
		for(i=0;i<n;i++)
			spectrumSubtracted[i] = spectrum[i] - baseline[i];
		//then we do a quick calculation of the derivative by wavelet method
		double[] spectrumDerivative = MathUtils.waveletDerivative(spectrumSubtracted,5);
		
		int startIndex;
		int endIndex;
		Stack<Integer> xCrossings;
		//then we identify all differential zero-crossings in each peak range
		PeakRange[] peakRanges = new PeakRange[peakList.length];
		for(i=0;i<peakRanges.length;i++){
			//the rough peak range
			peakRanges[i] = new PeakRange();
			// Peak bounds are rounded to the nearest sample index. Both ends are inclusive and
			// must lie inside the spectrum.
			peakRanges[i].start = (int)Math.round(peakList[i].getPeakStart());
			peakRanges[i].end = (int)Math.round(peakList[i].getPeakEnd());
			endIndex = peakRanges[i].end;
			startIndex = peakRanges[i].start;
				
			//in the peak range, scan for differential zero crossings
			MathUtils.getSeriesStats(spectrumSubtracted,peakRanges[i].start,peakRanges[i].end-peakRanges[i].start+1);
			xCrossings = new Stack<Integer>();
			for(int j=peakRanges[i].start+1;j<=peakRanges[i].end;j++){
				// Only a strictly negative product counts as a sign change between neighbours, so
				// a derivative sample that is exactly zero is never recorded. j starts one past
				// the range start so j-1 stays inside the range.
				if(spectrumDerivative[j-1]*spectrumDerivative[j] < 0){
					xCrossings.add(new Integer(j));
				}
			}
		}
	}
}
