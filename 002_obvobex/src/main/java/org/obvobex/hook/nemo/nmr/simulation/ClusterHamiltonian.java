/*
 * Builds the real spin Hamiltonian of one cluster, or of every spin when cluster is -1, as a
 * sparse matrix pair whose imaginary part stays all zero. Each member spin's Pauli matrices are
 * embedded in the tensor-product space by Kronecker products with identities for the members
 * before and after it. Chemical-shift terms are weighted by the linear scalars and coupling terms
 * by the bilinear scalars, all summed through the shared Blas.
 */
package org.obvobex.hook.nemo.nmr.simulation;

import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.Blas;
import org.obvobex.hook.math.util.MyMatrix;

public class ClusterHamiltonian  {


	/*
	 *  Building algorithm
	 */
	private Blas sink=null;
	protected ClusterHamiltonian(Blas sink){
		this.sink=sink;
		
	}
	
	
	protected final DoubleComplexMatrix2D  buildHamiltonian(SpinSystem ss,int cluster){
		MyMatrix mmt= new  MyMatrix(this.sink);
		int contador1,contador2;
		 
		// Obtain the spins of the cluster (all spins for -1)
		IntArrayList rows = new IntArrayList(); DoubleArrayList values= new DoubleArrayList();
		if (cluster==-1){
			for (int i=0;i<ss.getMultiplicity().length;i++){
				rows.add(i);
			}	
		}
		else{
			// Membership is the set of nonzero columns in that row of the cluster list, and the
			// stored values are ignored. The order of indices in rows fixes the order of factors
			// in the tensor product.
			ss.getClustrerList().viewRow(cluster).getNonZeros(rows,values );
		}
		
		//Compute dimensions of the local Hamiltonian
		int dimensionMatrix=1;
		// The dimension is the product of the member multiplicities, so multiplicities 2, 3 and 2
		// give 12.
		for (int i=0;i<rows.size();i++){
			dimensionMatrix*=ss.getMultiplicity()[rows.get(i)];		
		}
		DoubleMatrix2D HamiltonianReal= DoubleFactory2D.sparse.make( dimensionMatrix,dimensionMatrix);	
		DoubleMatrix2D HamiltonianImag= DoubleFactory2D.sparse.make( dimensionMatrix,dimensionMatrix);	
		
		
		// chemical shift terms
		for(contador1=0;contador1<rows.size();contador1++){
			Pauli p = new Pauli(ss.getMultiplicity()[rows.get(contador1)]);
			DoubleMatrix2D _Im = null;
			if(contador1==0){_Im=DoubleFactory2D.sparse.identity(1);}
			else {
				int dimm=1;
				for (int q=0;q<contador1;q++){dimm=dimm*ss.getMultiplicity()[rows.get(q)];}
				_Im=DoubleFactory2D.sparse.identity( dimm);}
			DoubleMatrix2D Im_ = null;
			if(((contador1)!=(rows.size()-1))){
				int dimm=1;
				for (int q=contador1+1;q<rows.size();q++){dimm=dimm*ss.getMultiplicity()[rows.get(q)];}
				Im_=DoubleFactory2D.sparse.identity( dimm);}
			else{Im_=DoubleFactory2D.sparse.identity(1);}
			// With multiplicities 2, 3, 2 and member 1, _Im is identity(2) and Im_ is identity(2),
			// so the embedded sigmaZ is 12 x 12. A 1 x 1 identity at either end leaves the product
			// unchanged.
			sink.daxpy(ss.getLinearScalar()[rows.get(contador1)], mmt.kron( mmt.kron(_Im, p.sigmaZ),Im_),HamiltonianReal);
			
		}// end chemical shift terms
		// j coupling terms
		for (contador1=0;contador1<rows.size();contador1++){
			Pauli p= new Pauli(ss.getMultiplicity()[rows.get(contador1)]);
			DoubleMatrix2D _Im = null;
			if(contador1!=0){
				int dimm=1;
				for (int q=0;q<contador1;q++){dimm=dimm*ss.getMultiplicity()[rows.get(q)];}
				_Im=DoubleFactory2D.sparse.identity(dimm );}
			else{ 
				_Im=DoubleFactory2D.sparse.identity(1);
			}
			DoubleMatrix2D Im_ = null;
			if(((contador1)!=(rows.size()-1))){int dimm=1;
				for (int q=contador1+1;q<rows.size();q++){dimm=dimm*ss.getMultiplicity()[rows.get(q)];}
				Im_=DoubleFactory2D.sparse.identity(dimm);}
			else { Im_=DoubleFactory2D.sparse.identity( 1);}
			
			for(contador2=0;contador2 <rows.size();contador2++){
				// Each ordered pair whose connectivity entry is exactly 1.0 contributes, including
				// a spin paired with itself. A pair marked in both orders is added twice.
				if(ss.getConmatrix().get(rows.get(contador1),rows.get(contador2))==1.0){
					
					Pauli q= new Pauli(ss.getMultiplicity()[rows.get(contador2)]);
					
					DoubleMatrix2D _Im1 = null;
					if(contador2!=0){
						int dimm=1;
						for (int e=0;e<contador2;e++){dimm=dimm*ss.getMultiplicity()[rows.get(e)];}
						_Im1=DoubleFactory2D.sparse.identity( dimm);}
					else{ 
						_Im1=DoubleFactory2D.sparse.identity( 1);
					}
					DoubleMatrix2D Im_1 = null;
					if((contador2)!=(rows.size()-1)){int dimm=1;
						for (int e=contador2+1;e<rows.size();e++){dimm=dimm*ss.getMultiplicity()[rows.get(e)];}
						Im_1=DoubleFactory2D.sparse.identity( dimm);}
					else {Im_1=DoubleFactory2D.sparse.identity( 1);}
					
					// the final computation
					DoubleMatrix2D tempresult=null;
					//sigmaX_i*sigmaX_j
					DoubleMatrix2D A = mmt.kron( mmt.kron(_Im, p.sigmaX),Im_);
					DoubleMatrix2D B = mmt.kron( mmt.kron(_Im1, q.sigmaX),Im_1);
					// With a null target, zMult allocates tempresult as A·B. Later calls compute
					// alpha·A·B plus the target, so the sum is XX − YY + ZZ.
					tempresult=A.zMult(B, null,1, 1,false, false);
					//sigmaY_i*sigmaY_j
					A = mmt.kron( mmt.kron(_Im, p.sigmaY),Im_);
					B = mmt.kron( mmt.kron(_Im1, q.sigmaY),Im_1);
					A.zMult(B,tempresult,-1,1,false,false);
					//sigmaZ_i*sigmaZ_j
					A = mmt.kron( mmt.kron(_Im, p.sigmaZ),Im_);
					B = mmt.kron( mmt.kron(_Im1, q.sigmaZ),Im_1);
					A.zMult(B, tempresult,1,1,false,false);	
					this.sink.daxpy(ss.getBilinearScalar().get(rows.get(contador1),rows.get(contador2)), tempresult,HamiltonianReal);
					
						
				 }
			}	
		}	
		
		// The imaginary part is never written, so it is returned all zero.
		return new DoubleComplexMatrix2D(HamiltonianReal, HamiltonianImag);
	}
	


}
