/*
 * Simulates a free-induction decay for the whole spin system. It builds the full Hamiltonian
 * through ClusterHamiltonian and rotates the summed sigmaZ by exponentials of the summed sigmaX.
 * It then propagates that operator one step at a time with the Hamiltonian's step exponentials.
 * Each point is a trace against the summed raising operator, damped and stored in fields inherited
 * from Solution along with the timing values.
 */
package org.obvobex.hook.nemo.nmr.simulation;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.linalg.Blas;
import org.obvobex.hook.math.util.MyMatrix;

public class ExactSolution extends Solution {
	
	/*
	 *  Build objects
	 */
	public ExactSolution(){
		super();
	}
	
	public ExactSolution(SpinSystem ss,double sw, double sh,double lb,Blas sink) {
		super(ss,sw,sh,lb,sink);
	}
	
	public ExactSolution(SpinSystem ss) {
		
		super(ss);
	}
	
	
	protected final void computeSolution(){
		
		ClusterHamiltonian hamtool= new ClusterHamiltonian(this.blas);
		
		MyMatrix mmt= new  MyMatrix(this.blas);
		DoubleComplexMatrix2D  Hami=hamtool.buildHamiltonian(ss,-1);
		
		Algebra mtag= new Algebra();
		
		// This matches the Hamiltonian built with cluster -1, since both multiply every
		// multiplicity.
		int matrixDimension=1;
		for(int yy=0;yy<ss.getMultiplicity().length;yy++){
		matrixDimension=matrixDimension*ss.getMultiplicity()[yy];	
		}
		
		
		// FID CALCULATION
		
		// sums of Ix, Iy, Iz, I+ and I-
		DoubleMatrix2D sumIx= DoubleFactory2D.sparse.make(matrixDimension, matrixDimension );
		DoubleMatrix2D sumIy= DoubleFactory2D.sparse.make(matrixDimension, matrixDimension );
		DoubleMatrix2D sumIz= DoubleFactory2D.sparse.make(matrixDimension, matrixDimension );
		DoubleMatrix2D ImasumIx= DoubleFactory2D.sparse.make(matrixDimension, matrixDimension );
		DoubleMatrix2D ImesumIx= DoubleFactory2D.sparse.make(matrixDimension, matrixDimension );
		
		
		for(int i=0;i<ss.getMultiplicity().length;i++){
		
			Pauli p = new Pauli(ss.getMultiplicity()[i]);
			// for computing Ix,Iy y Iz operators
			DoubleMatrix2D _Im = null;
			if(i!=0){
				int dimm=1;
				for(int q=0;q<i;q++){dimm=dimm*ss.getMultiplicity()[q];}
				_Im=DoubleFactory2D.sparse.identity(dimm);}
			else{ 
				_Im=DoubleFactory2D.sparse.identity(1);
			}
			
			DoubleMatrix2D Im_ = null;
			if(i!=(ss.getMultiplicity().length-1)){
				int dimm=1;
				for(int q=i+1;q<ss.getMultiplicity().length;q++){dimm=dimm*ss.getMultiplicity()[q];}
			
			   Im_=DoubleFactory2D.sparse.identity(dimm);
			}
			else{ 
			
				Im_=DoubleFactory2D.sparse.identity(1);
			}
			// Each spin's operator is embedded by Kronecker products with identities for the spins
			// before and after it, then added into the running sums.
			blas.daxpy(1,mmt.kron( mmt.kron(_Im, p.sigmaX),Im_),sumIx );
			
			blas.daxpy(1,mmt.kron( mmt.kron(_Im, p.sigmaY),Im_),sumIy );

			blas.daxpy(1, mmt.kron( mmt.kron(_Im, p.sigmaZ),Im_),sumIz );
			
			blas.daxpy(1, mmt.kron( mmt.kron(_Im, p.raising),Im_),ImasumIx );
	
			blas.daxpy(1, mmt.kron( mmt.kron(_Im, p.lowering),Im_),ImesumIx );
		}
		
		// calculating FID
		DoubleMatrix2D sumIzCopy =sumIz.copy();
		DoubleMatrix2D sumIxCopy =sumIx.copy();
		
		
		blas.dscal(-1*Math.PI/2, sumIxCopy);
		DoubleComplexMatrix2D expMasPiSobre22 = mmt.mexp(sumIxCopy);
		
		
		// inverse rotation
		blas.dscal(-1,sumIxCopy);
		DoubleComplexMatrix2D expMePiSobre22 = mmt.mexp(sumIxCopy);
		blas.dscal(-1,sumIzCopy);
	
		
		// rotation matrix
		DoubleComplexMatrix2D result2 = mmt.mult(mmt.mult(expMasPiSobre22, new DoubleComplexMatrix2D( sumIz.copy(),sumIz.like())),expMePiSobre22);
		
		DoubleComplexMatrix2D egal= result2;
		
		int s = 16384;
		
		// time domain data
		int dimFID=1;
		// The step is 2π/|offset − sweepWidth|. A difference of 1000 gives dw ≈ 0.006283 and, over
		// 16384 points, aq ≈ 102.94. Equal values make the step infinite, since double division
		// does not throw.
		double SW= Math.PI/(Math.abs(this.offset - this.sweepWidth))*2.0;
		double AQ= SW*s;
		// time domain data
		this.dw=SW;
		this.td=s;
		this.aq=AQ;
		this.fidReal= DoubleFactory2D.dense.make(s, dimFID);
		this.fidImag= DoubleFactory2D.dense.make(s, dimFID);
		
		
		DoubleMatrix2D expHamReal = Hami.real().copy();
		blas.dscal(-this.dw, expHamReal);
		// Only the real part of the Hamiltonian is used: expHam is mexp of −dw·H and expHamBar is
		// mexp of +dw·H.
		DoubleComplexMatrix2D expHam= mmt.mexp( expHamReal);
	
		// conjugation for the rotation
		blas.dscal(-1, expHamReal);
		DoubleComplexMatrix2D expHamBar= mmt.mexp(expHamReal);
		
		// calculo del FID
		
		double aqTemp=2.0/Math.abs(sweepWidth-this.offset);
		for(int t=0;t<s;t++){
			// The decay uses 2/|sweepWidth − offset| per point rather than dw. With scale 1, t=500
			// and a difference of 1000, it gives exp(−1) ≈ 0.368.
			double exp=Math.exp(-this.scale*t*aqTemp);// Lorentzan broadening
			//Exact solutions 
			this.fidReal.set(t, 0, Algebra.DEFAULT.trace(Algebra.DEFAULT.mult(egal.real(),ImasumIx))*exp/2);
			this.fidImag.set(t, 0, Algebra.DEFAULT.trace(Algebra.DEFAULT.mult(egal.imaginary(),ImasumIx))*exp/2);
			//rotatin
			egal= mmt.mult(mmt.mult(expHam,egal),expHamBar);
		
			}
	
	}
	
}
