package org.obvobex.hook.nemo.nmr.simulation;

import org.obvobex.hook.OperatorSink;

/**
* Quantum mechanical class for simulation
*
*/
public class LiouvillianGenerator {

   /**
    * Holds the reference passed to the constructor or setB; null is accepted.
    */
   private OperatorSink B = null;

   public LiouvillianGenerator(OperatorSink B) {
	   this.B=B;
   }

   public OperatorSink getB() {
{
	return B;
}
   }

   public void setB(OperatorSink b) {
{
	this.B = b;
}
   }


}
