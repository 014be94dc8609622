package org.obvobex.hook.optimizer;

import java.io.FileNotFoundException;
import java.io.PrintStream;

/**
 * A sum of nFunctions Lorentzians plus a constant offset. The parameters are {x0, gamma, a} per
 * function, then the offset. Example: two functions use 7 parameters, with the offset at index 6.
 */
public class LorentzianLinearCombination1D implements LeastSquaresDataProducer {
	private int nFunctions=0;
	private double[] parameters;
	private double[] partialDerivatives;
	public LorentzianLinearCombination1D(int nFunctions) {
		// This must be set before the arrays are sized, because getNumberOfParameters reads it.
		this.nFunctions=nFunctions;
		//3*nFunctions parameters  plus one parameter as the offset
		parameters = new double[getNumberOfParameters()];
		partialDerivatives = new double[getNumberOfParameters()];
	}
	
	public int getNFunctions() {
		return nFunctions;
	}
	
	@Override
	public double[] getParameters() {
		return parameters;
	}
	@Override
	public void setParameters(double[] parameters) {
		// The array is stored as it is. One shorter than 3*nFunctions+1 makes getValueAt and
		// getGradientAt throw.
		this.parameters = parameters;
	}
	@Override
	public int getNumberOfVariables() {
		return 1; //always one as xy
	}
	@Override
	public int getNumberOfParameters() {
		return 3*nFunctions+1; // always 3 parameter per function and one offset
	}
	@Override
	public double[] getGradientAt(double[] values) {
		double x=values[0];
		double gamma,x0,a,u,u2,denominator,denominator2;
		for (int j=0; j<this.nFunctions;j++) {
			x0 = parameters[3*j];
			gamma = parameters[3*j + 1];
			a = parameters[3*j + 2]; 
			u = (x-x0)/gamma;
			u2 = u*u;
			denominator = gamma*(u2+1.0);
			denominator2 = denominator*denominator;
			partialDerivatives[3*j]=a*2.0/(denominator2*Math.PI)*u; //x0
			partialDerivatives[3*j+1]=a*-1.0/(denominator2*Math.PI)*(1.0-u2); //g 
			partialDerivatives[3*j+2]= 1.0/(denominator*Math.PI);
		}
		// The model is linear in the offset, so its derivative is 1 at every x.
		partialDerivatives[3*nFunctions] = 1; //Offset 
		return partialDerivatives;
	}
	@Override
	public double getValueAt(double[] values) {
		double result = 0.0;
		double x = values[0];
		double x0,gamma,a;
		for (int j=0; j<this.nFunctions;j++) {
			x0 = parameters[3*j];
			gamma = parameters[3*j + 1];
			a = parameters[3*j + 2]; 
			result = result + a*1/(Math.PI*gamma * ( 1 + ((x-x0)/gamma ) * ((x-x0)/gamma) ));
		}
		result = result + parameters[3*nFunctions]; //offset
		return result;
	}

	/**
	 * ONLY FOR TESTING
	 *
	 */
	public static void testLC() {
		// With one function and offset 0, the values and the first three derivatives should match
		// LorentzianDataProducer1D at x=1.
		double[] parameters = new double[] {1.0,1.0,1.0};
		LorentzianDataProducer1D numd = new LorentzianDataProducer1D();
		numd.setParameters(parameters);
		LorentzianLinearCombination1D numLC = new LorentzianLinearCombination1D(1);
		numLC.setParameters(new double[] {1.0,1.0,1.0,0.0}); //x0, gamma, a, offset
		double[] values=new double[] {1};
		System.out.println(numd.getValueAt(values)+"\t"+numLC.getValueAt(values));
		double[] d1 = numd.getGradientAt(values);
		double[] d2 = numLC.getGradientAt(values);
		for (int i=0; i<3;i++) {
			System.out.println(d1[i]+" "+d2[i]);
		}
	}
	
	/**
	 * testLC() checks if the functions delivers the same result as the normal single Lorentzian
	 */
	public static void main(String[] args) {
		testLC();
		//We test now a two Lorentzian distribution with 1:1 weight and values of ... 1.0,1.0,1.0 and 5.0,0.8,1.0
		// plus a baseline of 1.0
		LorentzianLinearCombination1D numLC = new LorentzianLinearCombination1D(2);
		double[] startingValues=new double[] {1.0,1.0,1.0,5.0,0.8,1.0,1.0}; 
		double[] parStart =  new double[startingValues.length];
		// Each start value is randomly 0.5x or 1.5x the true one, so every run starts from a
		// different point.
		for (int j=0;j<parStart.length;j++) parStart[j] = (Math.random()>0.5) ? (0.5*startingValues[j]):(1.5*startingValues[j]);
		// This is the same array as startingValues, and numLC keeps a reference to it.
		double[] parameters = startingValues;
		
		numLC.setParameters(parameters); //x0, gamma, a
		double[][] values = new double[100][2]; //A 100 x 2 array with x and y values
		int nValues = values.length;

		try {
			PrintStream ps = new PrintStream("lorentzianLC.dat");
			for (int j=0;j<nValues;j++) {
				// The step is 13/99, so x runs from -5 to 8 and covers both peaks at 1 and 5.
				values[j][0]= -5+j*0.13131313131313133;   //save value x into  
				values[j][1]= numLC.getValueAt(values[j]);  //AND MEASURED 
				ps.println(values[j][0]+ "\t" + values[j][1]);

			}
			ps.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		//now fit this
		LevenbergMarquardt lm = new LevenbergMarquardt();
		lm.setMaxSteps(1000);
		// All three thresholds are lowered to 1e-18, so on this noise-free data the stop mostly
		// comes from the step limit or a tiny gain.
		lm.setGradientThreshold(1.0e-18);
		lm.setRelativeChangeThreshold(1.0e-18);
		lm.setResidualErrorThreshold(1.0e-18);
		double[] newValues= lm.doCalculation(numLC, parStart, values);

		for (int i=0;i<newValues.length;i++) {
			System.out.println(i+": "+newValues[i]);
		}
		System.out.println(lm.getNSteps());
		System.out.println("residual error" + lm.getResidualError());
	}

}
