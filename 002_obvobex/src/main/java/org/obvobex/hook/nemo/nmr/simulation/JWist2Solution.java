/*
 * Simulates a free induction decay by splitting the spin system into clusters, diagonalising each
 * cluster's Hamiltonian and summing its transitions as complex exponentials into fidReal and
 * fidImag. For each cluster, the lowering operators of its spins are tagged by spin label. One
 * pass covers spins without removed couplings, and one extra pass runs for each spin that has
 * removed couplings. Those extra passes are modulated by cosine factors built from the removed
 * couplings. The linear scalars are shifted before use, and an exponential decay window is applied
 * to every point at the end.
 */
package org.obvobex.hook.nemo.nmr.simulation;

import cern.colt.list.DoubleArrayList;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.EigenvalueDecomposition;
import cern.jet.math.Functions;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.linalg.Blas;
import cern.colt.matrix.DoubleFactory1D;
import org.obvobex.hook.math.util.MyMatrix;

public class JWist2Solution extends Solution {
	
	public JWist2Solution() {
		super();
	}
	
	public JWist2Solution(SpinSystem spinSys, double SW, double pulseTheta,
			double pulsePhi, int NP, Blas iD) {
		super(spinSys, SW, pulseTheta, pulsePhi, NP, iD);
	}
	
	public  JWist2Solution(SpinSystem spinSys) {
		super(spinSys);
	}


	/**
	 * Adds one simulated FID per cluster into fidReal and fidImag, then applies the decay window
	 * to the whole FID.
	 */
	protected final void computeSpectrum() {
		
		ClusterHamiltonian cl_Ham=new ClusterHamiltonian(blas);
		//Calculate the Hamiltonian,find the eigenvalues and eigenvectors of the matrix
		long t0=System.currentTimeMillis();
		MyMatrix mm=new MyMatrix(blas); //Instantiate a MyMatrix class to use some non-standard functions
	   
		
		// The dwell time is 2π/|offset − sweepWidth|. For offset 0 and sweepWidth 1000 it is about
		// 0.00628, and point s later sits at time dw·s.
		this.dw = Math.PI/Math.abs((offset-sweepWidth))*2;
		this.td = sizeLimit;
		//Create the new Linear scalars with respect to the spectral width and offset
		for(int j=0;j<this.ss.getLinearScalar().length;j++)
		{
			// Each linear scalar is shifted by offset − sweepWidth, for example by −800 when
			// offset is 200 and sweepWidth is 1000. The shift is written into the array that
			// getLinearScalar returns.
			this.ss.getLinearScalar()[j] += (offset+sweepWidth)-(2*sweepWidth);
		}
		this.aq = dw*td;
	
		// Define the fid real and imaginary
		fidReal = DoubleFactory2D.dense.make(td, 1);
		fidImag = DoubleFactory2D.dense.make(td, 1);
		
		//Defining vectors for finding non-zero elements using nonzeros() method
		IntArrayList i_A=new IntArrayList();
		IntArrayList j_A=new IntArrayList();
		IntArrayList i_B=new IntArrayList();
		IntArrayList j_B=new IntArrayList();
		IntArrayList i_C=new IntArrayList();
		IntArrayList j_C=new IntArrayList();
		
		DoubleArrayList value_A=new DoubleArrayList();
		DoubleArrayList value_B=new DoubleArrayList();
		DoubleArrayList value_C=new DoubleArrayList();
		
		DoubleMatrix2D full_clusterlist=this.ss.getFullClusterList().copy();
		IntArrayList indexsplit=this.ss.getIndexSplit();
		IntArrayList i_zero=new IntArrayList();
		IntArrayList j_zero=new IntArrayList();
		IntArrayList i_zero2=new IntArrayList();
		DoubleArrayList value_zero=new DoubleArrayList();
		DoubleMatrix2D temp=this.ss.getRemovedJ();
		this.ss.getBilinearScalar().getNonZeros(i_zero2,j_zero,value_zero);
		temp.getNonZeros(i_zero,j_zero,value_zero);
		
		
		
		for(int d=0;d<this.ss.getNClusters();d++)
		{
		
		}
		for(int k=0;k<this.ss.getNClusters();k++)
		{	
			 DoubleMatrix1D cluster_vector= this.ss.getClustrerList().viewRow(k);
			 // The indices of cluster k's spins land in i_A and are copied to idx, because i_A is
			 // overwritten below with transition lists.
			 cluster_vector.getNonZeros(i_A,value_A);
			 IntArrayList idx = i_A.copy();
			 
			 
			 
			 DoubleComplexMatrix2D hamMat = cl_Ham.buildHamiltonian(this.ss, k); //Build the Hamiltonian (which is a matrix)
		     int matDim = hamMat.columns(); //Get the matrix dimension
		     
		     long t2=System.currentTimeMillis();
		     EigenvalueDecomposition ed = new EigenvalueDecomposition(hamMat.real()); //Decompose the matrix
		     long t3=System.currentTimeMillis();
		     
		     DoubleMatrix2D diag = ed.getD(); //Get the diagonal matrix and the eigenvectors
		     //Extract the diagonal
		     DoubleMatrix1D diag_ = DoubleFactory1D.dense.make(diag.rows());
		     for(int l = 0; l < diag.rows(); l++)
		     {
		    	 diag_.set(l, diag.get(l,l));
		    	 
		    	 
		     }
		     DoubleMatrix2D simMat = DoubleFactory2D.sparse.make(matDim, matDim);
		     
		     // Each spin outside the cluster doubles the weight: with 5 spins and a 3-spin
		     // cluster, the factor is 2^2 = 4.
		     double couplingFactor = Math.pow(2,(this.ss.getNspins()- i_A.size()));
		     
		     int i;
		     boolean flag3 = false;
		     int no=0;
		     // Finds the first split row, in indexsplit order, that has a positive entry at any
		     // spin of this cluster, and keeps its row index in no.
		     for(i = 0; i < indexsplit.size() && !flag3; i++){
		    	 DoubleMatrix1D ts = full_clusterlist.viewRow(indexsplit.get(i));
		    	 boolean flag = false;
		    	 boolean flag2 = false;
		    	 DoubleMatrix1D clust = cluster_vector;
		    	 DoubleMatrix1D indiv = ts;
		    	 DoubleArrayList zz=new DoubleArrayList();
		    	 IntArrayList nontrivial=new IntArrayList();
		    	 clust.getNonZeros(nontrivial, zz);
		    	 int s2 = nontrivial.size();
		    	 int s = 0;
		    	 while (!(flag2) && s < s2){
		    		 	 		    		 
		    		 if(indiv.get(nontrivial.get(s))>0)
		    		 {
		    			 flag2 = true;	    			  	    			 		    			  
		    		 }
		    		 s++;	    		 
		    	 }
		    	 if (flag2)
		    	 {	    		 
		    		 flag = true;
		    		 
		    	 }
		    	
		    	 if (flag){
		    		 	flag3 = true;	    		 	
		    		 	no=indexsplit.get(i);
		    	 }
		    	
		     }
		     int zz=idx.size();
		     boolean dd=false;
		     IntArrayList a=new IntArrayList();
		     // Embeds spin t's lowering operator in the cluster space as I(n1) ⊗ lowering ⊗ I(n2),
		     // where n1 and n2 are the products of the multiplicities before and after it. For
		     // three spin-1/2 spins and t = 1, this gives an 8×8 matrix.
		     for(int t=0;t<zz;t++)
		     {
		    	 
	    		 Pauli p = new Pauli(this.ss.getMultiplicity()[idx.get(t)]);//Calculate the Pauli matrices
	    		 DoubleMatrix2D S1;
	    		 DoubleMatrix2D S2;
	    		 if (t != 0){
	    			 int n1 = 1;
	    			 int s1;
	    			 for (s1 = 0; s1 < t; s1++){
	    				 n1 *= this.ss.getMultiplicity()[idx.get(s1)];    			 
	    			 }
	    			 S1 = DoubleFactory2D.sparse.identity(n1);
	    		 }
	    		 else{
	    			 S1 = DoubleFactory2D.sparse.identity(1);
	    		 }
	    		 if (t != zz -1){
	    			 int n2 = 1;
	    			 int s1;
	    			 for (s1 = t +1; s1 < zz; s1++){
	    				 n2 *= this.ss.getMultiplicity()[idx.get(s1)];   
	    			 }
	    			 S2 = DoubleFactory2D.sparse.identity(n2);
	    		 }
	    		 else{
	    			 S2 = DoubleFactory2D.sparse.identity(1);
	    		 }
	    		 DoubleMatrix2D simMat_ = mm.kron(mm.kron(S1, p.lowering), S2); //Kronicker product
	    		 
	    		 // The operator is added with label idx+1 when the spin's removed-coupling row is
	    		 // empty, and with −(idx+1) otherwise. Negative labels are also queued in a, so
	    		 // spin 4 contributes ±5 times its lowering elements.
	    		 if(temp.viewRow(idx.get(t)).cardinality()==0)
	    		 {
	    			 blas.daxpy(idx.get(t)+1, simMat_, simMat);
	    		 }	    		 
	    		 else
	    		 {
	    			 blas.daxpy(-(idx.get(t)+1), simMat_, simMat);
	    			 a.add(-(idx.get(t)+1));	    			 
	    		 }
	    		 
		     }
		     			     
		     simMat.getNonZeros(i_C,j_C,value_C);
		 	 DoubleMatrix2D simMat2 = DoubleFactory2D.sparse.make(matDim, matDim);
		     // Row i gains eigenvector row j for each positive entry (i,j), so simMat2 is the 0/1
		     // pattern P of the unflagged operators times V. simMatAbs then adds the flagged spins
		     // too.
		     for(int p = 0; p < value_C.size(); p++){
		    	 if (value_C.get(p) > 0){
		    		 simMat2.viewRow(i_C.get(p)).assign(ed.getV().viewRow(j_C.get(p)),Functions.plus);
		    	 }
		     }
		     //Consider absolute value for Calculation of Transition probability	     
		     DoubleMatrix2D simMatAbs = simMat2.copy();
		     
		     for( int p = 0; p < value_C.size(); p++){
		    	 if (value_C.get(p) < 0){
		    		 simMatAbs.viewRow(i_C.get(p)).assign(ed.getV().viewRow(j_C.get(p)),Functions.plus);
		    	 }
		     }
		     
		     //Transition probability matrix
		     
		     DoubleMatrix2D transProb = ed.getV().zMult(simMatAbs, null, 1, 0, true, false);
		     mm.triuTimesAbs(transProb, 0.1);
		     transProb.getNonZeros(i_B,j_B,value_B);
		     
		     DoubleMatrix2D transProb1 = ed.getV().zMult(simMat2, null, 1, 0, true, false);
		     mm.triuTimesAbs(transProb1, 0.1);
		     transProb1.getNonZeros(i_A,j_A,value_A);
		     //With virtual spin
		     boolean flag4=false;
		     
		     // One pass runs for the unflagged spins, then one per label in a. With two flagged
		     // spins there are three passes, and with none there is one.
		     while(!flag4)
		     {
		    	 long r=System.currentTimeMillis();
		    	 if(dd)
		    	 {

		    		 // Later passes take the next label, set no to its spin (label −5 gives 4),
		    		 // and rebuild the transitions from only the simMat entries equal to that
		    		 // label.
		    		 no=-a.get(0)-1;
		    		 i_A.clear();
		    		 j_A.clear();

		    		 
		    		 for(int p = 0; p < value_C.size(); p++){
		    			 if (value_C.get(p) == a.get(0)){
		    				 i_A.add(i_C.get(p));
		    				 j_A.add(j_C.get(p));
		    			 }
		    		 }
		    		 DoubleMatrix2D simMat3 = DoubleFactory2D.sparse.make(matDim, matDim);
		    		 for( int p = 0; p < i_A.size(); p++){
		    			 simMat3.viewRow(i_A.get(p)).assign(ed.getV().viewRow(j_A.get(p)));
		    		 }
		    		 DoubleMatrix2D transProb3 = ed.getV().zMult(simMat3, null, 1, 0, true, false);
		    		 mm.triuTimesAbs(transProb3, 0.1);
		    		 transProb3.getNonZeros(i_A,j_A,value_A);
		    				    		 
		    		 a.remove(0);
		    	 }
		    	
		    	 
		     
		    	 if(a.isEmpty())
		    	 {
		    		 flag4=true;
		    	 }
		    	 
		    	 int no_nonzero = i_A.size();
		    	 DoubleArrayList fidvalue = new DoubleArrayList();
		    	 DoubleArrayList ampl_div = new DoubleArrayList();
		    	 for(int p = 0; p < no_nonzero; p++)
		    	 {
		    		 double diff_ = Math.abs(transProb.get(i_A.get(p), j_A.get(p)) - value_A.get(p));
		    				 
		    	
		    		 // A transition is kept only if its amplitude in this pass is within half of
		    		 // the reference. For a reference of 0.8, values between 0.4 and 1.2 pass.
		    		 if ( diff_< 0.5*Math.abs(transProb.get(i_A.get(p), j_A.get(p)))){
		    			 double fidval_ = diag_.get(i_A.get(p)) - diag_.get(j_A.get(p));
		    			 // The list stays sorted because a missed search inserts at −1 − index:
		    			 // inserting 2.0 into [1.0, 3.0] returns −2, so it goes to slot 1. An
		    			 // exact repeat adds its squared amplitude to the existing slot instead.
		    			 int index = fidvalue.binarySearch(fidval_);
		    			 
		    			 if (index < 0){
		    				 fidvalue.beforeInsert(-1 - index, fidval_);
		    				 ampl_div.beforeInsert(-1 - index, Math.pow((transProb.get(i_A.get(p), j_A.get(p))), 2));
		    			 
		    			 }
		    			 else{
		    				 ampl_div.set(index, ampl_div.get(index) + Math.pow((transProb.get(i_A.get(p), j_A.get(p))), 2));
		    				 
		    			 }
		    			 
		    		 }
		    	 }
		    	 
		     int fidvalue_N = fidvalue.size();
		     DoubleArrayList fidDivVal = new DoubleArrayList();
		     DoubleArrayList amplDiv = new DoubleArrayList();
		     if(fidvalue.size() > 0)
		     {
		    	 // Frequencies closer than scale/8 to their group's first frequency are merged,
		    	 // with amplitudes summed and the group placed at the midpoint of its first and
		    	 // last frequency. With scale 8, [0, 0.5, 0.9, 2] becomes 0.45 and 2.
		    	 double binary = scale / 8; //fidThreshold
		    	 double lastFreq = fidvalue.get(0);
		    	 int k2 = 1;
		    	 double lastFreqAmpl = ampl_div.get(0);
		    	 while(k2 < fidvalue_N)
		    	 {
		    		 if (fidvalue.get(k2) - lastFreq < binary){
		    			 lastFreqAmpl += ampl_div.get(k2);
		    		 }
		    		 else{
		    			 fidDivVal.add((lastFreq + fidvalue.get(k2-1))/2);
		    			 amplDiv.add(lastFreqAmpl);
		    			 		    			 
		    			 lastFreq = fidvalue.get(k2);
		    			 lastFreqAmpl = ampl_div.get(k2);
		    		 }
		    		 k2= k2+1 ;
		    	 }
		    	 fidDivVal.add((lastFreq + fidvalue.get(fidvalue_N-1))/2);
		    	 amplDiv.add(lastFreqAmpl);
		    	 fidvalue = fidDivVal;
		    	 ampl_div = amplDiv;
		    	 fidvalue_N = fidvalue.size();

		    	 
		     }
		     	
		     
		     
		    //FID calculation
		     IntArrayList sd=new IntArrayList();
		     DoubleArrayList vd=new DoubleArrayList();
		     double time,fidR,fidI;
		     // Each point sums amplitude·cos(ωt) into the real part and −amplitude·sin(ωt) into
		     // the imaginary part over the merged frequencies.
		     for(int s = 0; s < td; s++){			 	    	
		    	time = dw*(s); 
		    	fidR = 0;
	            fidI = 0;
	            for(int a1 = 0; a1 < fidvalue_N; a1++){
	            	fidR += Math.cos(time*fidvalue.get(a1))*ampl_div.get(a1);
	            	fidI += -Math.sin(time*fidvalue.get(a1))*ampl_div.get(a1);
	            }
	            // In flagged passes, the point is also multiplied by cos(J·t) for each nonzero J
	            // in row no of the removed-coupling matrix.
	            if(dd)
	            {
	            	temp.viewRow(no).getNonZeros(sd, vd);
	            	double abs = 1.00;
	            	for (int t=0;t<vd.size();t++)
	            	{
	            		abs=abs*Math.cos(vd.get(t)*time);
	            	}
	            	fidR = fidR * abs ;
	            	fidI = fidI * abs ;
	            	
	            }
	            	 // Contributions accumulate across passes and clusters, scaled by
	            	 // couplingFactor.
	            	 this.fidReal.set(s, 0, this.fidReal.get(s, 0)+fidR*couplingFactor);
		             fidImag.set(s, 0, fidImag.get(s, 0)+fidI*couplingFactor);
	             }
		     dd=true;
		     
		     }
		     
		 }     
		     

		     //Gaussian weighting
		     double z = -2*scale/Math.abs((sweepWidth-offset));
	         for(int g = 0; g < td; g++)
	         {
	        	 // With z = −2·scale/|sweepWidth − offset|, f approximates exp(g·z)/2. For g·z =
	        	 // −1, (1 − 1/256)^256 ≈ 0.368, which halves to about 0.184.
	        	 double f = (1+g*z/256.00);
	        	 
	        	 
	        	 // (1+x/256)^256 by eight squarings, approximating exp(x)
	        	 f*=f; f*=f; f*=f; f*=f; f*=f; f*=f; f*=f; f*=f;
	        	 
	        	 
	        	 f/=2;
	        	 
	        	 this.fidReal.set(g, 0, this.fidReal.get(g, 0)*f);
	        	 
	             this.fidImag.set(g, 0, this.fidImag.get(g, 0)*f);
	         }

	}

}
