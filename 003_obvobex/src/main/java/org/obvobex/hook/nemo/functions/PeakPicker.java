/*
 * Finds local maxima above a nucleus-dependent noise threshold inside a unit range of a spectrum.
 * It refines each maximum by parabolic interpolation on dB values and passes the result to
 * SmartPeakPicking for analysis. It returns the analyzed picker, or null when no point qualifies.
 */
package org.obvobex.hook.nemo.functions;

import org.obvobex.hook.ArrayMath;
import org.obvobex.hook.SmartPeakPicking;
import org.obvobex.hook.Peak2;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.Nucleus;

public final class PeakPicker {

	public static SmartPeakPicking findPeaks(SpectraData sd, double lowerLimit, double upperLimit){
		
		double threshold = 3;
		double[] sigma = ArrayMath.meanAndRobustSigma(sd.getSpectraDataY(), 0, sd.getNbPoints());
		// noise multiplier depends on the nucleus
		Nucleus nucleus = sd.getNucleus();
		if(nucleus == Nucleus.NUC_1H){
			threshold = 3;
		}else if(nucleus == Nucleus.NUC_13C){
			threshold = 5;
		}else{
			threshold = 1;
		}
		// The threshold is the multiplier times the robust sigma; for example, a sigma of 0.02 on
		// 13C gives 0.1.
		threshold = sigma[1] * threshold;
		
		{
			double min,max;
			max = Math.max(lowerLimit,upperLimit);
			min = Math.min(lowerLimit,upperLimit);
	
			SpectraData d = sd;
	
			System.out.println("Index limits: "+d.unitsToArrayPoint(max)+", "+d.unitsToArrayPoint(min));	
			System.out.println("threshold "+threshold+"  Max peak: "+d.getMaxY());
	
			SmartPeakPicking sp = new SmartPeakPicking(max,min,d.getParamDouble("observefrequency",0), d.getXUnits());
			sp.setLinewidth(d.getInterval());
			// The loop runs from the index of max to the index of min. It skips two points at each
			// end so that i-1 and i+1 stay inside the array.
			for (int i=d.unitsToArrayPoint(max)+2; i<=d.unitsToArrayPoint(min)-2; i++) {
				if (d.getY(i)>threshold) {
					if (d.getY(i-1)<=d.getY(i) && d.getY(i)>d.getY(i+1)) {
						double yl=20.0*Math.log10(d.getY(i-1)); // Peak picking in dB
						double y0=20.0*Math.log10(d.getY(i));
						double yr=20.0*Math.log10(d.getY(i+1));
						double a=0.5*(yl-yr);
						double b=yl-2*y0+yr;
						// Delta is the vertex offset in points: with yl=0, y0=6 and yr=3 dB,
						// a=-1.5 and b=-9, so delta=+0.17, a shift toward the right neighbour.
						double delta = a/b;
						sp.addPeak(new Peak2(d.arrayPointToUnits(i+delta),d.getY(i)-0.25*(d.getY(i-1)-d.getY(i+1))*delta));
					}
				}
			}
			if (sp.getPeakCount()!=0) {
				sp.analyze();
				return sp;
			}
		}
		return null;
	}
}
