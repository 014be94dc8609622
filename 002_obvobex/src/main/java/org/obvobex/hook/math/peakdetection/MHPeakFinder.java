package org.obvobex.hook.math.peakdetection;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Stack;

import javax.imageio.ImageIO;

import org.obvobex.hook.ComplexSpectrumBuffer;
import org.obvobex.hook.FourierTransform;
import org.obvobex.hook.RealFourierTransform;
import org.obvobex.hook.math.fft.Convolution;
import org.obvobex.hook.math.fft.FTUtils;
import org.obvobex.hook.math.functions.MexicanHat;
import org.obvobex.hook.math.util.MathUtils;

/**
 * Peak finder based on a continuous wavelet transform with the Mexican hat wavelet. Each scale's
 * coefficients come from an FFT convolution. Local maxima are linked across scales into ridges,
 * and a ridge becomes a peak only if it passes the SNR test. Call setData first, then setScales if
 * needed, then getPeaks.
 */
public class MHPeakFinder {

    private static final boolean isDebug = false;

	// definitions related to the original input data
    private double[] xData = null;
    private double[] yData = null;
    
    private static final double ridgeSNR = 2.0;
    private double initialThreshold;
    
    private static final int minimumWaveletSamples = 80;
	private double minimumScale;
	private double maximumScale;
	private double deltaScale;
	private int nScales;

	// wavelet transform specific data
	private double[][] waveletCoefficients = null;
	private double[] waveletScales = null;
	private int[] waveletEvaluations = null;

	/*
	 * default constructor - sets the initial threshold and the default scales.
	 */
	public MHPeakFinder() {
		initialThreshold = 0;
		setScales(1,64,1); //default
	}

	public void setData(double[] xValues, double[] yValues) {
		// The arrays are cloned, so the reversal below never alters the caller's arrays. getDeltaX
		// needs at least two samples.
		this.xData = xValues.clone();
		this.yData = yValues.clone();
		
		// check if data is arranged in decreasing order, e.g. NMR/IR/UV spectra
		if (getDeltaX() < 0) {
			// reverse arrays
			System.out.println("reversing data");
			
			// Swapping the first half with the mirrored second half reverses the whole array. For
			// length 5, n=2 swaps 0<->4 and 1<->3, and the middle sample stays put.
			int n = xValues.length/2;
			for (int i=0; i<n; i++) {
				// xValues
				double s1 = xData[xData.length-1-i];
				xData[xData.length-1-i] = xData[i];
				xData[i] = s1;
				// yValues
				double s2 = yData[yData.length-1-i];
				yData[yData.length-1-i] = yData[i];
				yData[i] = s2;
			}
		}
	}
	
	public void setScales(double minimum, double maximum, double delta) {
		if ((minimum < 0) || (maximum < 0) ) // scales cant be negative
			throw new IllegalArgumentException("Wavelet scales need to be positive");
		if (maximum < 0 || maximum < 0 )
			throw new IllegalArgumentException();
			
		minimumScale = minimum;
		maximumScale = maximum;
		deltaScale = delta;
		// The defaults (1,64,1) give round(63/1+1)=64 scales, and scale i is minimumScale +
		// i*deltaScale.
		nScales = (int) Math.round((maximumScale - minimumScale)/deltaScale+1);
	}
	
	private double getDeltaX() {
		// This assumes evenly spaced x values. A negative result means the data are in descending
		// order.
		return xData[1]-xData[0];
	}
	
	private void doWaveletTransform() {
		// perform Fourier transformation of input data
		int n = xData.length;
		RealFourierTransform rFT  = new RealFourierTransform(n);
		FourierTransform cFT  = new FourierTransform(n);
			
		ComplexSpectrumBuffer rData = new ComplexSpectrumBuffer();
		rFT.transform(yData.clone(),rData);
		// expand Fourier transform to full complex vector
		
		ComplexSpectrumBuffer rDataF = FTUtils.expandRealFourierTransform(rData);

        
		// Obtain support region for mother wavelet
		MexicanHat mh = new MexicanHat();
		double[] supportRegion = mh.getSupportRegion();

		// Calculate the distance in wavelet space which is represented by the
		// difference in x-space
		double deltaX = getDeltaX();
		// One sample step maps to the support width divided by minimumWaveletSamples in wavelet
		// argument. So at scale 1, 80 samples span the whole support region, and at scale a they
		// span a/1 times as many.
		double deltaW = (supportRegion[1] - supportRegion[0])/(deltaX * minimumWaveletSamples);

		waveletScales = new double[nScales];
        waveletEvaluations = new int[nScales];
        waveletCoefficients = new double[nScales][];

     // A temporary vector for the wavelet data
     double[] waveletData = new double[n];

     // Transform buffer for wavelet data in Fourier space 
     ComplexSpectrumBuffer wData = new ComplexSpectrumBuffer();
     
     for (int npi = 0; npi < nScales; npi++) {
         double av = minimumScale + npi * deltaScale;
         waveletScales[npi] = av;
         // Dividing by sqrt(scale) keeps coefficients comparable between scales.
         double pref = Math.sqrt(av);
         
		 double nUpper = Math.abs(mh.eval(supportRegion[1])/pref);
		 
		 // Extend the number of samples until the scaled wavelet falls below the support boundary value
	     double liminf = Math.abs(mh.eval(supportRegion[1]));
	     // minimumWaveletSamples/2 is integer division (40). At scale 2 this starts at
	     // round(80)+1=81 samples, then grows while the scaled wavelet still exceeds the mother
	     // wavelet's value at the support edge.
	     int nMax = (int) Math.round(minimumWaveletSamples / 2 * av) + 1;
	     while ((Math.abs(mh.eval(nMax * deltaX * deltaW / av)/pref) > liminf)) nMax = nMax + 1;
	     nMax = Math.min(nMax, (n - 1) / 2);
	     
	     // remember the number of evaluations
	     waveletEvaluations[npi] = nMax;
	         
	     // Generate wavelet sample vector
	     Arrays.fill(waveletData, 0.0);
	     // The wavelet is stored symmetrically, with negative offsets wrapped to the end of the
	     // array. The circular convolution then stays centred, so coefficient k lines up with
	     // sample k. nMax must stay at most (n-1)/2 so the two halves do not overlap.
	     waveletData[0] = mh.eval(0)/pref;
	     for (int n1 = 1; n1 <= nMax; n1++) {
	    	 double v = mh.eval(n1*deltaX*deltaW/av)/pref;
	    	 waveletData[n1] = v;
	    	 waveletData[waveletData.length-n1] = v;
	     }

		// Transform wavelet function
		rFT.transform(waveletData, wData);
		
		// The wavelet is expanded to the full complex length so it matches rDataF for the
		// element-wise product.
		wData = FTUtils.expandRealFourierTransform(wData);
		
		// Calculate wavelet coefficients for current scale

		ComplexSpectrumBuffer sPrComplex =  Convolution.convoluteTransforms(rDataF,wData);
		
		// transform back to signal space
		cFT.inverseTransform(sPrComplex);
		

		
		// Save coefficients to array
		waveletCoefficients[npi] = sPrComplex.real.clone();
		
		// Renormalize by the number of samples
		MathUtils.scaleVectorI(waveletCoefficients[npi],0,n,((double)1)/n);
     }

	}
	
	
	/*
	 * Extract the peak locations
	 */

	public AsymmetricPeak[] getPeaks() {

		// Calculate the wavelet matrix
		doWaveletTransform();

		//find ridges
		PeakSearchState[] ridgev = null;
		ridgev = detectRidges();

		//Analyze ridge list
		return analyzeRidges(ridgev);
	}
	
	/*
	 * Analyze the detected ridge list and keep the ridges whose peaks pass the SNR test. 
	 */
	private AsymmetricPeak[] analyzeRidges(PeakSearchState[] ridgev) {
		AsymmetricPeak[] peaks = null;
		double[] momentsY = MathUtils.getAverageAndVariance(yData, 0, yData.length);
		momentsY[1] = Math.sqrt(momentsY[1]);
		
		Stack peaksStack = new Stack();
		
		System.out.println("ridges: "+ridgev.length);
		
		// find largest wavelet coefficient along each ridge
		for (int j=0; j<ridgev.length; j++) {
			PeakSearchState ssj = ridgev[j];

			// The scale along the current ridge is given by the scale of the largest wavelet coefficient of 
			// the ridge H_l = MAX_{(i,k)\in R_l} C_Psi(t_k,a_i)
			double maxom = Double.MIN_VALUE;
			int maxindex = 0;
			int zgscale = 0;
			for (int k = 0; k<ssj.peakIndices.length; k++) {
				// peakIndices are listed from the anchor scale downward, so entry k belongs to
				// scale index-k.
				if (waveletCoefficients[ssj.index-k][ssj.peakIndices[k]] > maxom) {
					maxom = waveletCoefficients[ssj.index-k][ssj.peakIndices[k]];
					maxindex = ssj.peakIndices[k];
					zgscale = ssj.index-k;
				}
			}
			
			// root of the wavelet at this scale, in x units
			double genRt = getPositiveRoot(waveletScales[zgscale]);
			
			// calculate bounds for SNR calculation as +/- 5 times the positive root
			// converted to samples
			int bounds = 5 * (int) Math.round(genRt/getDeltaX());
			int lowerb = maxindex - bounds;
			if (lowerb < 0) lowerb = 0;
			
			int higherb = maxindex + bounds;
			if (higherb > waveletCoefficients[0].length - 1) 
				higherb = waveletCoefficients[0].length - 1;

			// estimate the 0.95 quantile of the absolute wavelet coefficients of the first scale
			// within the vicinity of the peak location as noise level
			double[] vicinityVector = new double[higherb - lowerb + 1];
			for (int b = lowerb; b <= higherb; b++) {
				vicinityVector[b-lowerb] = Math.abs(waveletCoefficients[0][b]);
			}
			Arrays.sort(vicinityVector);
			// Question: is linear interpolation necessary here?
			double noiseLevel = vicinityVector[(int) Math.round(0.95d * (vicinityVector.length - 1))];
			double snr = maxom/noiseLevel;
			
			// calculate statistics on current convolution
			double[] mmy = MathUtils.getRobustMeanAndStddev(yData, lowerb, higherb-lowerb+1);
			
			// if SNR is greater than 2 and the intensity exceeds the local robust stddev, then convert to peak object
			if ( (snr > ridgeSNR) && (yData[maxindex] > mmy[1]) ) {
	            AsymmetricPeak curPeak = new AsymmetricPeak();
	            curPeak.addPeakLocation(xData[maxindex]);
	            peaksStack.push(curPeak);
			}
			
		}		
		
		// Return peaks
		if (peaksStack.size()>0) {
			peaks = new AsymmetricPeak[peaksStack.size()];
			int pcount = 0;
			// Popping reverses the insertion order, and the sort then fixes the final order using
			// AsymmetricPeak's natural ordering.
			while (!peaksStack.isEmpty()) {
				peaks[pcount++] = (AsymmetricPeak) peaksStack.pop();
			}
			Arrays.sort(peaks);
			return peaks;
		}
		
		return peaks;
	}
	
	
	/*
	 * Helper Routine: Generate a human/machine readable wavelet coefficient table
	 */
	
	private void dumpWaveletCoefficientTable(double[][] waveletCoefficients, double[] data) {
		double maxVal = Double.MIN_VALUE;
		double minVal = Double.MAX_VALUE;
		// Find the value range of the coefficient matrix
		for (int i=0; i<waveletCoefficients.length; i++) {
			for (int j=0; j<waveletCoefficients[i].length; j++) {
				if (waveletCoefficients[i][j] > maxVal)
					maxVal = waveletCoefficients[i][j];
				if (waveletCoefficients[i][j] < minVal)
					minVal = waveletCoefficients[i][j];
			}
		}
		
		int sizex = 256*2;
		int sizey = waveletCoefficients.length;
		
		BufferedImage img = new BufferedImage(sizex,sizey,BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		int dj = data.length/sizex;
		for (int i=0; i<sizey; i++) {
			for (int j=0; j<sizex; j++) {
				int sampleBase = j * dj;
				double curAvg = 0;
				for (int k=0; k<dj; k++) {
					curAvg += waveletCoefficients[i][sampleBase + k];
				}
				curAvg = curAvg / dj;
				
				if (curAvg < 0) {
					Color negColor = new Color((float)(curAvg/minVal),0,0);
					g.setColor(negColor);
				} else {
					Color posColor = new Color(0,(float)(curAvg/maxVal),0);
					g.setColor(posColor);
				}
			}
		}
		double[] lDat = new double[sizex];
		for (int i=0; i<sizex; i++) {
			lDat[i] = 0;
			for (int l=0; l<dj; l++) {
				lDat[i] += data[i*dj+l]; 
			}
			lDat[i] = lDat[i] / dj;
		}
		MathUtils.normalizeDataI(lDat);
		g.setColor(Color.WHITE);
		for (int i=1; i<sizex; i++) {
			g.drawLine(i-1, (int) ((sizey-1)*(1-lDat[i-1])), i, (int) ((sizey-1)*(1-lDat[i])));
		}
		try {
			ImageIO.write(img, "png", new File(this.getClass().getName()+"_waveletCoeffs.png"));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Ridges are traced from the coarsest scale down to scale 1. Each maximum links to the nearest
	 * maximum in the next finer scale, within that scale's waveletEvaluations. Linked maxima are
	 * removed, so each one joins at most one ridge. Maxima of scale 0 never start a ridge.
	 */
	private PeakSearchState[] detectRidges() { 
		
		// Detect peaks in each scale
        LinkedList[] scaleRidge = new LinkedList[nScales];
        
        for (int nc = 0; nc < nScales; nc++) { 
            scaleRidge[nc] = new LinkedList();
            
            int width = (int) (waveletEvaluations[nc] * 0.8);
            
    		// The search window is [nMax, n-nMax). This excludes the edge samples, where the
    		// wrapped wavelet reaches across the array ends. The minimum peak separation is 80% of
    		// nMax.
    		findPeaks(waveletCoefficients[nc], waveletEvaluations[nc], this.waveletCoefficients[nc].length - waveletEvaluations[nc], width, scaleRidge[nc]);
        }

        
         LinkedList sRidgev = new LinkedList();
        // Detect ridges starting from the highest scale running to the
        // first scale by linking local maxima in fine scales 
         for (int nc = nScales-1; nc > 0; nc--) {
        	
        	while (scaleRidge[nc].size()>0) {
        		// get anchor point
        		Integer anchor = (Integer) scaleRidge[nc].getFirst();
        		
        		int cwindow = nc;
 
        		// Start with anchor point, and move down the wavelet scales
        		// until no close maximum is found or the first scale is reached
        		Integer currentAnchor = anchor;
        		LinkedList currentRidge = new LinkedList();
        		while (true) {
        			scaleRidge[cwindow].remove(currentAnchor);
    			
        			cwindow--;

        			currentRidge.add(currentAnchor);
        			// the maximum proximity allowed in the next finer scale
        			int dPro = waveletEvaluations[cwindow];
        			Integer closest = null;
        			// Find closest point in iterated finer scale max. list.
        			Iterator smFit = scaleRidge[cwindow].iterator();
        			while (smFit.hasNext()) {
        				Integer curpt = ((Integer) smFit.next());
        				// The comparison is strict and dPro shrinks, so the nearest maximum wins
        				// and ties keep the one met first.
        				if (Math.abs(curpt.intValue()-currentAnchor.intValue()) < dPro) {
        					dPro = Math.abs(curpt.intValue()-currentAnchor.intValue());
        					closest = curpt;
        				}
        			}
        			currentAnchor = closest;
        			if (closest == null) {
        				//finalize this ridge
        				break;
        			}
        			// Reaching scale 0 ends the ridge after taking that scale's point, because
        			// there is no finer scale to search.
        			if (cwindow <= 0) {
        				// finalize this global maxima as well
    					if (closest != null) {
    						currentRidge.add(closest);
    						// remove this final point from the list to prevent it from being added again
    						scaleRidge[cwindow].remove(closest);
    					}
    					break;
        			}
            	}
        		// Objectify this ridge
        		PeakSearchState zgRidge = new PeakSearchState(this);
        		zgRidge.index = nc; // scale index for window

        		zgRidge.peakIndices = new int[currentRidge.size()];
        		int wpi = 0;

        		Iterator pintIt = currentRidge.iterator();
        		while (pintIt.hasNext()) {
        			zgRidge.peakIndices[wpi++] = (int) ((Integer)pintIt.next());
        		}

        		// A ridge must be longer than 20% of the scale count. With 64 scales that means at
        		// least 13 points.
        		if ((zgRidge.peakIndices == null ? 0 : zgRidge.peakIndices.length) > nScales*0.2) { 
        			sRidgev.add(zgRidge);
         		}
        	}
        }

        PeakSearchState[] zgRidge = new PeakSearchState[sRidgev.size()];
        sRidgev.toArray(zgRidge);
        return zgRidge;
	}
	
	
	/*
	 * Approximate positive root of the mexican hat wavelet at the given scale, in x units
	 */
	private double getPositiveRoot(double scale) {
		// The root is taken as one tenth of the span that minimumWaveletSamples covers at this
		// scale. At scale 1 that is 8 samples.
		return scale * minimumWaveletSamples * getDeltaX() / 10.0;
	}
	
	/**
	 * findPeaks takes the strongest point of [windowStart, windowEnd), then excludes minWidth
	 * samples on each side of it. The left remainder is searched recursively and the right
	 * remainder by looping. Remainders of 2*minWidth+1 samples or fewer are not searched. Results
	 * are appended to peaksList, maximum first.
	 */
	private void findPeaks(double[] wavelet, int windowStart, int windowEnd, int minWidth, LinkedList peaksList) {
		int m = 0;
		
		int[] window = new int[]{windowStart,windowEnd};

		while ((m = findMaximum(wavelet, window[0], window[1])) != -1) {
			peaksList.addLast(new Integer(m));
			// divide and conquer
			// check first window bounds
			int[] winLeft = new int[] {window[0], m - minWidth - 1};
			if ((winLeft[1] - winLeft[0]) > minWidth*2 + 1) {
				findPeaks(wavelet, winLeft[0], winLeft[1], minWidth, peaksList);
			}
			int[] winRight = new int[] {m + minWidth + 1, window[1]};
			if ((winRight[1] - winRight[0]) > minWidth*2 + 1) {
				window[0] = winRight[0];
				window[1] = winRight[1];
			} else {
				return;
			}
		}
	}


	private int findMaximum(double[] series, int windowStart, int windowEnd) {
		return FindGlobalMaximumSNR(series, windowStart, windowEnd);
	}

	/**
	 * Returns -1 in three cases: fewer than 5 samples, no value above initialThreshold, or the
	 * maximum below ridgeSNR times the window's population standard deviation. The maximum itself
	 * is compared, not its distance from the mean.
	 */
	private int FindGlobalMaximumSNR(double[] afCurrentQuery, int windowStart, int windowEnd) {
		int retIndex = -1;
		
		// Initialize
		double maval = initialThreshold;
		int windowLength = 0;
	
		double u = 0;
		double v = 0;
		
		for (int k = windowStart; k<windowEnd; k++){
			   u = u + afCurrentQuery[k];
			   v = v + afCurrentQuery[k] * afCurrentQuery[k];
			   windowLength++;
			   
		       if (afCurrentQuery[k] > maval  ) {	   
		    	   maval = afCurrentQuery[k];
			       retIndex = k;
		       }
		}
		
		// safety net
		if (windowLength < 5) {
			return -1;
		}
		
		double meanVal  = u / windowLength;       
		double stdev = Math.sqrt( v / windowLength - meanVal * meanVal );
	
		// below the SNR threshold
		if ((maval / stdev) < ridgeSNR) {
			retIndex = -1;
		}
	
		return retIndex;
	}

    public static void main(String[] args) {
    }
}
