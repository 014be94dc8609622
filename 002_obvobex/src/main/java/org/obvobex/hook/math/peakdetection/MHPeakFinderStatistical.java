package org.obvobex.hook.math.peakdetection;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedList;

import javax.imageio.ImageIO;

import org.obvobex.hook.ComplexSpectrumBuffer;
import org.obvobex.hook.FourierTransform;
import org.obvobex.hook.RealFourierTransform;
import org.obvobex.hook.math.fft.Convolution;
import org.obvobex.hook.math.fft.FTUtils;
import org.obvobex.hook.math.functions.MexicanHat;
import org.obvobex.hook.math.util.MathUtils;

/**
 * Uses the same wavelet convolution as MHPeakFinder. Here every scale is thresholded into a 0/1
 * mask in place, and the masks are summed. Each run of marked samples becomes one peak, located at
 * the largest y inside the run.
 */
public class MHPeakFinderStatistical {

	// definitions related to the original input data
    private double[] xData = null;
    private double[] yData = null;
        
    private final static boolean isDebug = false;
    // basic wavelet convolution settings 
    private int minimumWaveletSamples = 60;
	private double minimumScale;
	private double maximumScale;
	private double deltaScale;
	private int nScales;

	// wavelet transform specific data
	private double[][] waveletCoefficients = null;
	private double[] waveletScales = null;
	private int[] waveletEvaluations = null;
	
	private int[] peakBitmask;

	/*
	 * default constructor - resets the data and sets the default scales.
	 */
	public MHPeakFinderStatistical() {
		xData = null;
		yData = null;
		waveletCoefficients = null;
		waveletScales = null;
		waveletEvaluations = null;
		
		setScales(1,20,1); // default
	}

	public void setData(double[] xValues, double[] yValues) {
		// The arrays are not copied, so a descending input is reversed in the caller's own arrays.
		this.xData = xValues;
		this.yData = yValues;
		
		// check if data is arranged in decreasing order, e.g. NMR/IR/UV spectra
		if (getDeltaX() < 0) {
			// reverse arrays
			System.out.println("reversing data");
			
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

		nScales = (int) Math.round((maximumScale - minimumScale)/deltaScale+1);
	}
	
	private double getDeltaX() {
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
		double deltaW = (supportRegion[1] - supportRegion[0])/(deltaX * minimumWaveletSamples);

		waveletScales = new double[nScales];
        waveletEvaluations = new int[nScales];
        waveletCoefficients = new double[nScales][];

     // A temporary vector for the wavelet data
     double[] waveletData = new double[n];

     // Transform buffer for wavelet data in Fourier space 
     ComplexSpectrumBuffer wData = new ComplexSpectrumBuffer();
     
     // peakBitmask is scratch space in analyzeTransform and is later reused in extractPeaks to
     // count, per sample, how many scales marked it.
     peakBitmask = new int[n];
     
     for (int npi = 0; npi < nScales; npi++) {
         double av = minimumScale + npi * deltaScale;
         waveletScales[npi] = av;
         double pref = Math.sqrt(av);
         
		 double nUpper = Math.abs(mh.eval(supportRegion[1])/pref);
		 
		 // Extend the number of samples until the scaled wavelet falls below the support boundary value
	     double liminf = Math.abs(mh.eval(supportRegion[1]));
	     // This is integer division, so 60 gives 30 and 61 also gives 30.
	     int nMax = (int) Math.round(minimumWaveletSamples / 2 * av) + 1;
	     while ((Math.abs(mh.eval(nMax * deltaX * deltaW / av)/pref) > liminf)) nMax = nMax + 1;
	     nMax = Math.min(nMax, (n - 1) / 2);
	     
	     // remember the number of evaluations
	     waveletEvaluations[npi] = nMax;
	         
	     // Generate wavelet sample vector
	     Arrays.fill(waveletData, 0.0);
	     waveletData[0] = mh.eval(0)/pref;
	     for (int n1 = 1; n1 <= nMax; n1++) {
	    	 double v = mh.eval(n1*deltaX*deltaW/av)/pref;
	    	 waveletData[n1] = v;
	    	 waveletData[waveletData.length-n1] = v;
	     }
	     
		// Output of the first wavelet
		if (npi==0) {
			try {
		        // Rewrites testWavelet.dat in the working directory on every transform.
		        PrintStream sr = new PrintStream("testWavelet.dat");
				for (int i=0; i < n; i++) {
					sr.println((i*Math.abs(deltaX)+"\t"+waveletData[i]));
				}
				sr.close();
			} catch (FileNotFoundException ex) {
		        ex.printStackTrace();
			}
		}
 
		// Transform wavelet function
		rFT.transform(waveletData, wData);
		
		wData = FTUtils.expandRealFourierTransform(wData);
		
		// Calculate wavelet coefficients for current scale

		ComplexSpectrumBuffer sPrComplex =  Convolution.convoluteTransforms(rDataF,wData);
		
		// transform back to signal space
		cFT.inverseTransform(sPrComplex);

		// Save coefficients to array
		waveletCoefficients[npi] = sPrComplex.real.clone();
		
		// Renormalize by the number of samples
		MathUtils.scaleVectorI(waveletCoefficients[npi],0,n,((double)1)/n);
		
		// perform analysis on each subsequently calculated wavelet transform
		analyzeTransform(npi);
     }

	}
	
	
	/*
	 * Apply universal threshold to detect peaks
	 */
	private void analyzeTransform(int curScaleIndex) {
		int n = waveletCoefficients[curScaleIndex].length;
		double[] mmy = MathUtils.getRobustMeanAndStddev(waveletCoefficients[curScaleIndex], 0, n);
				
		// Reset the Bitmap for the current wavelet transform
		Arrays.fill(peakBitmask, 0);
		
		// This is the universal threshold sigma*sqrt(2 ln n). For n=1024, sqrt(2*6.93)=3.72 robust
		// standard deviations.
		double uthreshold = mmy[1]* Math.sqrt(2*Math.log(n));
		
		int SpCount = 0;
		double AvSp = 0;
		for (int i=0; i<n; i++) {
			if (waveletCoefficients[curScaleIndex][i] > uthreshold) {
				AvSp += waveletCoefficients[curScaleIndex][i];
				peakBitmask[i] = 1;
				SpCount++;
			}
		}
		if (SpCount == 0) {
			Arrays.fill(waveletCoefficients[curScaleIndex], 0);
			return;
		}
		AvSp /= SpCount;
		
		// For n=1024 and SpCount=100, this is log(10.24-1)=2.224.
		double var = -6.612624+Math.log((double)n/SpCount-1);
		double mutheta = AvSp/2+mmy[1]*mmy[1]/AvSp * var;
		
		// Convert signal thresholds to binary peak mask
		for (int i=0; i<n; i++) {
			// Values equal to mutheta count as marked (1).
			if (waveletCoefficients[curScaleIndex][i] < mutheta) {
				waveletCoefficients[curScaleIndex][i] = 0; 
			} else {
				waveletCoefficients[curScaleIndex][i] = 1;
			}
		}
	}

	/*
	 * Extract the peak locations
	 */
	public AsymmetricPeak[] getPeaks() {

		// Calculate the wavelet matrix
		doWaveletTransform();
		
		// extract peaks
		return extractPeaks();
	}
	
	private AsymmetricPeak[] extractPeaks() {
		Arrays.fill(peakBitmask, 0);
		for (int curScaleIndex=0; curScaleIndex<nScales; curScaleIndex++) {
			for (int i=0; i<waveletCoefficients[curScaleIndex].length; i++) {
				peakBitmask[i] += (int) waveletCoefficients[curScaleIndex][i];
			}
		}
		LinkedList peakLocations = new LinkedList();
		// Collect runs of consecutive marked samples
		for (int index = 0; index < peakBitmask.length; index++) {
			if (peakBitmask[index] > 0) {
				Point curPoint = new Point();
				curPoint.x = index;

				// When a run ends before the last sample, index stops on the first unmarked
				// sample, so y is the run's last marked sample. The outer increment then steps
				// past that unmarked sample.
				while((index < peakBitmask.length-1) && (peakBitmask[++index] > 0)) {
					// nop
				}
				curPoint.y = (peakBitmask[index] > 0) ? index : index-1;
				peakLocations.add(curPoint);
			}
		}
		
		int pLSize = peakLocations.size();
		LinkedList resPeaks = new LinkedList();
		
		for (int i = 0; i < pLSize; i++) {
			Point curPeakLoc = (Point) (peakLocations.removeFirst());
			AsymmetricPeak zgPeak = new AsymmetricPeak();
			zgPeak.setPeakStart(xData[curPeakLoc.x]);
			zgPeak.setPeakEnd(xData[curPeakLoc.y]);
			
			// locate global maximum
			int peakMax = MathUtils.findGlobalMaximumIndex(yData, curPeakLoc.x, curPeakLoc.y);
			if (peakMax != -1) {
				zgPeak.addPeakLocation(xData[peakMax]);
				resPeaks.add(zgPeak);
			}
		}
		
		// Returns an empty array, never null, when nothing is found.
		return (AsymmetricPeak[]) resPeaks.toArray(new AsymmetricPeak[resPeaks.size()]);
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
		
		// draw signal curve for reference purposes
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

	public int getMinimumWaveletSamples() {
		return minimumWaveletSamples;
	}
	public void setMinimumWaveletSamples(int minimumWaveletSamples) {
		this.minimumWaveletSamples = minimumWaveletSamples;
	}

}
