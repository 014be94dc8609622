package org.obvobex.hook.optimizer;

/**Looks into one specified direction, in one dimension.
 * Stopping criterion is valid, when the border Threshold > Sigma
 */
public class LinearSimpleOptimizer extends Optimizer {


	  private static final boolean VERBOSE=false;


	public LinearSimpleOptimizer(
			OptimizerDataProducer dataProducer,    //Pointer to the dataProducer
			Optimizer parentOpimizer, //Null if called by user
			int degreeOfFreedom,           //Number of fixed parameters
			double[]coordinates, //Has the full dimensionality of function
			double[]searchDirection,  //Has the size: degreeOfFreedom
			double threshold,              //Convergenz
			int mode){                   //Modus: 1-> Do optimization, -1->Do Minumium
		super(dataProducer,parentOpimizer,degreeOfFreedom,coordinates,searchDirection,threshold,mode);

		// If possible, the sigma direction should be normlized to the size of searchVector, which is a little bit arbitrary. Hovever, the sizes in ppm or Hz are
		// the most natural ways to define a good step widt
	
		setSearchDirection(searchDirection);
	}



	/**
	 * Walks along the unit direction, comparing the current point with points at sigma and
	 * 2*sigma. Each round the step size changes.
	 */
	@Override
	public double[] compute(){
		double oldValue;
		double[] rseg=null;
		double[] rseg2=null;
		double l=0.0;
		double[] vector;
		double[] coordinates=getCoordinates().clone();

		oldValue=getDataProducer().getValueAt(getCoordinates());
		double sigma=0.1;
		// (see scheme)
		// F(r) is the adjustable function
		// already created is Model = F(p_j1+sigma*n_j1+sigma^2*n_j2+sigma^3*n_j3+..etc.)
		// This only the first order project. We have now to optimize sigma:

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

		// In this method we have to search in the normated directions


		for(int i=0;i<getSearchDirection().length;i++) {
			l=l+getSearchDirection()[i] * getSearchDirection()[i];  //Normierungsfaktor
		}
		l=Math.sqrt(l);

		double[] vec0=new double[getCoordinates().length];
		// An all-zero search direction gives l=0 and NaN components.
		for(int i=0;i<getSearchDirection().length;i++) vec0[i]=getSearchDirection()[i]/l; // Normated vector (only scalar is needed)

		vector=getCoordinates();
		rseg=new double[vector.length];
		rseg2=new double[vector.length];
		vector=coordinates.clone();
		boolean stop=false; //Determines, if the stop condition is valid
		// Multiplying every value by mode flips the comparisons, so mode -1 minimises with the
		// same code that maximises for 1.
		int terror=getMode();
		int i=0;
		//core-part of algoritm

		do{ //Search for optimization

			i++;

			//the three model points
			for(int j=0;j<vector.length;j++){
				rseg[j]=vector[j]+sigma*vec0[j]; //         > searchvector
				rseg2[j]=vector[j]+sigma*2.0*vec0[j];//         > searchvector*2

			}

			/* Select above model the direction of the best next step
			 *                          /
			 *          o------=============oO              /
			 *         rseg               vector          !/
			 *                                      rseg2
			 */
			//getting the value f(r+/-delta*n)
			oldValue=getDataProducer().getValueAt(vector);
			double valueRseg=getDataProducer().getValueAt(rseg);
			double valueRseg2=getDataProducer().getValueAt(rseg2); // (rseg2>rseg and rseg)for optimum or mininum detection
			// If the far point is best, move there and double the step.
			if((terror*valueRseg2> terror*oldValue) && (terror*valueRseg2 >terror*valueRseg)){ //Optimum is sub optimum1 and larger than optimum2
				// if moving in the same direction occurs an larger value than
				// (see picture above)
				vector=rseg2.clone();
				sigma=sigma*2;
			} else if((terror*oldValue> terror*valueRseg2) && (terror*oldValue > terror*valueRseg)){ //Optimum is largeer than suboptimum
				// If the current point is best, stay and reverse the step at a quarter of its
				// size: 0.1 becomes -0.025.
				sigma=(-1)*sigma/4.0; //Make it again better ;-)
			} else{ //the optimum is closer to rseg
				//than to rseg2
				vector=rseg.clone();
				// If the near point is best, move there and halve the step.
				sigma=sigma/2.0;
			}
			getDataProducer().getValueAt(vector);
			// The body always runs at least once. It stops when |sigma| <= threshold or i passes
			// getMaxIteration.
			if ((Math.abs(sigma)>getThreshold()) && (i<=getMaxIteration())) stop=false;
			else stop=true;


		}while(stop==false);

		return(vector);

	}

}
