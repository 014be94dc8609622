/*
 * Builds spin operator matrices for one spin of a given multiplicity: raising, lowering, Z, and
 * the real X and Y combinations. Index j stands for Z projection S − j, running from +S down to
 * −S. Spin-1/2 is written out directly, while other multiplicities place square-root ladder
 * coefficients on the off-diagonals through buildDiagonal.
 */
package org.obvobex.hook.nemo.nmr.simulation;

import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.DoubleFactory2D;
import org.obvobex.hook.math.util.MyMatrix;

/**
* Calculate the Pauli spin matrices for a given spin multiplicity.
*
*
* @see SpinSystem
* @see ClusterHamiltonian
*
*/
public class Pauli {

   /**
    * Both constructor branches set all five fields; they are public and read directly, as the
    * solution's Kronecker build does with lowering.
    */
   public DoubleMatrix2D raising = null; //raising operator
   public DoubleMatrix2D lowering = null; //lowering operator
   public DoubleMatrix2D sigmaZ = null; //Z component
   public DoubleMatrix2D sigmaX = null;
   public DoubleMatrix2D sigmaY = null;

   public Pauli(int multiplicity) {
       if(multiplicity == 2){
       	   double [][] values = new double [2][2];
           values[0][0] = 0;
           values[0][1] = 1;
           values[1][0] = 0;
           values[1][1] = 0;

           this.raising = DoubleFactory2D.sparse.make(values);

           values[0][0] = 0;
           values[0][1] = 0;
           values[1][0] = 1;
           values[1][1] = 0;
           this.lowering = DoubleFactory2D.sparse.make(values);

           values[0][0] = 0.5;
           values[0][1] = 0;
           values[1][0] = 0;
           values[1][1] = -0.5;
           this.sigmaZ = DoubleFactory2D.sparse.make(values);

           this.sigmaX = MyMatrix.sumDense(this.raising, this.lowering);
           MyMatrix.scaleDense(this.sigmaX , 0.5);

           // sigmaY is −0.5·(raising − lowering), built from a negated copy so lowering keeps its
           // values.
           DoubleMatrix2D lowe2 = this.lowering.copy();
           MyMatrix.scaleDense(lowe2 , -1);
           this.sigmaY = MyMatrix.sumDense(this.raising,lowe2);
           MyMatrix.scaleDense(this.sigmaY , -0.5);
       }else{

           // For multiplicity 3, nSpin is 1 and sigma_Z is [1, 0, −1].
           double nSpin = (double) (multiplicity - 1)/2; //Spin quantum number

           double [] sigma_Z = new double [multiplicity];

           double [] p_ = new double [multiplicity];
 		   double [] q_ = new double [multiplicity];

          for(int j = 0; j<multiplicity; j++){

              sigma_Z[j] = multiplicity-1-j-nSpin ; //Z projection of the spin

          }

          for (int j = 0; j < multiplicity; j++) {
      	
      	    // For multiplicity 3, p_ is [0, √2, √2]. Offset 1 places √2 at (0,1) and (1,2) and
      	    // drops p_[0].
      	    p_[j] = Math.sqrt(nSpin*(nSpin+1) - sigma_Z[j]*(sigma_Z[j]+1.00));

          }

          //Build a matrix to solve for the raising operator
          this.raising = buildDiagonal(p_, 1, multiplicity, multiplicity);

          for (int j = 0; j < multiplicity; j++) {

      	    // For multiplicity 3, q_ is [√2, √2, 0]. Offset −1 places √2 at (1,0) and (2,1) and
      	    // drops q_[2].
      	    q_[j] = Math.sqrt(nSpin*(nSpin+1) - (sigma_Z[j])*(sigma_Z[j]-1.00));
          }

          //Build a matrix to solve for the lowering operator
          this.lowering = buildDiagonal(q_, -1, multiplicity, multiplicity);


           this.sigmaX = MyMatrix.sumDense(this.raising, this.lowering);
           MyMatrix.scaleDense(this.sigmaX , 0.5);

           DoubleMatrix2D lowe2 = this.lowering.copy();
           MyMatrix.scaleDense(lowe2 , -1);
           this.sigmaY = MyMatrix.sumDense(this.raising,lowe2);
           MyMatrix.scaleDense(this.sigmaY , -0.5);
           this.sigmaZ = buildDiagonal(sigma_Z, 0, multiplicity, multiplicity);
       }
   }

   /**
    * Places values[i] at row i − offset, column i, and skips entries outside the matrix. Offset 1
    * fills the superdiagonal, −1 the subdiagonal and 0 the diagonal.
    */
   private static DoubleMatrix2D buildDiagonal(final double[] values, final int offset, final int rows, final int columns){
       DoubleMatrix2D d = DoubleFactory2D.sparse.make(rows, columns);
       for (int i = 0; i < values.length; i++) {
           if ((i-offset) >= 0 && (i-offset) < rows && i < columns){
               d.set(i-offset, i, values[i]);
           }
       }

       return d;
   }

}
