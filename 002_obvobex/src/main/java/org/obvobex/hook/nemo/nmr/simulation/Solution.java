/*
 * Holds the shared state for one simulated signal: a spin system, scaling, sweep width, offset,
 * size limit, a Blas instance and the real and imaginary FID matrices. SpectraSimulator assigns
 * the ExactSolution and JWist2Solution subtypes to a Solution variable. After their compute step
 * it reads the FID columns, td and aq through the getters here. Nothing in this class assigns dw,
 * aq or td, so they stay zero unless set elsewhere.
 */
package org.obvobex.hook.nemo.nmr.simulation;

import cern.colt.matrix.linalg.SeqBlas;
import cern.colt.list.DoubleArrayList;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.linalg.Blas;

public class Solution 
{

	protected SpinSystem ss;
	protected DoubleMatrix2D fidReal, fidImag;
	protected Blas blas;
	
	protected double dw;
	protected double scale;
	protected double aq;
	protected double sweepWidth;
	protected double offset;
	protected int sizeLimit;
	
	
	public double getAQ(){
		return aq;
	}
	
	/**
	 * Leaves ss, the FIDs and all numbers unset; only blas gets a value.
	 */
	public Solution(){
		blas=SeqBlas.seqBlas;
	}
	
	public Solution(SpinSystem ss, double scale, double sweepWidth, double offset, Blas blas){
		this.ss=ss;
		this.blas=blas;
		this.scale=scale;
		this.sweepWidth=sweepWidth;
		this.offset=offset;
	}
	/**
	 * Unlike the constructor above, this one also stores sizeLimit; the other leaves it at zero.
	 */
	public Solution(SpinSystem ss, double scale, double sweepWidth, double offset, int sizeLimit, Blas blas){
		this.ss=ss;
		this.blas=blas;
		this.scale=scale;
		this.sweepWidth=sweepWidth;
		this.offset=offset;
		this.sizeLimit=sizeLimit;
	}
	public Solution(SpinSystem ss){
		this.ss=ss;
		blas=SeqBlas.seqBlas;
		// Scale is 0.002 times the spread of the linear scalars; values 100 and 600 give 0.002*500
		// = 1.0.
		this.scale=.002*(maxValue(ss.getLinearScalar())-minValue(ss.getLinearScalar()));
		sizeLimit=16384;
	}
	
	/**
	 * An empty array returns -Double.MAX_VALUE here and Double.MAX_VALUE in minValue.
	 */
	private static double maxValue(double[] array){
		double max=-Double.MAX_VALUE;
		for(double value:array)
			if(value>max)
				max=value;
		return max;
	}
	
	private static double minValue(double[] array){
		double min=Double.MAX_VALUE;
		for(double value:array)
			if(value<min)
				min=value;
		return min;
	}
	/**
	 * Takes the largest re²+im² over the positions m.getNonZeros reports; an entry 3+4i gives 25.
	 * If no positions are reported, the starting Double.MIN_VALUE is returned.
	 */
	protected static double maxMagnitudeSquared(DoubleComplexMatrix2D m){
		IntArrayList ai=new IntArrayList(), aj=new IntArrayList();
		m.getNonZeros(ai, aj, new DoubleArrayList());
		double max=Double.MIN_VALUE, temp;
		for(int i=0;i<ai.size();i++){
			int x=ai.get(i), y=aj.get(i);
			temp=m.real().get(x, y)*m.real().get(x, y)+m.imaginary().get(x, y)*m.imaginary().get(x, y);
			if (max<temp)
				max=temp;
		}
		return max;
	}

	
	public void setBlas(Blas blas) {
		this.blas = blas;
	}

	public SpinSystem getSs() {
		return ss;
	}

	public void setSs(SpinSystem ss) {
		this.ss = ss;
	}

	
	public DoubleMatrix2D getFid_real() {
		return fidReal;
	}
	public void setFid_real(DoubleMatrix2D fid_real) {
		fidReal= fid_real;
	}
	public DoubleMatrix2D getFid_imag() {
		return fidImag;
	}
	public void setFid_imag(DoubleMatrix2D fid_imag) {
		fidImag= fid_imag;
	}
	public double getDW() {
		return dw;
	}
	/**
	 * Codes compared against SpectraSimulator.solutionType, where only EXACT_SOLUTION and
	 * JW2_SOLUTION have a branch.
	 */
	static public final int EXACT_SOLUTION=0;
	static public final int CLUSTER_SOLUTION=1;
	static public final int JW_SOLUTION=2;
	static public final int JW2_SOLUTION=3;
	public int getTD(){
		return td;
	}
	protected int td;
}
