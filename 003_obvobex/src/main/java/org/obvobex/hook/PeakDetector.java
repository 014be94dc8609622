/*
 * Finds peaks in a one-dimensional spectrum buffer. findPeaks marks points in [start, end) above a
 * multiple of the buffer's robust sigma and widens each marked run while points stay above a lower
 * noise level. Each run becomes a Peak with its local maxima and trapezoid area, and for 1H, runs
 * whose maxima lie close together are merged. detectPeaksCorrected first subtracts a baseline from
 * a copy using QuadTree.removeBaseline, which itself relies on computeThresholdMask.
 */
package org.obvobex.hook;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.Nucleus;

public class PeakDetector {
    public int count;

    public PeakDetector() {
    }

    /**
     * Returns the mask that removes the outliers (assumes white noise).
     * The input array is squared in place.
     */
    public static int[] computeThresholdMask(double[] h) {

        // A point whose squared value exceeds mean + 3 sigma of the still-kept squares is dropped
        // as an outlier.
        double t=3.0;
        
        int[] mask = new int[h.length];
        for (int i = 0; i < h.length; i++) {
            h[i]=h[i]*h[i];
            mask[i]=1;
        }
        
        double mean,sigma,m2, cond;

        int j=0;
        cond=1;
        
        // Each pass recomputes the mean and sigma from kept points only, and the loop ends on the
        // first pass that drops nothing.
        while (cond==1) {
            m2=0;
            mean=0;
            j=0;
            for (int i=0; i<h.length;i++) {
                mean+=mask[i]*h[i];
                m2+=mask[i]*h[i]*h[i];
                j+=mask[i];
            }
            
            mean=mean/j;
            m2=m2/j;
            sigma=Math.sqrt(m2-mean*mean);

            cond=0;
            int[] oldMask=mask.clone();
            for (int i=0; i<h.length;i++)
                if (h[i]*mask[i]>mean+t*sigma) {
                    mask[i]=0;
                    cond=1;
                }

            if (cond==0)
                mask=oldMask;
        }

        // Enhance mask (do not allow single points)
        for (int i=1; i<mask.length-1;i++) {
            // Runs in place from left to right, so an earlier change feeds the next test: 0 1 0
            // becomes 0 0 0 and 1 0 1 becomes 1 1 1; the two end points are never changed.
            if (mask[i]==1 && mask[i-1]==0 && mask[i+1]==0)
                mask[i]=0;
            else if (mask[i]==0 && mask[i-1]==1 && mask[i+1]==1)
                mask[i]=1;
        }

        // A 1 marks a kept noise point and a 0 marks an outlier.
        return mask;
    }
    /**
     * Detects peaks in the given range of the buffer.
     *
     * @return return an nD peak array
     */
    public static Peak[] detectPeaks(SpectraData sd, double[] h, int start,
            int end, double threshold, double noise) {
        return findPeaks(sd, h, start, end, threshold, noise);
    }

    /**
     * Detects peaks after removing the baseline from a copy of the buffer.
     *
     * @return return an nD peak array
     */
    public static Peak[] detectPeaksCorrected(SpectraData sd, double[] h, int start,
            int end, int fcZero, int max, double threshold, double noise) {
        
        // Baseline work runs on a copy, so the caller's buffer keeps its values.
        double []h_copy = (double[])h.clone();
        int count=h.length;
        double lambda=10000.0;
        int bandWidth=30;
        double [] baseline=QuadTree.removeBaseline(h_copy,bandWidth,lambda);

        for (int i=0;i<count;i++) {
            h_copy[i]=h_copy[i]-baseline[i];
        }

        return findPeaks(sd, h_copy, start, end, threshold, noise);
    }

    private static Peak[] findPeaks(SpectraData sd, double[] h,
            int start, int end, double threshold_,double noise) {

        int j;
        int count = h.length;
        // Sigma comes from the whole buffer, while marking is limited to [start, end).
        double meanAndRobustSigma[] = ArrayMath.meanAndRobustSigma(h, 0, count);

        double sigma = meanAndRobustSigma[1];

        // The threshold argument is a multiple of sigma: 5 with sigma 2 gives 10.
        final double threshold = threshold_ * sigma;

        boolean[] mask = new boolean[count];
        Arrays.fill(mask, false);

        for (int i = start; i < end; i++) {
            if ((h[i]) > threshold) {  
              mask[i] = true;
            }
        }


        // regions above the threshold are extended while points stay above this level
        final double noiseLevel = sigma * noise;

        // At a falling edge the run grows right from i+1, and at a rising edge it grows left from
        // i down to start. Each walk stops at the first point not above noiseLevel, and marks set
        // here also count for later values of i.
        for (int i=start+1;i<end-1;i++) {
            if (mask[i] && !mask[i+1]) {
                j=i+1;
                while(j<end && h[j]>noiseLevel)
                {
                    mask[j]=true;
                    j++;
                }
            } else if (!mask[i] && mask[i+1]) {
                j=i;
                while(j>-1+start && h[j]>noiseLevel)
                {
                   mask[j]=true;
                   j--;
                }
            }

        }

        LinkedList peakList = new LinkedList();
        Peak peak;
        Vector localSeg = new Vector();

        // find regions above threshold and keep in peak the smaller point
        for (int i = start; i < end; i++) {
            if (mask[i]) {
                peak = new Peak();
                // enlarge to left
                peak.setStart(i);
                peak.setMinValue(i);
                // After this loop i is one past the run's last marked point, or end, and that
                // becomes the peak end; the min and max value fields receive the start and end
                // positions.
                while (i < end) {
                    i++;
                    if (i == end || !mask[i])
                        break;
                }
                peak.setEnd(i);
                peak.setMaxValue(i);

                // Candidates are strict local maxima above the threshold. k stops before end-1 so
                // that k+1 stays inside the run, and runs shorter than three points give no
                // candidates.
                for (int k = (int)peak.getStart() + 1; k < (int)peak.getEnd() -1 ; k++) {
                  if ((h[k] > threshold)  && (h[k-1] < h[k]) && (h[k+1] < h[k])) {
                    localSeg.add(new Integer(k));
                  }
                }

                // fac starts at the threshold and can only fall, to half of the larger of two
                // neighbouring maxima whose heights differ by more than a factor of 10; heights 50
                // and 4 lower it to 25 if the threshold is higher.
                double fac = threshold;

                for (int k = 1; k < localSeg.size(); k++)
                {
                  if ( ((double)(h[((Integer)localSeg.get(k-1)).intValue()]) /(double)(h[((Integer)localSeg.get(k)).intValue()]))>10)
                  {
                      if ((double)(h[((Integer)localSeg.get(k-1)).intValue()]/2.0) < fac)
                      {
                          fac = (double)((h[((Integer)localSeg.get(k-1)).intValue()])/2.0);
                      }

                  }
                  else if (((double)(h[((Integer)localSeg.get(k)).intValue()]) /(double)(h[((Integer)localSeg.get(k-1)).intValue()]))>10)
                  {
                      if ((double)(h[((Integer)localSeg.get(k)).intValue()])/2.0 < fac)
                      {
                          fac = (double)((h[((Integer)localSeg.get(k)).intValue()])/2.0);
                      }

                  }
                }

                for (int k = 0; k < localSeg.size(); k++) {

                  if ((h[((Integer)localSeg.get(k)).intValue()])>fac)
                  {
                   peak.addPosition(((Integer)localSeg.get(k)).intValue());
                  }
                }
                // Cleared per run so that maxima don't carry over into the next peak.
                localSeg=new Vector();
                peak.setThreshold(noiseLevel);
                // The trapezoid runs over start..end inclusive (end clamped to the last point); start
                // 10 and end 14 cover 5 points.
                peak.setAbsIntegral(ArrayMath.trapezoidArea(h, 1.0, (int)peak.getStart(), (int) (Math.min(peak.getEnd(), count - 1) - peak.getStart() + 1)));
                peakList.add(peak);
            }
        }

        // For 1H, merge neighbouring peaks whose positions are closer than 18 / BF1, in points
        Peak[] toReturn=null;
        if (sd.getNucleus() == Nucleus.NUC_1H) {
            toReturn=(Peak[])peakList.toArray(new Peak[peakList.size()]);
            if (toReturn.length > 1) {
                // Sorted by |start + end| / 2, the peak center.
                Arrays.sort(toReturn);
                peakList.clear();
                int i=1;
                Peak previous;
                peakList.add(toReturn[0]);
                double MAX_DISTANCE =18.0;

                // Merge distance in points: BF1 400 and interval 0.0005 give |18 / 400 / 0.0005| =
                // 90; a missing BF1 reads as 0.0 and makes the distance infinite.
                double squareLength=Math.abs(MAX_DISTANCE/sd.getParamDouble("$BF1",0.0)/sd.getInterval());

                while (i<toReturn.length) {
                    previous=(Peak)peakList.getLast();
                    peak=(Peak)toReturn[i++];

                    // A later peak without maxima is neither merged nor kept; the first peak is
                    // kept regardless.
                    if (peak.getPositionCount()>0) {
                        // The gap runs from the previous peak's last maximum to this peak's first;
                        // a previous peak with no maxima never absorbs another.
                        double dis = previous.getPositionCount()>0 ? peak.getPosition(0)-(previous.getPosition(previous.getPositionCount()-1)) : Double.POSITIVE_INFINITY;
                        if (dis< squareLength) {
                            previous.merge(peak);
                        } else {
                            peakList.add(peak);
                        }
                    }
                }
                toReturn=(Peak[])peakList.toArray(new Peak[peakList.size()]);
            }
        }
        else
            toReturn=(Peak[])peakList.toArray(new Peak[peakList.size()]);

        return toReturn;
    }






    /** Returns the window factor for the nucleus */
    public static double getWindowFactor(Nucleus nucleus) {
        // 1H, and any nucleus other than 13C, gives 1; 13C gives 3.
        double windowFactor=1;
        if (nucleus==Nucleus.NUC_1H)
            windowFactor=1;
        else if (nucleus==Nucleus.NUC_13C) 
            windowFactor=3;            
        return windowFactor;
    }

    /**
     * Returns a factor, that depends on what you consider as 'noise'.
     * For 13C it can be 5 times larger than 1 x rms,
     */
    public static double getStepFactor(Nucleus nucleus) {
        // 1H gives 3, 13C gives 5, and any other nucleus gives 1.
        double stepFactor=1;
        if (nucleus==Nucleus.NUC_1H)
            stepFactor=3;
        else if (nucleus==Nucleus.NUC_13C) 
            stepFactor=5;
        return stepFactor;
    }

    /**
     * The argument is ignored; count starts at 0.
     */
    public PeakDetector(int i) {
        count = 0;
    }

}
