package org.obvobex.hook.optimizer;

/** This direch algorithm (without derivatives) works in the following way:
 * A step width is selected. The according value of the value (=energy) function is
 * calculated. If the results is better, as the last one, the step width is doubled
 * else divided by -searchWidthDivider.
 */
public class LinearSimpleOptimizer2 extends Optimizer {


	  private static final boolean VERBOSE=false;


	public LinearSimpleOptimizer2(
			OptimizerDataProducer dataProducer,    //Pointer to the dataProducer
			Optimizer parentOpimizer, //Null if called by user
			int degreeOfFreedom,           //Number of fixed parameters
			double[]coordinates, //Has the full dimensionality of function
			double[]searchDirection,  //Has the size: degreeOfFreedom
			double threshold,              //Convergenz
			int mode){                   //Modus: 1-> Do optimum, -1->Do Minimum
		super(dataProducer,parentOpimizer,degreeOfFreedom,coordinates,searchDirection,threshold,mode);

		// If possible, the sigma direction should be normalized to the size of searchVector, which is a little bit arbitrary. However, the sizes in ppm or Hz are
		// the most natural ways to define a good step width
	
		setSearchDirection(searchDirection);
	}


	/** This function does compute the optimum according to the state of this Class.
	 */
	@Override
	public double[] compute(){
		// Greedy walk: each better point is accepted and the step doubles. Otherwise the step
		// shrinks by searchWidthDivider and reverses direction.
		double[] searchPoint = new double[this.getCoordinates().length];   // Gridpoint that is tested
		int counter=0; 

		/*
		 * Calculate new search direction by using sigma as scalar
		 *
		 *  Search Vector            /
		 *  has the size SRS        /
		 * ________________________O Original point  f(r_j,m)
		 *                     .       \             -> r_j+1,m
		 *             .                \
		 *     Search                    \
		 *     size=SRS*sigma             \
		 *                                 \
			 */
		double searchWidth=0.1; // Initial step width, doubled after each improvement
		// After n rejections in a row the step is 0.1/5^n. With a threshold of 1e-6 the loop ends
		// after 8 of them, since 0.1/5^8 is about 2.6e-7.
		double searchWidthDivider=5; // The searchWidth is divided by this factor if the function is not enhanced 
		
		// In this method we have to search in the normalized directions
		double tmp=0.0;

		for(int i=0;i<getSearchDirection().length;i++) {
			tmp = tmp + getSearchDirection()[i] * getSearchDirection()[i];  //Normalization Factor
		}
		tmp=Math.sqrt(tmp);
		
		// The direction is scaled by -mode, so mode 1 walks against searchDirection. Entries
		// beyond searchDirection's length stay 0.
		double[] vector0 = new double[this.getCoordinates().length];
		// the normalized direction is scaled by -mode
		for(int i=0;i<getSearchDirection().length;i++)   vector0[i]=-this.getMode()*getSearchDirection()[i]/tmp; // Normalized vector (only scalar is needed)

		// This is a copy, so the coordinates held by the optimizer are not modified here.
		double[] currentPoint = this.getCoordinates().clone();   // Is always the next point (loop has to be interrupted in the last step)
		double currentValue = this.getDataProducer().getValueAt(currentPoint);
		double searchStep = searchWidth;
		double searchValue;

		
		do  { //Search for optimization  try to walk in the search direction
			counter=counter+1;

			for(int i=0;i<searchPoint.length;i++){  searchPoint[i]=currentPoint[i]+searchStep*vector0[i];}
				
			// Any mode other than 1 takes the minimize branch.
			searchValue=this.getDataProducer().getValueAt(searchPoint);

			//if functions increase walk in this direction (adjust stepwidth if too far or to short
			if ( this.getMode() == 1 ) {
				// MAXIMIZE 
				if ( searchValue > currentValue ) {
					currentPoint = searchPoint.clone();
					currentValue=searchValue;
					searchStep =searchStep*2;
				} else {

					// Dividing by -5 both shrinks the step and flips its direction: 0.1, -0.02,
					// 0.004.
					searchStep=searchStep/(-searchWidthDivider); // the step should get smaller (opposite direction) .... this should be the stopping criterium
				}
				
			} else 	{
				// MINIMIZE 
				if ( searchValue < currentValue ) {
					currentPoint = searchPoint.clone();
					currentValue=searchValue;
					searchStep =searchStep*2;
				} else {
					searchStep=searchStep/(-searchWidthDivider); 
				}	
			}
		}
		while ((Math.abs(searchStep)>getThreshold()) && (counter<getMaxIteration()));

		// The result is the best point seen. It stops at |searchStep| <= threshold or after
		// getMaxIteration evaluations.
		return(currentPoint);

	}
}
