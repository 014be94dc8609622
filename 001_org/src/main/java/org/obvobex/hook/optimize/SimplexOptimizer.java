/*
 * Nelder-Mead minimization fixed to two dimensions, with three vertices read from the six values
 * of the initial point, vertex i from indices 2i and 2i+1. The simplex is built only on the first
 * optimize call and is kept across later calls. Each iteration sorts the vertices, averages the
 * two best into the centroid and stops once the relative spread is below the precision. Otherwise
 * it replaces the worst vertex with a reflected, expanded or contracted point, or shrinks all
 * vertices toward the best.
 */
package org.obvobex.hook.optimize;

import java.util.Arrays;

/** Simplex optimization algorithm of Nelder-Mead */
public final class SimplexOptimizer extends OptimizationProblem
{
    /** simplex */
    private SimplexVertex[] simplex = null;

    /** space dimension */
    private int vertexCount, dimension;

    /** center of gravity of simplex */
    private double[] centroid = null;

    /** reflected vertex */
    private SimplexVertex reflection = null;

    /** current error, an estimate of the error */
    private double relativeError;

    /** true if convergence */
    private static boolean converged = true;

    /** current iteration */
    private int iteration;

    @Override
    public final double[] optimize()
    {
        if (this.simplex == null)
        {
            // two-dimensional parameter space
            dimension = 2;
            vertexCount = dimension+1;
            // Fewer than six values make System.arraycopy throw, and the objective function must
            // already be set.
            double[] coordinates =  super.getInitialPoint();
            simplex = new SimplexVertex[vertexCount];

            for (int i = 0 ; (i < vertexCount) ; ++i)
            {
                simplex[i] = new SimplexVertex();
                double[] coords = new double[dimension];
                System.arraycopy(coordinates, i*dimension, coords, 0, dimension);
                simplex[i].setPoint(coords);
                simplex[i].setValue(getObjectiveFunction().evaluate(coords));
            }
            centroid = new double[dimension];
            iteration = 0;
        }

        // iteration restarts at 0 on each call, so maxIterations bounds each call separately.
        for (iteration = 0 ; (iteration < this.getMaxIterations()) ; ++iteration)
        {
            // Ascending order puts the lowest value, the best for minimization, at index 0 and the
            // worst at vertexCount-1.
            Arrays.sort(simplex);

            // compute centroid exclude worst/last element
            Arrays.fill(centroid, 0.0D);

            for (int i = 0 ; (i < (vertexCount-1)) ; ++i)
            {
                double[] array = simplex[i].getPoint();

                for (int j = 0 ; (j < dimension) ; ++j)
                {
                    centroid[j] += array[j];
                }
            }

            for (int j = 0 ; (j < dimension) ; ++j)
            {
                centroid[j] /= (vertexCount-1);
            }

            double fBest  = simplex[0].getValue();
            double fWorst = simplex[vertexCount-1].getValue();

            // It is possible to have many variants
            relativeError = 2.00D*Math.abs(fWorst-fBest)/
                            (Math.abs(fWorst)+Math.abs(fBest)+1.0e-12D);

            if (relativeError < getPrecision())
            {
                break;
            }

            // reflection
            reflection = new SimplexVertex();
            double alpha = 1.00D;
            double[] reflectionCoords = new double[dimension];
            double[] coords = simplex[vertexCount-1].getPoint();

            for (int i = 0 ; (i < dimension) ; ++i)
            {
				// Mirrors the worst vertex through the centroid, so centroid (1,1) and worst (0,2)
				// give (2,0).
				reflectionCoords[i] = 2.00D*centroid[i]-alpha*coords[i];
            }

            reflection.setPoint(reflectionCoords);
            reflection.setValue(getObjectiveFunction().evaluate(reflectionCoords));

            boolean done = false;

			// worse than the best but better than the next to worst
            if ((simplex[0].getValue() < reflection.getValue()) &&
                (reflection.getValue() < simplex[vertexCount-2].getValue()))
            {
                simplex[vertexCount-1] = reflection;
                done = true;
            }

            if (!done)
            {
                // test for expansion
                if (reflection.getValue() < simplex[0].getValue())
                {
                    double beta = 2.00D;
                    SimplexVertex expRcd;
                    expRcd = new SimplexVertex();
                    coords = new double[dimension];
                    double[] coords0 = reflection.getPoint();

                    for (int i = 0 ; (i < dimension) ; ++i)
                    {
                        // With beta 2 the expansion point is 2r - c, twice as far from the
                        // centroid as r; the better of it and r replaces the worst vertex.
                        coords[i] = beta*coords0[i]+(1.00D-beta)*centroid[i];
                    }

                    expRcd.setPoint(coords);
                    expRcd.setValue(this.getObjectiveFunction().evaluate(coords));

                    if (expRcd.getValue() < reflection.getValue())
                    {
                        simplex[vertexCount-1] = expRcd;
                    }
                    else
                    {
                        simplex[vertexCount-1] = reflection;
                    }

                    done = true;
                }
            }

            if (!done)
            {
                // Test for (inside or outside) contraction
                if ((simplex[vertexCount-2].getValue() <= reflection.getValue()) &&
                    (reflection.getValue() < simplex[vertexCount-1].getValue()))
                {
                    // contract outside the simplex
                    double beta = 0.50D;
                    SimplexVertex outRcd;
                    outRcd = new SimplexVertex();
                    coords = new double[dimension];
                    double[] coords0 = simplex[vertexCount-1].getPoint();

                    for (int i = 0 ; (i < dimension) ; ++i)
                    {
                        // The test point 1.5c - 0.5w lies halfway between the centroid and the
                        // reflection, and it is kept only if it is no worse than r.
                        coords[i] = (1.00D+beta)*centroid[i]-beta*coords0[i];
                    }

                    outRcd.setPoint(coords);
                    outRcd.setValue(this.getObjectiveFunction().evaluate(coords));

                    // Contract the outside test point
                    if (outRcd.getValue() <= reflection.getValue())
                    {
                        simplex[vertexCount-1] = outRcd;
                        done = true;
                    }
                }
            }

            if (!done)
            {
                // Compute inside contraction
                double[] coords0 = simplex[0].getPoint();

                for (int i = 1 ; (i < vertexCount) ; ++i)
                {
                    coords = simplex[i].getPoint();

                    for (int j = 0 ; (j < dimension) ; ++j)
                    {
                        coords[j] = coords0[j]+0.5D*(coords[j]-coords0[j]);
                    }

                    simplex[i].setValue(this.getObjectiveFunction().evaluate(coords));
                }

                // Resort the simplex
                Arrays.sort(simplex);
            }
        }

        // converged is static and shared by all instances. It holds the result of the latest
        // run.
        converged = (iteration < this.getMaxIterations());
        if (!converged)
        {
            System.out.println("No convergence");
        }

        double[] initialPoint = this.getInitialPoint();

        for (int i = 0 ; (i < vertexCount) ; ++i)
        {
            int offset = i*dimension;
            double[] coords = simplex[i].getPoint();
            // Writes the vertices back into the stored initial-point array, which getInitialPoint
            // returns directly, so callers holding it see the updated simplex.
            System.arraycopy(coords, 0, initialPoint, offset, dimension);
        }

        // Returns a copy of the centroid of the two best vertices, computed at the start of the
        // last iteration, before that iteration's move.
        return (double[]) centroid.clone();
    }

    /**
     * This reflects the latest run of any instance.
     */
    public static boolean hasConverged()
    {
        return converged;
    }
}
