package org.obvobex.hook.peaks.detect;

import java.awt.Point;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.IntegralData;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.NMRSignal1D;

/**
 * Signal detection utility functions.
 */
public final class SignalUtils {
	
	private static boolean enabled=false;
	
	/**
	 * Squares a copy of the input, leaving the caller's values as they are. Returns 1 for kept
	 * points and 0 for points clipped above mean + 3 sigma of the squared values.
	 */
	public static int[] sigmaClipMask(double[] array) {
		double[] data = array.clone();
		int[] mask = new int[array.length];
        for ( int i=0; i<data.length; i++ ) {
            data[i] = data[i] * data[i];
            mask[i] = 1;
        }

        boolean stop;

        do {
        	
            double mean =0;
            double meanSquared =0;
            int ntotal = 0;

            //get mean and meanSquared
            for ( int i=0; i<data.length; i++ ) {
        	
                mean += mask[i]*data[i];
                meanSquared += mask[i]*data[i]*data[i];
                ntotal += mask[i];
            }
            
            // With an empty array, or once every point is masked, ntotal is 0 and the mean is NaN.
            // No comparison against a NaN threshold clips anything, so the loop then stops.
            mean = mean/ntotal;
            meanSquared = meanSquared/ntotal;
            double sigma = Math.sqrt(meanSquared-mean*mean);

            stop = true;
            //apply a threshold
            double threshold = mean + 3*sigma;
            
            int[] lastmask = mask.clone();
            
            for ( int i=0; i<data.length; i++ ) {
            	if (data[i]*mask[i]>threshold) {
            		mask[i] = 0;
            		stop = false;
            	}
            }
            if (stop==true) mask = lastmask;
        } while (!stop);
                //eliminate isolated dots
        for (int k=1; k<mask.length-1; k++) {
        	if ((mask[k]==1) && (mask[k-1]==0) && (mask[k+1]==0)) mask[k]=0;
        	if ((mask[k]==0) && (mask[k-1]==1) && (mask[k+1]==1)) mask[k]=1;
        }
		return mask;

	}
	
	/**
	 * Finds peaks in a NMR-Spectrum.
	 *
	 * <p>
	 * The peaksfinder uses standard deviations to suppress the noise of the data
	 * values. Let p[i] be those with p[i] &gt sigma a threshold. The threshold
	 * determines whether a point is an peak or not. For narrow peaks a bigger
	 * standard deviation should be choosen.
	 * 
	 * @param tab
	 *            of data
	 * @param lowbound
	 *            of spectrum
	 * @param highbound
	 *            of spectrum(should be not smaller than lowbound)
	 * @param sigma
	 *            detect in the detect-table
	 * @param offset
	 *            of the spectrum
	 */
	public static NMRSignal1D[] detectSignals(
			SpectraData data, double[] tab, int lowbound, int highbound,
			double sigma, double offset) {
				
		
		int n = tab.length;
		
		double[] meanAndSig = org.obvobex.hook.math.SignalUtils.meanAndSigma(
				tab, 0, n);
		
		// The threshold scales the standard deviation, not the mean. For example sigma 3 and
		// standard deviation 2 give 6.
		double detectThreshold = sigma * meanAndSig[1];
		
		boolean[] interestingPoints = new boolean[n];
		Arrays.fill(interestingPoints, false);
				
		// Points at or beyond highbound are never marked.
		for (int i=lowbound;i<highbound; i++) {
			if (tab[i] > detectThreshold)
				interestingPoints[i]=true;
		}
				
		double cutoffThreshold = offset * meanAndSig[1];
		
		/** Fix up edges of peaks for changing boundaries.
		 * If peak edges defined above are inconsistent and specify
		 * this then fix them and the peak edges are extended until
		 * they are consistent.
		 **/
		
		for (int i=1; i<highbound-1; ++i) {
			
			// If an uninteresting point is next to an interesting point
			// then we compare it with the offset. If it is above the offset
			// threshold then it is included as an interesting point. We repeat
			// until the case is not fulfilled.
			
			if (interestingPoints[i] && !interestingPoints[i+1]) {
				int j = i+1;

				while ((j < highbound) && (tab[j] > cutoffThreshold)) {
					interestingPoints[j] = true;
					j++;
				}
			} else if (!interestingPoints[i] && interestingPoints[i+1]) {
				int j = i;

				// Starts at i itself and may extend down to lowbound.
				while ((j >= lowbound) && (tab[j] > cutoffThreshold)) {
					interestingPoints[j] = true;
					j--;
				}
			}
		}
		
		LinkedList<NMRSignal1D> signalList = new LinkedList<NMRSignal1D>();
				
		Point plist;
		NMRSignal1D nmrs;
		double yintegral;
		
		Vector<Integer> maximas = new Vector<Integer>();		
		
		for (int i = 0; i< highbound; ++i) {
			if(interestingPoints[i]) {
				plist = new Point();
				plist.x = i;
				while((i<highbound) && (interestingPoints[i])) {
					++i;
				}
				// plist.y is exclusive: it is the first unmarked index, or highbound.
				plist.y = i;				
				nmrs = new NMRSignal1D(data.arrayPointToUnits(plist.x),data.arrayPointToUnits(plist.y));
				nmrs.setObserve(data.getParamDouble("$BF1",0.0));
				nmrs.setUnits(data.getXUnits());
				nmrs.setNucleus(data.getNucleus());
				
				// Collect the local maxima of the signal that exceed the detection threshold.
				
				for (int j=plist.x+1; j<plist.y-1; j++) {
					if (tab[j] > detectThreshold) {
						if ((tab[j-1] < tab[j]) && (tab[j+1] < tab[j]))	maximas.add(Integer.valueOf(j));
					}
				}
				
								
				// Starts at detectThreshold and can only decrease. With threshold 60 and
				// neighbouring maxima 100 and 5, the ratio is 20, so the threshold drops to 50:
				// 100 is kept and 5 is dropped.
				double newThreshold = detectThreshold;
				
				/* If two neighbouring maxima differ by more than a
				 * factor of 10, the threshold is lowered to half of
				 * the larger one when that value is smaller.
				 */				
				for (int j=1; j<maximas.size(); j++) {
					if (tab[maximas.get(j-1).intValue()]/tab[maximas.get(j).intValue()] > 10) {
						if (tab[maximas.get(j-1).intValue()]/2 < newThreshold) newThreshold = tab[maximas.get(j-1).intValue()]/2;
					} else {
						if (tab[maximas.get(j).intValue()]/tab[maximas.get(j-1).intValue()] > 10) {
							if (tab[maximas.get(j).intValue()]/2 < newThreshold) newThreshold = tab[maximas.get(j).intValue()]/2;
						}
					}
				}
				
				
				for (int j=0;j<maximas.size(); j++) {
					if (tab[maximas.get(j).intValue()]>newThreshold) {
						nmrs.addPeak(data.getX(maximas.get(j).intValue()),data.getY(maximas.get(j).intValue()));
					}
				}
				// Reset so maxima never carry over into the next signal.
				maximas=new Vector<Integer>();
				yintegral = org.obvobex.hook.math.SignalUtils
				.averageAdjacentPairs(tab, 1.0,plist.x,1+plist.y-plist.x);
				nmrs.setIntegralData(new IntegralData(nmrs.getEndX(), nmrs.getStartX(), yintegral));
								
				signalList.add(nmrs);
			}
		}
		
		NMRSignal1D[] signals = signalList.toArray(new NMRSignal1D[signalList.size()]);
		
		/* There might be also signals with small values.
		 * These are probably rather "signals" with small compounds
		 * and artefacts. These are eliminated.
		 */
	
		if (data.getNucleus()==Nucleus.NUC_1H) {
			if (signals.length>1) {//eliminate unnecessary signals
				signalList.clear();
				Arrays.sort(signals);
				int count=1;
				double inte;
				double maxInte = signals[0].getIntegralData().getValue();
				signalList.add(signals[0]);
				// The gap limit shrinks with the observe frequency. For example $BF1 400 gives
				// 3/400 = 0.0075 X units.
				double maxGap = 3/Math.abs(data.getParamDouble("$BF1", 400));
				while (count<signals.length) {
					nmrs=signalList.getLast();
					// count is advanced here, so signals[count-1] is the current candidate.
					// Candidates without peaks are neither kept nor merged, though signals[0] is
					// always kept.
					if (signals[count++].getNbPeaks()>0) {//there is something
						double gap = Math.abs(nmrs.getStartX()-signals[count-1].getEndX());
						inte = signals[count-1].getIntegralData().getValue();
						if (gap<maxGap) {
							nmrs.joinWith(signals[count-1]);
							inte=nmrs.getIntegralData().getValue();
						} else
							signalList.add(signals[count-1]);						
						// After a merge, the merged integral is the one compared. The integral of
						// signals[0] counts from the start.
						if (inte>maxInte) maxInte = inte;
					}
				}
				
				/**
				 * Filter signals that have low intensity
				 *
				 * <p>
				 * Removes signals whose integral is below 0.5% of the largest one.
				 */
				detectThreshold = 0.005*maxInte;
				// Iterates backwards so that removing by index does not shift entries not yet
				// visited.
				for (int i=signalList.size()-1;i>=0;i--) {
					if (signalList.get(i).getIntegralData().getValue()<detectThreshold)
						signalList.remove(i);
				}
				signals = signalList.toArray(new NMRSignal1D[signalList.size()]);
			}
		}
		return signals;
	}
	
	public static double getSpreadFactor(Nucleus nucleus) {
		
		if (nucleus==Nucleus.NUC_1H) return 1; // spread factor
		if (nucleus==Nucleus.NUC_13C) return 3; // spread factor
		
		// Any other nucleus gets 1.
		return 1;
	}
	
	public static double getWidthFactor(Nucleus nucleus) {
		
		if (nucleus==Nucleus.NUC_1H) return 3; // width factor
		if (nucleus==Nucleus.NUC_13C) return 5; // width factor
		
		return 1;
	}
	
		
}
