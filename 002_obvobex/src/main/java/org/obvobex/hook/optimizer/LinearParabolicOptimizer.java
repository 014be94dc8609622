package org.obvobex.hook.optimizer;

/**
 * Similar to the simple one dimensional optimizer with a parabolic step search.
 *  
 */
public class LinearParabolicOptimizer extends Optimizer {
	double [] searchDirection;
	public LinearParabolicOptimizer(

			   OptimizerDataProducer dataProducer,    //Pointer to the dataProducer
			     Optimizer parentOpimizer, //Null if called by user
			     int degreeOfFreedom,           //Number of fixed parameters
			     double[]coordinates, //Has the full dimensionality of function
			     double[]searchDirection,  //Has the size: degreeOfFreedom
			     double threshold,              //Convergenz
			     int mode){                   //Modus: 1-> Do optimization, -1->Do Minumium
	super(dataProducer,parentOpimizer,degreeOfFreedom,coordinates,searchDirection,threshold,mode);
	// A copy is kept, so later changes to the caller's array do not change the direction.
	this.searchDirection=searchDirection.clone();
	}

	/**
	 * Repeats parabolic steps along the direction. It stops when the value changes by no more than
	 * the threshold, or the iteration limit is passed.
	 */
	@Override
	public double[] compute(){


		double oldValue;
	   double[] points;
	   double newValue;
	   double[] vector;
	   double[] coordinates=getCoordinates().clone();
	   newValue=getDataProducer().getValueAt(getCoordinates());
	   double l=0.0;
	   // An all-zero direction gives l=0 and NaN components in vec0.
	   for(int i=0;i<searchDirection.length;i++)l=l+searchDirection[i]*searchDirection[i];
	   l=Math.sqrt(l);
	   double[] vec0=new double[getCoordinates().length];
	   for(int i=0;i<searchDirection.length;i++)vec0[i]=searchDirection[i]/l;
	   vector=getCoordinates();
	   points=new double[vector.length];
	   double[] points2=new double[vector.length];
	   boolean stop=false;
	   int i=0;
	   while(!stop){

	      vector=coordinates.clone();
	      //the three model points
	      for(int j=0;j<vector.length;j++){
	          // Probe points lie 0.1 and 0.05 along the unit direction, with the side picked by
	          // the sign of mode.
	          points[j]=vector[j]+getMode()*0.1*vec0[j];
	          points2[j]=vector[j]+getMode()*0.5*0.1*vec0[j];
	        }

	       oldValue=newValue;
	       coordinates=FindOptimum(vector,points,points2).clone();
	       newValue=getDataProducer().getValueAt(coordinates);
	       i=i+1;
	      if((Math.abs(oldValue-newValue)>getThreshold()) && (i<=getMaxIteration()))
	         stop=false;
	      else
	         stop=true;

	    }
	   return(coordinates);
	}


	/**
	 * Fits a parabola through r1, c and b at distances 0, norm/2 and norm. The code never checks
	 * the inputs.
	 */
	private double[] FindOptimum(double[] r1, double[] b, double[] c){
	   // is geting the position of the maximum  of an parabola defined by the three points r1, b and c. Fr this a intial point r1
	   //is needed
	    double[] vektor;
	   double norm=0.0;
	    vektor=new double[r1.length];
	    //define a vector in the innitial point

	    //get the direction of this vector
	    for(int i=0;i<r1.length;i++)
	     norm=norm+(b[i]-r1[i])*(b[i]-r1[i]);
	   norm=Math.sqrt(norm);

	   for(int i=0;i<r1.length;i++)
	      vektor[i]=(b[i]-r1[i])/norm;//vector of the direction

	   //Get the three values for the model points
	   double f0=getDataProducer().getValueAt(r1);
	   double f1=getDataProducer().getValueAt(b);
	   double f2=getDataProducer().getValueAt(c);
	  double dl1=norm/2.0;//get the distance between the maximum and r1
	  // This is the vertex t = h/2 + (f0-f1)/(2Ah) with A = 2(f0+f1-2f2)/h². Example: for
	  // -(t-0.08)² with h=0.1, t=0.08. If f2 is exactly the mean of f0 and f1, the denominator is
	  // zero; that case, like a wrong-sign curvature, returns the best of the three points.
	  double curvature=2.0*(f0-f1)/(norm*norm)-4.0*(f2-f1)/(norm*norm);
	  if(getMode()*curvature>=0.0){
	     // The vertex is not an optimum of the wanted kind, so the best of the three points is taken.
	     double[] best=r1;
	     double fBest=f0;
	     if(getMode()*f2>getMode()*fBest){best=c;fBest=f2;}
	     if(getMode()*f1>getMode()*fBest){best=b;fBest=f1;}
	     return(best.clone());
	  }
	  dl1=dl1+(f0-f1)/(curvature*2.0*norm);//polynom to second order
	  double[] rn=new double[getCoordinates().length];
	   for(int i=0;i<r1.length;i++)  //new site rn
	      rn[i]=r1[i]+dl1*vektor[i];
	   return(rn);
	}

}
