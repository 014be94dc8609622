/*
 * Holds one Blas instance, set by the constructor or setB and returned by getB, with no other
 * behaviour.
 */
package org.obvobex.hook.nemo.nmr.simulation;

import cern.colt.matrix.linalg.Blas;

/**
* Quantum mechanical class for simulation
*
*/
public class LiouvillianGenerator {

   private Blas B = null;

   public LiouvillianGenerator(Blas B) {
	   this.B=B;
   }

   public Blas getB() {
{
	return B;
}
   }

   public void setB(Blas b) {
{
	this.B = b;
}
   }


}
