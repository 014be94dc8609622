package org.obvobex.hook.optimizer;

import java.io.FileNotFoundException;
import java.io.PrintStream;

import org.netlib.lapack.Dpotrf;
import org.netlib.lapack.Dpotrs;
import org.netlib.util.intW;

/* LevenbergMarquardt algorithm
 *  can be used to perform a least squares fit of a multidimensional 
 * trhough a set of data points {(x_1,y_1),...(x_n,y_n)} by minimizing:
 * 
 * Objective function = (e_1^2+...+e_n^2)  with  
 * e_k = y_k-f(x_k,Theta)  with k=1,..,n
 * where f(x_k, Theta) is the adjustable function and Theta={a_1,...a_p} 
 * are the parameters that are to be adjusted to minimizethe objective function. 
 * Here x is the (usually multidimensional) independent variable.
 * 
 * To perform the least square equation we need:
 *  - A set of measurements trhough which we want to least square fit. In this
 *   implementation the measurement data has to have the following format:
 *   First the d independent values (in case of a 1D fit, the graph has only one variable):
 *     x_1 x_2 x_3 | y
 *     x_1 x_2 x_3 | y
 *     x_1 x_2 x_3 | y
 *     ....
 *  - A LeastSquaresDataProducer, which computes getValueAt() and 
 *     getGradientAt() Theta. See this class for details.
 *  - Starting values for Theta.
 * 
 * returns the fitted parameters
 */

public class LevenbergMarquardt {
	/**
	 * nMeasurements, nVariables and nParameters are set in prepareLM from the array sizes. Every
	 * work array below is sized from them.
	 */
	private int nMeasurements; // number of measurements
	private int nVariables; // number of measured variables who influence the dataProducer (in most cases 1)
	private int nParameters; // number of parameters

	private double[] residualVector;
	private double[] residualVectorNew; // is only used to compare the residuum of the new calculation with the original
	/**
	 * Row-major: the derivative of measurement k by parameter i is at index k*nParameters+i.
	 */
	private double[] jacobianMatrix; // is a dimension nMeasurements x nParameters
	private double[][] measuredData; // array of dim nMeasurements x (nVariables+1) with stored measurements
	private double[] gradient;  //   =(JacobianMatrix^T  * residualVector)
	private double[] gwork;   //     Work-array: (JacobianMatrix^T  * residualVector)
	/**
	 * It is symmetric, so calculateAMatrix writes only the entries i*nParameters+j with j >= i.
	 * The other triangle keeps the zeros it was allocated with.
	 */
	private double[] normalMatrix;  //    = JacobianMatrix^T * JacobianMatrix
	private double[] AWORK;  //WORK ARRAYS, Same as gradient and Normal Matrix, arrays are needed by dpotrf/dpotrs
	private double[] newParameters; // used if the new parameters are computed
	private double[] parameters; //The array, where the actuall parameters should be stored.
	private String stoppingCondition ;
	
	private double gradientThreshold = 1.0e-15;	//Threshold to stop the optimization
	private double relativeChangeThreshold = 1.0e-15;	//Threshold to stop the optimization
	private double residualErrorThreshold = 1.0e-8;	//Threshold to stop the optimization
	private double tau = 1.0e-3; //Value for the starting gamma

	private LeastSquaresDataProducer dataProducer;  //Pointer to the DataProducer

	private int maxSteps = 1000; //Maximal steps, if no threshold condition is fullfillled
	private int nSteps = 0;  // number of used steps

	public LevenbergMarquardt() {
		this.stoppingCondition = "";
		
	}
	
	
	/** prepares all pointers and stores all values to start the LM calculation
	 * 
	 * @param dataProducer
	 * @param initialParameters
	 * @param measuredData
	 */
	private void prepareLM(LeastSquaresDataProducer dataProducer, double[] initialParameters, double[][] measuredData) {
		this.nSteps =0;
		this.nParameters=initialParameters.length;  
		this.nMeasurements=measuredData.length;   
		// Needs at least one measurement row, since an empty measuredData throws here. The last
		// column of each row is the measured y.
		this.nVariables=measuredData[0].length -1;  //The first (nVariables) are the x-position values in the measurements
		this.dataProducer = dataProducer;
		// The parameters are cloned, so the caller's initialParameters array is never changed by
		// the fit.
		this.parameters =(double[]) initialParameters.clone(); // setze auf value
		this.newParameters =(double[]) initialParameters.clone(); 
		this.measuredData = measuredData;  // setze auf values
		//.... and also reserved the memoryspace for the new arrays
		residualVector= new double[nMeasurements]; // initialisiert auf 0
		residualVectorNew= new double[nMeasurements];
		jacobianMatrix=new double[nMeasurements*nParameters]; 
		gradient=new double[nParameters];   
		gwork=new double[nParameters];   
		normalMatrix=new double[nParameters*nParameters];
		AWORK=new double[nParameters*nParameters];

	}
	
	
	/** The main Levenberg Marquardt optimization function. It needs as input:
	 *  dataProducer: A pointer to dataProducer class, which provides values and gradients for the 
	 *                   estimated function
	 *  double[] initialParameters: The initial parameters {a_1,...,a_r}
	 *  double[][] measurements: A matrix object of dimension (measurements x variables+1), providing 
	 *    the measurements (independent variable x plus the measured value of y.
	 * */
	public double[] doCalculation(LeastSquaresDataProducer dataProducer, double[] initialParameters, double[][] measuredData) {
		// All work arrays are reallocated on every call, so one instance can be reused for
		// problems of different sizes.
		prepareLM(dataProducer, initialParameters, measuredData);
		this.stoppingCondition="";
		boolean isStopped = false;
		// This order matters: calculateGVector reads both residualVector and the Jacobian, so both
		// must be current first.
		calculateResidualVector(residualVector, parameters);  // get new residuum
		calculateJacobian(parameters); // calculate jacobian matrix
		calculateAMatrix(); // normale matrix
		calculateGVector(); // gradient
		
		nSteps = 0;
		double mu = 0;
		double gamma = 2.0;
		double reductionRate= Double.NaN;
		// 1. Stopping rule
		if (Math.sqrt(calculateScalarProduct(gradient)) < gradientThreshold) {
			this.stoppingCondition="gradient smaller than threshold";
			isStopped= true;
		}
		//Calculate starting mu.... is the maximum diagonal element multiplied by tau
		double tmpMu = Double.MIN_VALUE;
		for (int j = 0; j < nParameters; j++) {
			if ( normalMatrix[ j * nParameters + j ] > tmpMu )
				tmpMu = normalMatrix[ j * nParameters + j ]  ;
		}
		
		mu = tau * tmpMu ;
		// 3.III) solve A*delta=g via "dpotrf" and "dpotrs" routines
		intW infoH = new intW(0);
		// The outer loop counts steps. The inner do-loop retries the same step with a larger mu
		// until a step is accepted or a stop rule fires.
		while (isStopped==false && nSteps < maxSteps) {
			nSteps +=1;
			do {
				// duplicate array for every iteration because Cholesky works on the same array 
				duplicateWorkArrays() ;
				// increase all diagonal elements by mu
				for (int j = 0; j < nParameters; j++) {
					// Solves (J^T J + mu*I) * delta = J^T r. A larger mu gives a shorter step,
					// closer to the gradient direction.
					AWORK[ j * nParameters + j ] += mu ;
				}

				infoH.val = 0;
				
				// solve                                      A * delta = g via Cholesky
				Dpotrf.dpotrf("L", nParameters, AWORK, 0, nParameters, infoH);
				// If AWORK is not positive definite, this throws and no partial result is
				// returned.
				if(infoH.val!=0) {
					throw new ArithmeticException("dpotrf returned info="+infoH.val);
				}
				// do backward substitution (store result in gwork)
			
				Dpotrs.dpotrs("L", nParameters, 1, AWORK, 0, nParameters, gwork, 0, nParameters, infoH);
				if(infoH.val!=0) {
					throw new ArithmeticException("dpotrs returned info="+infoH.val);
				}			
				//Check new values itself. We test with the RMS equation
				if( Math.sqrt( calculateScalarProduct(gwork) ) <= relativeChangeThreshold * Math.sqrt( calculateScalarProduct(parameters) ) ) {
					this.stoppingCondition="relative change in threshold";
					isStopped = true;
					break;
				}
				//4.probeweises setzen der neuen paramter
				for (int j = 0; j < nParameters; j++)   newParameters [j] = parameters[j] + gwork[j];
				double oldError = calculateScalarProduct( residualVector ) ;  // get old residuum
				
				calculateResidualVector( residualVectorNew , newParameters);  // get new residuum
				double newError = calculateScalarProduct( residualVectorNew ) ; // calculate the sum of square errors
				double reductionActual = oldError - newError ;
				double reductionPredicted = 0 ;
				// Predicted reduction is delta·(mu*delta + g). Dividing the actual reduction by it
				// gives the gain ratio.
				for (int j = 0; j < nParameters; j++)  reductionPredicted  += gwork[j] * (mu * gwork[j] + gradient[j]) ;
				
				reductionRate = reductionActual/reductionPredicted;
				// The step is accepted only if the sum of squares actually fell. If both
				// reductions are 0, the ratio is NaN, which takes the else branch and also ends
				// the inner loop.
				if ( reductionRate > 0.00 ) {
					// set new step for next iteration
					System.arraycopy(newParameters, 0, parameters, 0, nParameters); // note the residual vector has still to be calculated
					// The residual for the accepted parameters is already in residualVectorNew, so
					// it is copied rather than recomputed.
					System.arraycopy(residualVectorNew, 0, residualVector, 0, nMeasurements); // note the residual vector has still to be calculated
					
					// The Jacobian must be rebuilt first, because A and g are both derived from
					// it.
					calculateJacobian(parameters); // calculate jacobian matrix
					calculateAMatrix(); // normale matrix
					calculateGVector(); // gradient

					//B.1 Stopping rule
					if ( Math.sqrt( calculateScalarProduct(gradient) ) <= gradientThreshold || Math.sqrt(newError) <= residualErrorThreshold) { //test if gradient is small enough
						isStopped = true;
						this.stoppingCondition="residual error small";
						
					}

					//B.2 set new gamma
					double alpha=2.0*reductionRate-1;
					// alpha = 2*rho - 1. With rho=1, mu is scaled by max(0, 1/3) = 1/3; with
					// rho=0.5 it is unchanged; with rho=0.25 it is scaled by 1.125.
					mu *= Math.max(1.0-Math.pow(alpha,3.0), 1.0/3.0);
					gamma=2.0;
				} else {
					//6. set new gamma
					mu *= gamma ;  
					gamma *= 2.0 ; 
				}
			} while ( reductionRate <= 0.0 && isStopped==false);
		}
		// The message is empty when the loop ended because maxSteps was reached.
		System.out.println(this.stoppingCondition);
		// The result is a copy, so later calls do not change an array already returned.
		return (double[]) parameters.clone();
	}

	 private double calculateScalarProduct (double[] values)	{
	  double scalarProduct=0;
	  for (int i=0;i<values.length;i++)	{
	    scalarProduct += values[i] * values[i];
	  }
	  return (scalarProduct);
	}

	/**
	 * setParameters comes first because the producer evaluates with whichever array was set last.
	 * Entries are measured minus model.
	 */
	private void calculateResidualVector(double[] y, double[] parameters) {
		dataProducer.setParameters(parameters);
		for (int j = 0; j < nMeasurements; j++) {
			y[j] = measuredData[j][nVariables] - dataProducer.getValueAt(measuredData[j]);
		}
	}
	
	private void calculateJacobian(double[] parameters) {
		dataProducer.setParameters(parameters);
		for (int j = 0; j < nMeasurements; j++) { // für jede messung
			double[] gradientVector;
			// LorentzianDataProducer1D returns the same internal array on every call, so each row
			// is copied out before the next call.
			gradientVector = dataProducer.getGradientAt(measuredData[j]);
			System.arraycopy(gradientVector, 0, jacobianMatrix, j*nParameters ,nParameters );
		}
	}
	
	private void calculateAMatrix() {
		for (int i = 0; i < nParameters; i++) {
			for (int j = i; j < nParameters; j ++) {
				normalMatrix[i * nParameters +j] = 0;
				for (int k=0;k<nMeasurements;k++) {
					normalMatrix[i * nParameters +j] += jacobianMatrix[k * nParameters +i] * jacobianMatrix[k * nParameters +j];
				}
			}
		}
	}
	
	/**
	 * g = J^T r. It must be called after both calculateJacobian and calculateResidualVector.
	 */
	private void calculateGVector() {
		for (int i = 0; i < nParameters; i++) {
			gradient[i] = 0;
			for (int k=0;k<nMeasurements;k++) {
				gradient[i] += jacobianMatrix[k * nParameters +i] * residualVector[k];
			}
		}
	}

	private void duplicateWorkArrays() {
		System.arraycopy(normalMatrix, 0, AWORK, 0, AWORK.length);
		System.arraycopy(gradient, 0, gwork, 0, gwork.length);
	}

	/**
	 * Return the maximal steps the LM does try to to fit. 
	 * @return
	 */
	public int getMaxSteps() {
		return maxSteps;
	}

	/**
	 * Set the maximal steps the LM does try to to fit. 
	 */
	public void setMaxSteps(int maxSteps) {
		this.maxSteps = maxSteps;
	}
	
	/**
	 * Return the number of steps, which are needed for s successfull fit
	 * @return
	 */
	public int getNSteps() {
		return nSteps;
	}

	/**
	 * Return the gradient threshold to detect a stop of the LM optimization
	 * @return
	 */
	public double getGradientThreshold() {
		return gradientThreshold;
	}

	/**
	 * Set the gradient threshold to detect a stop of the LM optimization
	 * @param gradientThreshold
	 */
	public void setGradientThreshold(double gradientThreshold) {
		this.gradientThreshold = gradientThreshold;
	}

	public double getRelativeChangeThreshold() {
		return relativeChangeThreshold;
	}


	public void setRelativeChangeThreshold(double relativeChangeThreshold) {
		this.relativeChangeThreshold = relativeChangeThreshold;
	}

	public double getResidualErrorThreshold() {
		return residualErrorThreshold;
	}

	public void setResidualErrorThreshold(double residualErrorThreshold) {
		this.residualErrorThreshold = residualErrorThreshold;
	}


	public double getTau() {
		return tau;
	}

	public void setTau(double tau) {
		this.tau = tau;
	}

	public static void main(String[] args) {
		testLMwithLorentizan();
	}
	
	/**
	 * Returns the residual error of the fit.
	 */
	public double getResidualError() {
		// NaN before the first doCalculation. Afterwards it is the root of the sum of squares at
		// the final parameters, not the sum itself.
		if (residualVector==null) {
			return Double.NaN;
		} else {
			return Math.sqrt( calculateScalarProduct( this.residualVector ) );
		}
	}
	
	//Example fit to one dimensional Lorentian distribution, where L(gamma,x0,a) with gamma=1, x0=1 and a =1.0
	// does test the LM optimization for a single dimensional Lorentzian distribution. 
	// The fnction is created an a error dat file, is saved to file and checked by LM
	public static void testLMwithLorentizan() {
		LorentzianDataProducer1D numd = new LorentzianDataProducer1D();
		numd.setParameters(new double[]{1.0,1.0,1.0});
		double[][] values = new double[100][2]; //A 100 x 2 array with x and y values

		for (int j=0;j<100;j++) {
			// The step is 10/99, so the 100 points span x = -5 to 5 inclusive.
			values[j][0]= -5+j*0.10101010101010101;
			values[j][1]= numd.getValueAt(values[j]);
		}

		try {
			PrintStream ps = new PrintStream("lm.dat");
			for (int j = 0; j < 100; j++) {
				for (int m=0;m<values[j].length;m++) {
					ps.print(values[j][m]+"\t");
				}
				ps.println();
			}
			ps.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}


		//tries to recover the created starting values
		LevenbergMarquardt lm = new LevenbergMarquardt();
		// The starting values are deliberately off the true {1,1,1} that generated the data.
		double[] newParameters = new double[] {0.75,0.75,2.0};  // first try
		newParameters= lm.doCalculation(numd, newParameters, values);
		System.out.println("nSteps=" + lm.getNSteps());
		for (int i=0;i<newParameters.length;i++) {
			System.out.println(i + ": " + newParameters[i]);
		}
		System.out.println("residual error=" + lm.getResidualError());
	}

}
