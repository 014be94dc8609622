/*
 * Approximates, by truncated Taylor series, exp(dw·L) and, unless method is "MARY", two
 * quarter-turn exponentials built from LiuLx and LiuLy, and stores them through setP, setPx and
 * setPy. Each series keeps a running term and multiplies it by the operator scaled by step/n. It
 * adds that term to a sum that starts at identity, and stops once maxMagnitudeSquared of the term
 * is 1e-6 or below.
 */
package org.obvobex.hook.nemo.nmr.simulation;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.Blas;
import org.obvobex.hook.math.util.MyMatrix;

public class ClusterSolution extends Solution {
	
	/*
	 *  Build objects
	 */
	public ClusterSolution(){
		super();
	}
	public ClusterSolution(SpinSystem ss,double sw, double sh,double lb,Blas sink) {
		super(ss,sw,sh,lb,sink);
	}
	public ClusterSolution(SpinSystem ss) {
		super(ss);
	}
	public void TaylorAprox(SpinSystem ss, double dw,String method){
		DoubleComplexMatrix2D P= DoubleComplexMatrix2D.identity(ss.getL().rows());
		DoubleComplexMatrix2D Px=null,Py=null;
		// A null method throws here. With "MARY", Px and Py stay null and are never stored.
		if(!(method.compareTo("MARY")==0)){
			Px= DoubleComplexMatrix2D.identity(ss.getLiuLx().rows());
			Py= DoubleComplexMatrix2D.identity(ss.getLiuLy().rows());
		}
		double  max=1;
		int contador=1;
		MyMatrix mt= new MyMatrix(this.blas);
		DoubleMatrix2D exp1=null,exp2=null;
		// Taylor series of exp(dw L)
		DoubleComplexMatrix2D expm = DoubleComplexMatrix2D.identity(ss.getL().rows());
		
		while( max>0.000001 ){
			// Term n is term n−1 times L times dw/n, i.e. (dw·L)^n/n!. With dw=0.5 the third term
			// is the second times L times 0.5/3.
			expm=mt.mult(expm, ss.getL());
			this.blas.dscal(dw/contador, expm.real() );
			blas.dscal( dw/contador,expm.imaginary() );
			mt.timesAbs(expm,1.00E-7);
			max=maxMagnitudeSquared(expm);
			blas.daxpy(1, expm.real(), P.real() );
			blas.daxpy(1, expm.imaginary(), P.imaginary() );
			contador++;
		}
		mt.timesAbs(P,1.000000E-4);
		ss.setP(P);
		if(!(method.compareTo("MARY")==0)){
			
			//px computation
			P= DoubleComplexMatrix2D.identity(ss.getL().rows());
			max=1;
			contador=1;
			
			while( max>1.00E-6 ){
				// exponencial  of Lx
				exp2=ss.getLiuLx().copy();
				blas.dscal( -Math.PI/(2*contador), exp2);
				exp1=DoubleFactory2D.sparse.make(ss.getL().rows(), ss.getL().rows());
				
				// computation of exp(-j Lx pi/2)
				P=mt.mult(P,  new  DoubleComplexMatrix2D(exp1,exp2) );
				mt.timesAbs(P,1.00E-7);
				max=maxMagnitudeSquared(P);
				blas.daxpy(1, P.real(), Px.real() );
				blas.daxpy(1, P.imaginary(), Px.imaginary());
				contador++;
			}
			mt.timesAbs(Px,1.00E-4);
			ss.setPx(Px);
			//py computation
			P= DoubleComplexMatrix2D.identity(ss.getL().rows());
			max=1;
			contador=1;
			while( max>1.00E-6 ){
				// exponencial  of Ly
				exp1=ss.getLiuLy().copy();
				blas.dscal( Math.PI/(2*contador), exp1 );//blas
				exp2=DoubleFactory2D.sparse.make(ss.getL().rows(), ss.getL().rows());//alloc
				// computation of the Ly exponential
				P=mt.mult(P,  new  DoubleComplexMatrix2D(exp1,exp2) );//mult-alloc 	
				mt.timesAbs(P,1.00E-7);
				max=maxMagnitudeSquared(P);
				blas.daxpy(1, P.real(), Py.real() );//blas
				blas.daxpy(1, P.imaginary(), Py.imaginary() );//blas
				contador++;
			}
			mt.timesAbs(Py,1.00E-4);
			ss.setPy(Py);
			
		}
	}
	
}
