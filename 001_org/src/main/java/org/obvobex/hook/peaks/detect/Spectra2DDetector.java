/*
 * Finds 2D NMR signals. Every subspectrum is copied into one row-major buffer, one row per
 * subspectrum. The buffer is smoothed by convolving it with a fixed 9x9 kernel through 2D FFTs,
 * and filtered values below a negative offset are marked. The offset comes from the spread of
 * neighbouring filtered values. Marked pixels are grouped into 4-connected regions, each reduced
 * to an intensity-weighted peak, and peaks are clustered by scaled distance into NMRSignal2D
 * objects. The pulse sequence parameter chooses sign handling, spread factor and extra steps:
 * cosy/tocsy add diagonal minima and symmetry enhancement, jres uses a looser threshold, and the
 * rest are cleaned.
 */
package org.obvobex.hook.peaks.detect;

import java.awt.Point;
import java.util.Arrays;
import java.util.LinkedList;

import app.workpool.TaskSlot;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import org.obvobex.hook.FourierTransform;
import org.obvobex.hook.math.peakdetection.HeteroNuclearPeakOptimizer;
import org.obvobex.hook.math.peakdetection.HomoNuclearPeakOptimizer;
import org.obvobex.hook.math.SignalUtils;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.signal.NMRSignal2D;
import org.obvobex.hook.nemo.signal.Peak2D;

public final class Spectra2DDetector {
	
	/**
	 * The centre weights are strongly negative and the ring is positive, so a narrow positive bump
	 * becomes a dip in the filtered spectrum. This is why every threshold below selects values
	 * under a negative offset.
	 */
	private static double[][] kernel = new double[][] {
		{0,0,1,2,2,2,1,0,0},
		{0,1,4,7,7,7,4,1,0},
		{1,4,5,3,0,3,5,4,1},
		{2,7,3,-12,-23,-12,3,7,2},
		{2,7,0,-23,-40,-23,0,7,2},
		{2,7,3,-12,-23,-12,3,7,2},
		{1,4,5,3,0,3,5,4,1},
		{0,1,4,7,7,7,4,1,0},
		{0,0,1,2,2,2,1,0,0}
	};
	
	
	/**
	 * Detects peaks, their cluster and converts them to signals
	 * 
	 * @data the spectrum to be analyzed
	 */

	public static NMRSignal2D[] detectSignals2D(SpectraData data, double relativeOffset){
		// Only the magnitude of relativeOffset is used, and zero is replaced by 1, so the
		// sensitivity passed on is always positive.
		if (relativeOffset==0)
			relativeOffset=1;
		if (relativeOffset<0)
			relativeOffset=-relativeOffset;
		// Read nbpoints and nbsubspectra
		final int nbPoints = data.getNbPoints();
		final int nbSubSpectra = data.getNbSubSpectra();
		
		// Point j of subspectrum i is stored at i*nbPoints+j, so rows are subspectra and columns
		// are points.
		double[] buffer = new double[nbPoints*nbSubSpectra];
		
		// determine if we look at sign positive or negative 
		String parPS = data.getParamString(".PULSE SEQUENCE","undef");
		boolean positive=false;
		// String.matches must match the whole string, so "^cosy.*" accepts any value beginning
		// with lowercase "cosy"; the match is case-sensitive.
		if ((parPS.matches("^cosy.*"))||(parPS.matches("^tocsy.*"))) positive=true;
		
		// copy data to buffer
		double[] proValues = new double[nbPoints];
		for (int i=0; i<nbSubSpectra; i++) {
			data.setActiveElement(i);
			for (int j=0; j<nbPoints; j++) {
				if (positive) 
					buffer[i*nbPoints+j]=data.getY(j)>0 ? data.getY(j) : 0;
				else
					buffer[i*nbPoints+j] = Math.abs(data.getY(j));
				proValues[j]+=buffer[i*nbPoints+j];
			}
		}
				
		// determine the width of the peaks
		double spreadFactor = 1.5;
		// With relativeOffset 1 the threshold factor is 1.5 by default, 3.0 for hsqc and 3.8 for
		// hmbc.
		if (parPS.matches("^hsqc.*")) spreadFactor = 3.0;
		if (parPS.matches("^hmbc.*")) spreadFactor = 3.8;

		NMRSignal2D[] signals;
		
		if (positive) {
			Peak2D[] peaks = extractPeaks(buffer, filterSpectrum(buffer,nbSubSpectra,nbPoints), nbSubSpectra, nbPoints, relativeOffset*spreadFactor);
			// The tolerance is 24, compared against distances scaled by the $BF1/$BF2 parameters
			// in clusterToSignals.
			signals = clusterToSignals(peaks,data,2.4*10);
				
			/* additional peaks from the local minima of the filtered spectrum */		
			double[] filtered = filterSpectrum(buffer,nbSubSpectra,nbPoints);
			// A larger factor makes the offset more negative, so fewer points pass. With
			// relativeOffset 1 and spread 1.5 this is 2.0, against 1.5 for extractPeaks.
			double increment = relativeOffset*(spreadFactor+0.5);
			double offset;
			
			{
				double df2 = 0;
				for (int k=nbPoints*nbSubSpectra-2; k>=0; k--) 
					df2+=Math.pow(filtered[k]-filtered[k+1],2);
				df2=-Math.sqrt(df2);
				offset=df2*(increment/nbSubSpectra);
			}
			
			LinkedList<Peak2D> diagonalPeaks = new LinkedList<Peak2D>();
			
			for (int k=0; k<filtered.length; k++)
				if (filtered[k]<offset) {
					int y = (int)Math.floor(k/nbPoints);
					int x = k % nbPoints;
					// Border rows and columns are excluded so that all eight neighbours exist. A
					// point qualifies only if it is strictly lower than both horizontal neighbours
					// and than the three cells in each of the rows above and below.
					if ((y>0)&&(y+1<nbSubSpectra)&&(x+1<nbPoints)&&(x>0)&&
							((filtered[k]<filtered[k+1] && (filtered[k]<filtered[k-1])))) {
						
						// compare with the neighbours in the rows above and below
						int step = (y-1)*nbPoints+x;
						if ((filtered[k]<filtered[step-1])&&(filtered[k]<filtered[step])&&(filtered[k]<filtered[step+1])) {
							step = (y+1)*nbPoints+x;
							if ((filtered[k]<filtered[step-1])&&(filtered[k]<filtered[step])&&(filtered[k]<filtered[step+1])) {
								/* we also add the precise intensity at the diagonal postion */
								diagonalPeaks.add(new Peak2D(x,y,buffer[k]));
							}
						}					
					}
				}

			Peak2D[] hpeaks = null;
			
			// hpeaks stays null when no diagonal minimum is found, and clusterToSignals then
			// returns an empty array.
			int np=0;
			if ((np=diagonalPeaks.size())>0) {
				hpeaks = new Peak2D[np];
				for (int k=0; k<np; k++)
					hpeaks[k]=diagonalPeaks.removeFirst();
			}

			signals = HomoNuclearPeakOptimizer.enhanceSymmetry(signals,clusterToSignals(hpeaks,data,2.4*10));
			signals = HomoNuclearPeakOptimizer.enhanceSymmetry(signals,signals);
		} else {
			if (parPS.matches("^jres.*")) {
				Peak2D[] peaks;
				// The extra 0.1 makes the offset ten times less negative, so far more pixels pass.
				// A tolerance of 1 links only very close peaks.
				peaks = extractPeaks(buffer, filterSpectrum(buffer,nbSubSpectra, nbPoints), nbSubSpectra, nbPoints, relativeOffset*spreadFactor*0.1);
				signals = clusterToSignals(peaks,data,1);
			} else {
				Peak2D[] peaks;
				peaks = extractPeaks(buffer, filterSpectrum(buffer,nbSubSpectra, nbPoints), nbSubSpectra, nbPoints, relativeOffset*spreadFactor);
				// extractPeaks returns null when no region survives, so clean is skipped in that
				// case.
				if (peaks != null) peaks = HeteroNuclearPeakOptimizer.clean(peaks,0.05);
				signals = clusterToSignals(peaks,data,2.4*10);
			}
		}
		

		
		return signals;
	}
	
	
	/**
	 * Converts a 2d peaklist to 2d signals using distances between peaks 
	 *
	 * 
	 * @param peaks the peaks to be clustered
	 */
	private static NMRSignal2D[] clusterToSignals(Peak2D[] peaks, SpectraData data, double tolerance) {
		// A null list means no region produced a peak.
		if (peaks==null)
			return new NMRSignal2D[0];
				
		final int nbSubSpectra = data.getNbSubSpectra();
		
		double obs1SR =  data.getParamDouble("$BF1", 400);
		double obs2SR =  data.getParamDouble("$BF2", 100);

		double firstY =  Double.parseDouble(data.getParamString("firstY",""));
		double lastY =  Double.parseDouble(data.getParamString("lastY",""));
		// The y axis is assumed linear over the subspectra; firstY 0, lastY 200 and 256 rows give
		// 0.78125 units per row.
		double resolutionY = (lastY-firstY)/nbSubSpectra;
		
		data.setActiveElement(0);
		int kneg=0;
		// Pixel coordinates are converted in place: x through the spectrum's point-to-unit mapping
		// and y linearly. Peaks outside the y range [-1, 210) are zeroed and counted so they can
		// be left out below.
		for (int k=0; k<peaks.length; k++){
			peaks[k].setX(data.arrayPointToUnits(peaks[k].getX()));
			peaks[k].setY(firstY+resolutionY*peaks[k].getY());
			// Remove peaks outside the accepted y range
			if ((peaks[k].getY()<-1)||(peaks[k].getY()>=210)) {
				peaks[k].setX(0);
				peaks[k].setY(0);
				kneg++;
			}
		}

		Peak2D[] npeaks = new Peak2D[peaks.length-kneg];
		kneg=0;
		// The zero marker is recognised by either coordinate being exactly 0.
		for (int k=0; k<peaks.length; k++)
			if (peaks[k].getY() != 0 && peaks[k].getX() != 0)
				npeaks[kneg++]=peaks[k];
		peaks=npeaks;
		
		// Matrix that contains 1's in connections
		DoubleMatrix2D dataMatrix = DoubleFactory2D.sparse.make(peaks.length,peaks.length);

		// Coordinate differences are scaled by $BF1 and $BF2 (defaults 400 and 100). For example,
		// dx 0.01 and dy 0.1 give sqrt(4²+10²)≈10.8, which is below 24, so the two peaks are
		// linked. Both (j,k) and (k,j) are set, and the diagonal is always set.
		for (int j=0; j<peaks.length; j++) {
			for (int k=j; k<peaks.length; k++) {
				double distance = Math.sqrt(Math.pow((peaks[j].getX()-peaks[k].getX())*obs1SR, 2)
						+ Math.pow((peaks[j].getY()-peaks[k].getY())*obs2SR, 2));
				if (distance<tolerance) {
					dataMatrix.setQuick(j,k,1);
					dataMatrix.setQuick(k,j,1);
				}
			}
		}
		
		// Calculate linked clusters
		dataMatrix = TaskSlot.clusterLinkage(dataMatrix);
		
		// Each row of the linkage result is treated as one cluster, and a 1 in column k makes peak
		// k a member.
		NMRSignal2D[] signals = new NMRSignal2D[dataMatrix.rows()];
		
		data.setActiveElement(0);

		// loop through clusters and create signals
		for (int i=0; i<dataMatrix.rows(); i++) {
			signals[i] = new NMRSignal2D();
			signals[i].setNucleusX(data.getNucleus(1));
			signals[i].setNucleusY(data.getNucleus(2));
			signals[i].setResolutionX((data.getLastX()-data.getFirstX())/data.getNbPoints());
			signals[i].setResolutionY(resolutionY);
			// Columns are scanned from last to first, so peaks are added in descending index
			// order.
			for (int k=dataMatrix.columns()-1; k>=0; k--) {
				if (dataMatrix.getQuick(i,k)==1) {
					double x = peaks[k].getX();
					double y = peaks[k].getY();
					signals[i].addPeak(new Peak2D(x,y,peaks[k].getZ()));
				}
			}
			signals[i].updateMinMax();
		}
		
		return signals;
	}
	
	/**
	 * Finds peaks in a 2D-Spectrum.
	 *
	 * @data array with intensities of all peaks
	 */
	
	private static Peak2D[] extractPeaks(double[] values, double[] filtered, int h, int w, double sensitivity){
		
		double offset;
		int pixelCount =0;
		int counter,i;
		Peak2D[] peaks2d=null;
		LinkedList<Peak2D> signals = new LinkedList<Peak2D>();
		int size;
		int psum=0;
			
		{
			// The offset is -sqrt(sum of squared differences between consecutive filtered values),
			// taken over the flattened array including across row ends, times sensitivity/h. A sum
			// of 400 with sensitivity 1.5 and h 100 gives -20*0.015 = -0.3.
			double df2 =0;
			for (int k=w*h-2; k>=0; k--) 
				df2+=Math.pow(filtered[k]-filtered[k+1],2);
			df2=-Math.sqrt(df2);
			offset=df2*(sensitivity/h);
		}
		
		// Get4Connectedness
		boolean[] array = new boolean[h*w];
		Arrays.fill(array, false);
		for (int k=0; k<filtered.length; k++) {
			if (filtered[k]<offset) {
				array[k]=true;
				pixelCount++;
			}
		}
		
		counter = 0;
		// counter is never reset because collectRegion clears every pixel it visits, so the scan
		// only moves forward. Each call subtracts the region size from pixelCount, including
		// regions too small to become peaks.
		while (pixelCount!=0) {
			while(!array[counter]) {
				counter++;
				if (counter==array.length) break;
			}
			if (counter==array.length) break;
			psum=collectRegion(values,array,counter,h,w,signals);
			pixelCount-=psum;
		}
		
		if ((size=signals.size())>0){
			peaks2d = new Peak2D[size];
			for(i=0; i< size; i++)
				peaks2d[i] = signals.removeFirst();
		}
		return peaks2d;
	}

	private static double[] filterSpectrum (double[] spectrum, int h, int w) {
		double[] data = new double[h*w];
		int s;
		for (s=0; s<h*w; s++) {
			data[s]=spectrum[s];
				}
		// realFft2D is taken to produce 2h rows of w/2+1 values, with the even rows holding real
		// parts and the odd rows holding imaginary parts of each frequency row. All index
		// arithmetic below depends on this layout.
		data = TaskSlot.realFft2D(data,h,w);
		
		int ksize=kernel.length;
		double[] kernelData = new double[h*w];
		Arrays.fill(kernelData,0);
		int kcenter=(ksize-1)/2;
		
		int i;
		int ti;
		int tj;
		// The kernel is wrapped so its centre lands at (0,0); for example s=0 with kcenter 4 goes
		// to row h-4. This keeps the convolution from shifting peaks, but it is circular, so the
		// edges wrap.
		for (s=0; s<ksize; s++) {
			ti=(s-kcenter+h)%h;
			for (int k=0; k<ksize; k++) {
				tj=(k-kcenter+w)%w;
				kernelData[ti*w+tj]=kernel[s][k];
			}
		}
		
		kernelData = TaskSlot.realFft2D(kernelData,h,w);
		
		double z1,z2;
		
		// 2*h/2 equals h. Each step multiplies the complex pair (a+ib)(c+id) into ac-bd and ad+bc,
		// which is a pointwise spectrum product equivalent to convolution.
		for (s=0; s<2*h/2; s++)
			for (i=0; i<w/2+1; i++) {
				z1=data[(2*s)*(w/2+1)+i] * kernelData[(2*s)*(w/2+1)+i] - data[(2*s+1)*(w/2+1)+i] * kernelData[(2*s+1)*(w/2+1)+i];
				z2=data[(2*s)*(w/2+1)+i] * kernelData[(2*s+1)*(w/2+1)+i] + data[(2*s+1)*(w/2+1)+i] * kernelData[(2*s)*(w/2+1)+i];
				data[(2*s)*(w/2+1)+i]=z1;
				data[(2*s+1)*(w/2+1)+i]=z2;
			}
		
		// s is the width rounded down to even; for w=257, s=256.
		s=(w/2)*2;
		double[] columns = new double[2*h*(w/2+1)];
		
		FourierTransform complexFFT = new FourierTransform(h);
		SignalUtils spectrumAccess = new SignalUtils();
		spectrumAccess.real = new double[h];
		spectrumAccess.imag = new double[h];
		int j;
		
		for (i=0; i<w/2+1; i++) {
			// even lines => real
			// odd lines => imaginary
			for (j=0; j<h; j++) {
				spectrumAccess.real[j]=data[(2*j)*(w/2+1)+i];
				spectrumAccess.imag[j]=data[(2*j+1)*(w/2+1)+i];				
			}

			complexFFT.transform(spectrumAccess);
			
			for (j=0; j<h; j++) {
				columns[(2*j)*(w/2+1)+i]=spectrumAccess.real[j];
				columns[(2*j+1)*(w/2+1)+i]=spectrumAccess.imag[j];
			}
 		}

		double[] re = new double[h*s];
		complexFFT = new FourierTransform(s);
		spectrumAccess = new SignalUtils();
		spectrumAccess.real = new double[s];
		spectrumAccess.imag = new double[s];
		
		// The full row of length s is rebuilt by Hermitian symmetry: entry s-j is the conjugate of
		// entry j. Only the real part of the transformed row is kept.
		for (i=0; i<2*h; i+=2) {
			spectrumAccess.real[0]=columns[i*(w/2+1)];
			spectrumAccess.imag[0]=columns[(i+1)*(w/2+1)];
			for (j=1; j<w/2 + 1; j++) {
				spectrumAccess.real[j]  = columns[i*(w/2+1)+j];
				spectrumAccess.imag[j]  = columns[(i+1)*(w/2+1)+j];
				spectrumAccess.real[s-j]= columns[i*(w/2+1)+j];
				spectrumAccess.imag[s-j]=-columns[(i+1)*(w/2+1)+j];
			}
			

			complexFFT.transform(spectrumAccess);
			
			System.arraycopy(spectrumAccess.real,0,re,(i/2)*s,s);
		}
		
		// Dividing by s*h normalises the round trip of unscaled transforms.
		SignalUtils.scaleRange(re,0,s*h,1.0/(s*h));
		return re;
	}
	
	
	/**
	 * Start row is startindex/w and start column is startindex%w. floodFill clears the region from
	 * the mask, and the full region size is returned even when the region is discarded.
	 */
	private static int  collectRegion(double[] intensity,boolean[] array,int startindex,int h,int w,LinkedList<Peak2D> peaks){
		int x=0;
		int y=0;
		int k=0;
		double totalI=0;
		// Double.MIN_VALUE is the smallest positive double, so a region whose intensities are all
		// zero or negative leaves maxIndex at -1 and yields no peak.
		double maxI=Double.MIN_VALUE;
		
		int counter=0;
		int maxIndex=-1;
		
		k=startindex/w;
		x=startindex%w;
		y=k;
		
		LinkedList<Point> pList = new LinkedList<Point>();
		floodFill(array, h, w, y, x, pList);
		
		// mask size
		int maskSize = pList.size();
		
		int size;

		double [] xtab = new double[size=pList.size()];
		double [] ytab = new double[size];
		double [] Imax = new double[size];
		Point pixelPoint;

		double sumxI = 0;
		double sumyI =0;
		
		if (size>=9){  //discard "detected peaks" with less than 3x3 pixel 
			do {
				pixelPoint = pList.removeFirst();
				xtab[counter]=pixelPoint.x;ytab[counter]=pixelPoint.y;
				Imax[counter]= intensity[pixelPoint.y*w+pixelPoint.x]; 
				sumxI += xtab[counter]*Imax[counter];
				sumyI += ytab[counter]*Imax[counter];
				
				totalI += Imax[counter];
				if (Imax[counter]>maxI) {
					maxI = Imax[counter];
					maxIndex = counter;
				}
				counter++;
			} while (pList.size()>0);
			             
			// Produce CluserPoint only if maximum position is valid
			if (maxIndex!=-1) {			
			// The peak position is the intensity-weighted centroid in pixel coordinates, and its z
			// value is the region's summed intensity.
			Peak2D peak = new Peak2D(sumxI/totalI,sumyI/totalI,totalI);
			
			// add min/max values
			double[] xMinMax = SignalUtils.minMax(xtab);
			peak.setMinX(xMinMax[0]);
			peak.setMaxX(xMinMax[1]);	
			
			double[] yMinMax = SignalUtils.minMax(ytab);
			peak.setMinY(yMinMax[0]);
			peak.setMaxY(yMinMax[1]);			
			
			peaks.add(peak); 
			}
		}

		return maskSize;
	}
	
	/**
	 * Here x is the row and y is the column, while the stored Point holds x=column and y=row.
	 * Bounds are checked by equality only, which holds because each step moves by one. Recursion
	 * visits the four orthogonal neighbours.
	 */
	private static void floodFill(boolean[] array,int h,int w, int x, int y, LinkedList<Point> plist) {
		Point pixel;
		if ((x<0) || (y<0) || (y==w) || (x==h)) return;
		if (array[x*w+y]==false) return;
		array[x*w+y]=false;
		pixel = new Point();
		pixel.x = y;
		pixel.y = x;
		plist.add(pixel);
		floodFill(array,h,w,x+1,y,plist);
		floodFill(array,h,w,x-1,y,plist);
		floodFill(array,h,w,x,y+1,plist);
		floodFill(array,h,w,x,y-1,plist);
	}
}
