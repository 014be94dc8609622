package org.obvobex.hook;

import java.util.Arrays;

/**
 * Nonlinear optimizer using the simplex algorithm. This optimization routine
 * does not use derivatives of the objective function.
 * 
 * @see Optimizer
 * @see Objective
 */
public final class SimplexOptimizer extends Optimizer {

	/** points in space and the function values there */
	private Vertex vertices[] = null;

	/** dimension of the vertices = number of parameters */
	private int dimension;

	/** number of vertices in the simplex */
	private int vertexCount;

	/** used in calculation. */
	private double centroid[] = null;

	/** relative spread of the function over the simplex */
	private double relativeSpread;

	/** used in calculation */
	private Vertex reflected = null;

	private int iterations;

	/** Finds at least a local minimum. */
	public final double[] minimize() {
		// Do we have any vertices?
		if (vertices == null) {
			getListener();
			// The dimension is fixed at two, so the simplex always has three vertices. getValues()
			// must hold vertexCount * dimension numbers, vertex by vertex: with 3 vertices of 2
			// coordinates, vertex 1 sits at indices 2 and 3.
			dimension = 2;
			vertexCount = dimension + 1;

			// Load the start points of the vertices
			double values[] = getValues();

			// Compute the objective function at the vertices
			vertices = new Vertex[vertexCount];
			// Each vertex gets its own point array, because the shrink step below edits those
			// arrays in place.
			for (int i = 0; i < vertexCount; i++) {
				vertices[i] = new Vertex();

				// Copy the point from the variable structure
				double[] point = new double[dimension];
				System.arraycopy(values, i * dimension, point, 0, dimension);
				vertices[i].setPoint(point);

				// Evaluate the objective function
				vertices[i].setValue(getListener().evaluate(point));
			}

			// Allocated once and reused on every pass. The result is a clone of it, so callers
			// never hold this array.
			centroid = new double[dimension];
			iterations = 0;
		}

		// Reset the iteration counter
		iterations = 0;

		// Minimization loop
		while (iterations < getMaxIterations()) {
			// Sort the vertices by their values - best ones first
			Arrays.sort(vertices);

			// Get the centroid position and reset it
			Arrays.fill(centroid, 0.0);
			// The centroid covers every vertex except the worst, which is last after the ascending
			// sort. Example: (0,0) and (2,0) give (1,0).
			for (int i = 0; i < vertexCount - 1; i++) {
				// For all but the worst vertex
				double[] point = vertices[i].getPoint();
				for (int j = 0; j < dimension; j++) {
					centroid[j] += point[j];
				}
			}
			for (int i = 0; i < dimension; i++) {
				centroid[i] /= vertexCount - 1;
			}

			// Compute the spread and the relative spread
			double best = vertices[0].getValue();
			double worst = vertices[vertexCount - 1].getValue();
			// The 1e-12 keeps the denominator above zero when best and worst are both 0. Example:
			// best 1.0 and worst 1.1 give 2 * 0.1 / 2.1, about 0.095.
			relativeSpread = 2.0 * Math.abs(worst - best) / (Math.abs(worst) + Math.abs(best) + 1e-12);

			// Is the spread small enough?
			if (relativeSpread < getTolerance()) {
				// Leaving here keeps iterations below the maximum, so "No convergence" is not
				// printed.
				break;
			}

			// Begin the reflection
			reflected = new Vertex();

			// Create the reflected point
			double[] point = new double[dimension];
			double[] refPoint = vertices[vertexCount - 1].getPoint();

			// Do the basic reflection without expansion
			for (int j = 0; j < dimension; j++) {
				// Mirrors the worst vertex through the centroid. Example: centroid (1,0) and worst
				// (0,2) give (2,-2).
				point[j] = 2.0 * centroid[j] - 1.0 * refPoint[j];
			}
			reflected.setPoint(point);
			reflected.setValue(getListener().evaluate(point));
			boolean done;
			// The reflection is kept as is only when it lies strictly between the best and the
			// second-worst values.
			if (vertices[0].getValue() < reflected.getValue() && reflected.getValue() < vertices[vertexCount - 2].getValue()) {
				vertices[vertexCount - 1] = reflected;
				done = true;
			} else {
				done = false;
			}

			// Are we done already?
			if (!done) {
				// Is the reflected point better than the best?
				if (reflected.getValue() < vertices[0].getValue()) {
					// Try to expand a bit more the reflected point
					Vertex expanded = new Vertex();
					double[] point2 = new double[dimension];
					double[] reflectedPoint = reflected.getPoint();
					for (int j = 0; j < dimension; j++) {
						// The expanded point is twice as far from the centroid as the reflection.
						// Example: centroid (1,0) and reflected (2,-2) give (3,-4).
						point2[j] = -1.0 * centroid[j] + 2.0 * reflectedPoint[j];
					}
					expanded.setPoint(point2);
					expanded.setValue(getListener().evaluate(point2));
					if (expanded.getValue() < reflected.getValue()) {
						vertices[vertexCount - 1] = expanded;
					} else {
						vertices[vertexCount - 1] = reflected;
					}
					done = true;
					// No, then check if the reflected point is still better
				} else if (vertices[vertexCount - 2].getValue() <= reflected.getValue() && reflected.getValue() < vertices[vertexCount - 1].getValue()) {
					// Try to contract the worst point a bit
					Vertex outside = new Vertex();
					double[] point2 = new double[dimension];
					double[] vertexPoint = vertices[vertexCount - 1].getPoint();
					for (int j = 0; j < dimension; j++) {
						// This is halfway from the centroid toward the reflection. Example:
						// centroid (1,0) and worst (0,2) give (1.5,-1). If it is no better than
						// the reflection, done stays false and the shrink runs.
						point2[j] = 1.5 * centroid[j] - 0.5 * vertexPoint[j];
					}
					outside.setPoint(point2);
					outside.setValue(getListener().evaluate(point2));
					if (outside.getValue() <= reflected.getValue()) {
						vertices[vertexCount - 1] = outside;
						done = true;
					}
				}

				// Are we done yet?
				if (!done) {
					// If not try to contract the entire simplex towards the best vertex
					double point2[] = vertices[0].getPoint();
					// Every vertex except the best moves halfway toward the best, written into its
					// own point array. Example: best (0,0) moves (2,4) to (1,2).
					double point3[] = null;
					for (int i = 1; i < vertexCount; i++) {
						point3 = vertices[i].getPoint();
						for (int j = 0; j < dimension; j++) {
							point3[j] = point2[j] + 0.5 * (point3[j] - point2[j]);
						}
						// Compute the function at this point
						vertices[i].setValue(getListener().evaluate(point3));
					}

					// Sort the points again
					Arrays.sort(vertices);
				}
			}
			// Counts one pass whichever step was taken: reflect, expand, contract or shrink.
			iterations++;
		} // loop for iterations

		// No convergence yet
		if (iterations == getMaxIterations()) {
			// Reached only when the loop ran out of passes without the spread test breaking it.
			System.out.println("No convergence");
		}

		// Prepare result vector
		double[] values = getValues();

		// Update the result vector
		for (int i = 0; i < vertexCount; i++) {
			// Writes the final simplex back in the same flat layout it was read from.
			System.arraycopy(vertices[i].getPoint(), 0, values, i * dimension, dimension);
		}

		// The result is the centroid of the non-worst vertices from the last computed pass, not
		// the best vertex itself.
		return (double[]) centroid.clone();
	}

} // of top-level class SimplexOptimizer
