package org.obvobex.hook.optimize;

/**
 * An optimization problem to be solved by a solver/optimizer.
 */

public abstract class OptimizationProblem
{
    /** function to optimize */
    private ScalarFunction objectiveFunction = null;
    
    /** initial guess of the solution */
    private double[] initialPoint;
    
    /** ok up to precision */
    private double precision;
    
    /** max iterations */
    private int maxIterations;

    /**
     * Defines the objective function to be optimized.
     * @param function function to optimize
     */
    public final void setObjectiveFunction (ScalarFunction function) {
        // The function is stored by reference. The getter returns null until this is called.
        objectiveFunction = function;
    }
   
    /**
     * Gives the objective function to be optimized.
     * @return function to optimize
     */
    public final ScalarFunction getObjectiveFunction () {
        return objectiveFunction;
    } 

    /**
     * Defines an initial point for the solver.
     * @param initialPoint initial guess coordinates
     */
    public final void setInitialPoint (double[] initialPoint) {
        // A copy is stored; a null argument throws NullPointerException.
        this.initialPoint = (double[]) initialPoint.clone();
    }
   
    /**
     * Gives the initial guess coordinates.
     * @return initial coordinates
     */
    public final double[] getInitialPoint () {
        // This returns the stored copy itself. SimplexOptimizer writes its final vertices into it,
        // so the array passed to setInitialPoint is left untouched.
        return initialPoint;
    }
    
    public final void setPrecision (double precision) {
      this.precision = precision;
    }
   
    public final double getPrecision () {
        return precision;
    } 
    
    public final void setMaxIterations (int maxIterations) {
      this.maxIterations = maxIterations;
    }
   
    public final int getMaxIterations () {
        // This is 0 until setMaxIterations has been called.
        return maxIterations;
    } 
    
    public abstract double[] optimize();
} // OptimizationProblem
