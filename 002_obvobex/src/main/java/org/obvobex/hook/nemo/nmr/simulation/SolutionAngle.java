/*
 * Measures how much the coupling-to-shift angle changes when the removed couplings are taken out
 * of the spin system's coupling matrix.
 */
package org.obvobex.hook.nemo.nmr.simulation;

import cern.colt.list.DoubleArrayList;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.list.IntArrayList;

public abstract class SolutionAngle 
{
	
	public static double angle(DoubleMatrix2D J, double[] vector, DoubleMatrix2D removedJ)
	{
		double sumJ=0, deltaV=0, sumRemovedJ=0;
		IntArrayList i=new IntArrayList(), j=new IntArrayList();
		DoubleArrayList s=new DoubleArrayList();
		// Both sums run over every stored non-zero, so a symmetric pair is counted twice.
		// getNonZeros clears and refills the lists, so the reuse at the second call is sound.
		J.getNonZeros(i, j, s);
		for(int ii=0;ii<s.size();ii++){
			sumJ+=2*s.get(ii);
			deltaV+=Math.abs(vector[j.get(ii)]-vector[i.get(ii)]);
		}
		// Equals atan(sumJ/deltaV). With one coupling of 1 stored at (0,1) and (1,0) and a shift
		// gap of 2, sumJ=4 and deltaV=4, so the angle is π/4. Removing both entries gives
		// angle2=0, so the result is about 0.785. When deltaV and sumJ are both zero the result is
		// NaN.
		double angle1 = Math.acos(deltaV/Math.sqrt(deltaV*deltaV+sumJ*sumJ));
		removedJ.getNonZeros(i, j, s);
		for(int ii=0;ii<s.size();ii++)
			sumRemovedJ+=2*s.get(ii);
		double angle2= Math.acos(deltaV/Math.sqrt(deltaV*deltaV+(sumJ-sumRemovedJ)*(sumJ-sumRemovedJ)));
		return Math.abs(angle1-angle2);
	}
	
	
	public static double angle(SpinSystem ss){
		return angle(ss.getBilinearScalar(), ss.getLinearScalar(), ss.getRemovedJ());
	}
}
