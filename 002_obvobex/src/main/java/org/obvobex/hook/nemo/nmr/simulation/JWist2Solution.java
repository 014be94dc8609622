package org.obvobex.hook.nemo.nmr.simulation;

import org.obvobex.hook.DoubleList;
import org.obvobex.hook.DoubleMatrix2D;
import org.obvobex.hook.EigenDecomposition;
import org.obvobex.hook.Functions;
import org.obvobex.hook.IntList;
import org.obvobex.hook.Matrices;
import org.obvobex.hook.DoubleVector;
import org.obvobex.hook.OperatorSink;
import org.obvobex.hook.VectorFactory;
import org.obvobex.hook.math.util.MyMatrix;

public class JWist2Solution extends Solution {
	
	public JWist2Solution() {
		super();
	}
	
	public JWist2Solution(SpinSystem spinSys, double SW, double pulseTheta,
			double pulsePhi, int NP, OperatorSink iD) {
		super(spinSys, SW, pulseTheta, pulsePhi, NP, iD);
	}
	
	public  JWist2Solution(SpinSystem spinSys) {
		super(spinSys);
	}


	/**
	 * Adds one simulated FID per cluster into fidReal and fid_imag, then applies the decay window
	 * to the whole FID.
	 */
	protected final void computeSpectrum() {
		
		ClusterHamiltonian cl_Ham=new ClusterHamiltonian(blas);
		//Calculate the Hamiltonian,find the eigenvalues and eigenvectors of the matrix
		long t0=System.currentTimeMillis();
		MyMatrix mm=new MyMatrix(blas); //Instantiate a MyMatrix class to use some non-standard functions
	   
		
		// Dwell time in angular units, 2π/|offset - sw|. For offset 0 and sw 1000 it is about
		// 0.00628.
		this.dw = Math.PI/Math.abs((offset-sw))*2;
		this.td = sizeLimit;
		//Create the new Linear scalars with respect to the spectral width and offset
		for(int j=0;j<this.ss.getLinearScalar().length;j++)
		{
			// Shifts each linear term by offset - sw through the array returned by
			// getLinearScalar. With offset 0 and sw 1000, a value of 1200 becomes 200.
			this.ss.getLinearScalar()[j] += (offset+sw)-(2*sw);
		}
		this.aq = dw*td;
	
		// Define the fid real and imaginary
		fidReal = Matrices.dense.zeros(td, 1);
		fid_imag = Matrices.dense.zeros(td, 1);
		
		//Defining vectors for finding non-zero elements using nonzeros() method
		IntList i_A=new IntList();
		IntList j_A=new IntList();
		IntList i_B=new IntList();
		IntList j_B=new IntList();
		IntList i_C=new IntList();
		IntList j_C=new IntList();
		
		DoubleList value_A=new DoubleList();
		DoubleList value_B=new DoubleList();
		DoubleList value_C=new DoubleList();
		
		DoubleMatrix2D full_clusterlist=this.ss.getFullClusterList().copy();
		IntList indexsplit=this.ss.getIndexSplit();
		IntList i_zero=new IntList();
		IntList j_zero=new IntList();
		IntList i_zero2=new IntList();
		DoubleList value_zero=new DoubleList();
		DoubleMatrix2D temp=this.ss.getRemovedJ();
		this.ss.getBilinearScalar().nonZeros(i_zero2,j_zero,value_zero);
		temp.nonZeros(i_zero,j_zero,value_zero);
		
		
		
		for(int d=0;d<this.ss.getNClusters();d++)
		{
		
		}
		for(int k=0;k<this.ss.getNClusters();k++)
		{	
			 DoubleVector cluster_vector= this.ss.getClustrerList().row(k);
			 cluster_vector.nonZeros(i_A,value_A);
			 // Kept separately because i_A is refilled with transition indices further down.
			 IntList idx = i_A.copy();
			 
			 
			 
			 DoubleComplexMatrix2D hamMat = cl_Ham.buildHamiltonian(this.ss, k); //Build the Hamiltonian (which is a matrix)
		     int matDim = hamMat.columns(); //Get the matrix dimension
		     
		     long t2=System.currentTimeMillis();
		     EigenDecomposition ed = new EigenDecomposition(hamMat.real()); //Decompose the matrix
		     long t3=System.currentTimeMillis();
		     
		     DoubleMatrix2D diag = ed.diagonal(); //Get the diagonal matrix and the eigenvectors
		     //Extract the diagonal
		     DoubleVector diag_ = VectorFactory.instance.zeros(diag.rows());
		     for(int l = 0; l < diag.rows(); l++)
		     {
		    	 diag_.set(l, diag.get(l,l));
		    	 
		    	 
		     }
		     DoubleMatrix2D simMat = Matrices.sparse.zeros(matDim, matDim);
		     
		     // Weights the cluster by 2 to the power of the number of spins outside it. For
		     // example, 5 spins and a 3-spin cluster give 4.
		     double couplingFactor = Math.pow(2,(this.ss.getNspins()- i_A.size()));
		     
		     int i;
		     boolean flag3 = false;
		     int no=0;
		     // Picks the first split row that shares a spin with this cluster. If none does, no
		     // stays 0.
		     for(i = 0; i < indexsplit.size() && !flag3; i++){
		    	 DoubleVector ts = full_clusterlist.row(indexsplit.get(i));
		    	 boolean flag = false;
		    	 boolean flag2 = false;
		    	 DoubleVector clust = cluster_vector;
		    	 DoubleVector indiv = ts;
		    	 DoubleList zz=new DoubleList();
		    	 IntList nontrivial=new IntList();
		    	 clust.nonZeros(nontrivial, zz);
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
		     IntList a=new IntList();
		     // Builds the cluster's total lowering operator. Each spin is padded with identities
		     // sized by the multiplicities before and after it; for multiplicities 2, 3, 2 and t =
		     // 1 this is I(2) x L x I(2), a 12 x 12 matrix.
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
	    			 S1 = Matrices.sparse.identity(n1);
	    		 }
	    		 else{
	    			 S1 = Matrices.sparse.identity(1);
	    		 }
	    		 if (t != zz -1){
	    			 int n2 = 1;
	    			 int s1;
	    			 for (s1 = t +1; s1 < zz; s1++){
	    				 n2 *= this.ss.getMultiplicity()[idx.get(s1)];   
	    			 }
	    			 S2 = Matrices.sparse.identity(n2);
	    		 }
	    		 else{
	    			 S2 = Matrices.sparse.identity(1);
	    		 }
	    		 DoubleMatrix2D simMat_ = mm.kron(mm.kron(S1, p.lowering), S2); //Kronicker product
	    		 
	    		 // The signed spin label tags the term. It is positive when the spin has no row
	    		 // entries in the removed-J matrix and negative otherwise; negative labels are
	    		 // queued in a for their own pass.
	    		 if(temp.row(idx.get(t)).nonZeroCount()==0)
	    		 {
	    			 blas.accumulate(idx.get(t)+1, simMat_, simMat);
	    		 }	    		 
	    		 else
	    		 {
	    			 blas.accumulate(-(idx.get(t)+1), simMat_, simMat);
	    			 a.add(-(idx.get(t)+1));	    			 
	    		 }
	    		 
		     }
		     			     
		     simMat.nonZeros(i_C,j_C,value_C);
		 	 DoubleMatrix2D simMat2 = Matrices.sparse.zeros(matDim, matDim);
		     // Only positively labelled terms enter simMat2. simMatAbs below adds the negative
		     // ones, so transProb covers every spin of the cluster.
		     for(int p = 0; p < value_C.size(); p++){
		    	 if (value_C.get(p) > 0){
		    		 simMat2.row(i_C.get(p)).assign(ed.vectors().row(j_C.get(p)),Functions.PLUS);
		    	 }
		     }
		     //Consider absolute value for Calculation of Transition probability	     
		     DoubleMatrix2D simMatAbs = simMat2.copy();
		     
		     for( int p = 0; p < value_C.size(); p++){
		    	 if (value_C.get(p) < 0){
		    		 simMatAbs.row(i_C.get(p)).assign(ed.vectors().row(j_C.get(p)),Functions.PLUS);
		    	 }
		     }
		     
		     //Transition probability matrix
		     
		     DoubleMatrix2D transProb = ed.vectors().zMult(simMatAbs, null, 1, 0, true, false);
		     mm.triuTimesAbs(transProb, 0.1);
		     transProb.nonZeros(i_B,j_B,value_B);
		     
		     DoubleMatrix2D transProb1 = ed.vectors().zMult(simMat2, null, 1, 0, true, false);
		     mm.triuTimesAbs(transProb1, 0.1);
		     transProb1.nonZeros(i_A,j_A,value_A);
		     //With virtual spin
		     boolean flag4=false;
		     
		     // The first pass uses the spins without removed couplings. Each later pass takes one
		     // queued spin from a, so the loop runs once plus once per queued spin.
		     while(!flag4)
		     {
		    	 long r=System.currentTimeMillis();
		    	 if(dd)
		    	 {

		    		 no=-a.get(0)-1;
		    		 i_A.clear();
		    		 j_A.clear();

		    		 
		    		 for(int p = 0; p < value_C.size(); p++){
		    			 if (value_C.get(p) == a.get(0)){
		    				 i_A.add(i_C.get(p));
		    				 j_A.add(j_C.get(p));
		    			 }
		    		 }
		    		 DoubleMatrix2D simMat3 = Matrices.sparse.zeros(matDim, matDim);
		    		 for( int p = 0; p < i_A.size(); p++){
		    			 simMat3.row(i_A.get(p)).assign(ed.vectors().row(j_A.get(p)));
		    		 }
		    		 DoubleMatrix2D transProb3 = ed.vectors().zMult(simMat3, null, 1, 0, true, false);
		    		 mm.triuTimesAbs(transProb3, 0.1);
		    		 transProb3.nonZeros(i_A,j_A,value_A);
		    				    		 
		    		 // Dequeued before the empty check so that the last queued spin still gets its
		    		 // pass.
		    		 a.removeAt(0);
		    	 }
		    	
		    	 
		     
		    	 if(a.isEmpty())
		    	 {
		    		 flag4=true;
		    	 }
		    	 
		    	 int no_nonzero = i_A.size();
		    	 DoubleList fidvalue = new DoubleList();
		    	 DoubleList ampl_div = new DoubleList();
		    	 for(int p = 0; p < no_nonzero; p++)
		    	 {
		    		 double diff_ = Math.abs(transProb.get(i_A.get(p), j_A.get(p)) - value_A.get(p));
		    				 
		    	
		    		 // Keeps a transition only if its amplitude for this pass is within half of
		    		 // its amplitude in the full transProb. For example, 0.5 against 0.8 differs
		    		 // by 0.3, below 0.4, so it is kept.
		    		 if ( diff_< 0.5*Math.abs(transProb.get(i_A.get(p), j_A.get(p)))){
		    			 double fidval_ = diag_.get(i_A.get(p)) - diag_.get(j_A.get(p));
		    			 // Keeps fidvalue sorted. An equal frequency adds its squared amplitude to
		    			 // the existing entry rather than creating a duplicate.
		    			 int index = fidvalue.binarySearch(fidval_);
		    			 
		    			 if (index < 0){
		    				 fidvalue.insert(-1 - index, fidval_);
		    				 ampl_div.insert(-1 - index, Math.pow((transProb.get(i_A.get(p), j_A.get(p))), 2));
		    			 
		    			 }
		    			 else{
		    				 ampl_div.set(index, ampl_div.get(index) + Math.pow((transProb.get(i_A.get(p), j_A.get(p))), 2));
		    				 
		    			 }
		    			 
		    		 }
		    	 }
		    	 
		     int fidvalue_N = fidvalue.size();
		     DoubleList fidDivVal = new DoubleList();
		     DoubleList amplDiv = new DoubleList();
		     if(fidvalue.size() > 0)
		     {
		    	 double binary = scale / 8; //fidThreshold
		    	 double lastFreq = fidvalue.get(0);
		    	 int k2 = 1;
		    	 double lastFreqAmpl = ampl_div.get(0);
		    	 while(k2 < fidvalue_N)
		    	 {
		    		 // Frequencies closer than scale/8 to the first one of their group are merged.
		    		 // The group is placed midway between its first and last member and carries
		    		 // the summed amplitude; with a threshold of 1, 10, 10.5 and 12 give 10.25 and
		    		 // 12.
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
		     IntList sd=new IntList();
		     DoubleList vd=new DoubleList();
		     double time,fidR,fidI;
		     for(int s = 0; s < td; s++){			 	    	
		    	time = dw*(s); 
		    	fidR = 0;
	            fidI = 0;
	            for(int a1 = 0; a1 < fidvalue_N; a1++){
	            	fidR += Math.cos(time*fidvalue.get(a1))*ampl_div.get(a1);
	            	fidI += -Math.sin(time*fidvalue.get(a1))*ampl_div.get(a1);
	            }
	            // Passes for a queued spin are multiplied by cos(J*time) for each of that spin's
	            // removed couplings.
	            if(dd)
	            {
	            	temp.row(no).nonZeros(sd, vd);
	            	double abs = 1.00;
	            	for (int t=0;t<vd.size();t++)
	            	{
	            		abs=abs*Math.cos(vd.get(t)*time);
	            	}
	            	fidR = fidR * abs ;
	            	fidI = fidI * abs ;
	            	
	            }
	            	 this.fidReal.set(s, 0, this.fidReal.get(s, 0)+fidR*couplingFactor);
		             fid_imag.set(s, 0, fid_imag.get(s, 0)+fidI*couplingFactor);
	             }
		     // dd is declared per cluster, so each cluster's first pass is always the one without
		     // removed couplings.
		     dd=true;
		     
		     }
		     
		 }     
		     

		     //Gaussian weighting
		     double z = -2*scale/Math.abs((sw-offset));
	         // z is negative for a positive scale, so the window shrinks the FID as g grows.
	         for(int g = 0; g < td; g++)
	         {
	        	 double f = (1+g*z/256.00);
	        	 
	        	 
	        	 // (1+x/256)^256 by eight squarings, approximating exp(x)
	        	 f*=f; f*=f; f*=f; f*=f; f*=f; f*=f; f*=f; f*=f;
	        	 
	        	 
	        	 f/=2;
	        	 
	        	 this.fidReal.set(g, 0, this.fidReal.get(g, 0)*f);
	        	 
	             this.fid_imag.set(g, 0, this.fid_imag.get(g, 0)*f);
	         }

	}

}
