package org.obvobex.hook.optimizer;

import java.util.Arrays;

/**
 * Nelder-Mead simplex minimizer. The starting coordinates hold nbCoords+1 vertices stored one
 * after another. The simplex is built on the first compute() and kept across later calls until
 * reset().
 */
public class NelderMeadMethod extends GradientLessOptimizier {

	/** Print debug information to standard output if true. */
	public static final boolean isDebug = false;
	
	/** Constant for the reflection point. */
	private static final double alpha = 1.;
	
	/** Constant for the growing factor (expansion point). */
	private static final double rho = 2.;
	
	/** Compression coefficient. */
	private static final double gamma = 0.5;
	
	/** Homothety ratio. */
	private static final double sigma = 0.5;
	
	/** Relative difference between the best and the worst function values. */
	private double relativeDifference;
	
	/** Iteraton index. */
	private int iteration;
	
	/** Array of points (the simplex). */
	private Vertex[] simplex = null;

	private int nbCoords;

	/**
	 * Always nbCoords + 1, the number of vertices of a simplex in nbCoords dimensions.
	 */
	private int nbVertices;
	
	/** Centroid coordinates. */
	private double[] centroidCoords = null;
	
	/** Reflection vertex. */
	private Vertex reflectionVertex = null;

	/** Simplex vertex, ordered by its function value. */
	private class Vertex implements Comparable<Vertex> {

		private double[] coords;

		private double value;

		public double[] getCoords() {
			return coords;
		}

		public void setCoords(double[] coords) {
			this.coords = coords;
		}

		public double getValue() {
			return value;
		}

		public void setValue(double value) {
			this.value = value;
		}

		public int compareTo(Vertex other) {
			return Double.compare(value, other.value);
		}
	}

	/**
	 * The next compute() rebuilds the simplex from getCoordinates(), which holds the last simplex
	 * written back by compute().
	 */
	public void reset() {
		simplex = null;
	}


	private void init() {
		
		nbCoords = getDataProducer().getNumberOfCoordinates();
		nbVertices = nbCoords + 1;
		
		// Must hold at least nbVertices * nbCoords values; vertex i is read from [i*nbCoords,
		// (i+1)*nbCoords). With 2 coordinates that is 6 values, and vertex 1 is at indexes 2 and
		// 3.
		double[] coordinates = super.getCoordinates();
		
		simplex = new Vertex[nbVertices];
		for (int i = 0; i < nbVertices; i++) {
			simplex[i] = new Vertex();
			double[] vertexCoords = new double[nbCoords];
			System.arraycopy(coordinates, i * nbCoords, vertexCoords , 0, nbCoords);
			
			simplex[i].setCoords(vertexCoords);
			simplex[i].setValue(getDataProducer().getValueAt(vertexCoords));
		}
		
		centroidCoords = new double[nbCoords];
		
		iteration = 0;
	}


	/**
	 * First step.
	 * 
	 */
	private void stepOne_Order() {
		
		/* 
		 * Sorted simplex with least fonction
		 * values first.
		 */
		Arrays.sort(simplex);
		
		/*
		 * The centroid is defined as :
		 * 
		 * g = 1/n * Sum(x[i]) ; 0 < i < nbCoords
		 * 
		 * where x[i] are vertices with coords[j]; i < j < nbCoords - 1
		 * 
		 */
		Arrays.fill(centroidCoords, 0.);
		// Only the first nbVertices - 1 vertices are summed, so the worst vertex (last after
		// sorting) is left out of the centroid.
		for (int i = 0; i < nbVertices - 1; i++) {
			double[] vertexCoords = simplex[i].getCoords();
			for (int k = 0; k < nbCoords; k++) {
				centroidCoords[k] += vertexCoords[k];
			}
		}
		
		for (int i = 0; i < nbCoords; i++) {
			centroidCoords[i] /= (nbVertices - 1.);
		}
		
		/*
		 * Compute optimization criterion.
		 * 
		 * 
		 */
		double firstValue = simplex[0].getValue();
		double lastValue = simplex[nbVertices - 1].getValue();
		// The 1e-12 keeps the division finite when both values are zero. With best 1 and worst 3
		// this gives 2*2/4 = 1.
		relativeDifference = 2.*Math.abs(lastValue - firstValue)
							  /(Math.abs(lastValue) + Math.abs(firstValue) + 1.e-12d);
		
	}
	
	/**
	 * Second step: Reflection.
	 * 
	 * The reflection is defined as :
	 * 
	 * r = g + alpha * (g - x_high); alpha > 0
	 * 
	 * where alpha is the reflection factor and x_high is
	 * the vertex with the largest function value.
	 * 
	 * If the reflection point is between the best point and the
	 * second worst point, it replaces the worst point.
	 * 
	 * 
	 * @return true if step succeeded (enclosed vertex)
	 */
	private boolean stepTwo_Reflection() {
		
		reflectionVertex = new Vertex();
		double[] reflected = new double[nbCoords];
		
		double[] worstCoords = simplex[nbVertices - 1].getCoords();
		for (int i = 0; i < nbCoords; i++) {
			// With alpha = 1 this is r = 2g - x_worst, the worst vertex mirrored through the
			// centroid.
			reflected[i] = (1. + alpha) * centroidCoords[i] 
								- alpha * worstCoords[i];
		}
		
		reflectionVertex.setCoords(reflected);
		reflectionVertex.setValue(getDataProducer().getValueAt(reflected));
		
		// Both bounds are strict, so a reflection equal to the best or second-worst value falls
		// through to expansion or contraction.
		if (simplex[0].getValue() < reflectionVertex.getValue()
			&& reflectionVertex.getValue() < simplex[nbVertices - 2].getValue()) {

			// enclosed vertex has been found
			simplex[nbVertices - 1] = reflectionVertex;
			
			return true;
		}
		
		return false;
		
	}
	
	
	/**
	 * Third step: Expansion.
	 * 
	 * <code>
	 * e = g + rho * (r - g); rho > 0
	 * </code>
	 * 
	 * @return true if the reflection point is better than the best point
	 */
	private boolean stepThree_Expansion() {
		
		// Returns true whether the expansion or the reflection point is kept, so contraction and
		// shrinking are skipped.
		if (reflectionVertex.getValue() < simplex[0].getValue()) {
		
			Vertex expansionVertex = new Vertex();
			double[] expanded = new double[nbCoords];
		
			double[] reflectedCoords = reflectionVertex.getCoords();
			for (int i = 0; i < nbCoords; i++) {
				// With rho = 2 this is e = 2r - g, twice as far from the centroid as the
				// reflection.
				expanded[i] = rho * reflectedCoords[i]
								+ (1. - rho) * centroidCoords[i];
			}
		
			expansionVertex.setCoords(expanded);
			expansionVertex.setValue(getDataProducer().getValueAt(expanded));
		
			if (expansionVertex.getValue() < reflectionVertex.getValue()) {
				
				simplex[nbVertices - 1] = expansionVertex;
			}
			else {
				// revert to reflection point
				 simplex[nbVertices - 1] = reflectionVertex;
			}
			
			return true;
		}
		
		return false;

	}
	
	
	/**
	 * Fourth step: Contraction.
	 * 
	 * 	<code>	
	 * 	c = g + gamma * (g - x_high); gamma > 0
	 *  </code>
	 * 
	 * @return true is step succeed
	 */
	private boolean stepFour_Contraction() {
		
		// Reached only when the reflection is not below the best value. A reflection no better
		// than the worst vertex goes straight to shrinking.
		if (simplex[nbVertices - 2].getValue() <= reflectionVertex.getValue()
			&& reflectionVertex.getValue() < simplex[nbVertices - 1].getValue()) {
		
			Vertex contractionVertex = new Vertex();
		
			double[] contracted = new double[nbCoords];
		
			double[] worstCoords = simplex[nbVertices - 1].getCoords();
			for (int i = 0; i < nbCoords; i++) {
				// With gamma = 0.5 this is c = 1.5g - 0.5x_worst, halfway between the centroid and
				// the reflection point.
				contracted[i] = (1. + gamma) * centroidCoords[i]
								- gamma * worstCoords[i];
			}
		
			contractionVertex.setCoords(contracted);
			contractionVertex.setValue(getDataProducer().getValueAt(contracted));
		
			if (contractionVertex.getValue() <= reflectionVertex.getValue()) {
			
				simplex[nbVertices -1] = contractionVertex;
				return true;
			}
			else {
				return false;
			}
		}
		
		return false;
		
	}
	
	/**
	 * Last step: shrinkage, move all vertices towards the
	 * best point.
	 * 
	 * <code>
	 * x_i = xmin + sigma * (x_i - xmin); 0 < sigma < 1
	 * </code>
	 * 
	 * @return always true
	 */
	private boolean stepFive_Shrinking() {
		
		double[] bestCoords = simplex[0].getCoords();
		
		for (int i = 1; i < nbVertices; i++) {
			double[] vertexCoords = simplex[i].getCoords();
			for (int k = 0; k < nbCoords; k++) {
				// Coordinates are changed in place. Vertex 0 is skipped, so the best point stays
				// fixed while each other vertex moves halfway toward it.
				vertexCoords[k] = bestCoords[k] 
				      + sigma * (vertexCoords[k] - bestCoords[k]);
			}
			
			simplex[i].setValue(getDataProducer().getValueAt(vertexCoords));
		}
		
		/*
		 *  Re-sort array.
		 */
		Arrays.sort(simplex);
		
		return true;
		
	}
	
	/**
	 * Compute the minimum value in the optimization domain.
	 * 
	 * @return array containing the coordinates of the minimum
	 * in the optimization domain.
	 */
	@Override
	public double[] compute() {
		
		if (simplex == null)
			init();

		// The count restarts on every call even when the simplex is kept, so getIteration()
		// reports only this call.
		iteration = 0;
		while(iteration < getMaxIteration()) {
			
			stepOne_Order();
			
			// Tested before any step, so an already converged simplex returns without new function
			// evaluations.
			if (relativeDifference < getThreshold() )
				break;
			
			if (! stepTwo_Reflection())
				if (! stepThree_Expansion())
					if (! stepFour_Contraction())
						stepFive_Shrinking();
			
			iteration++;
		}
		
		// True only when the loop ran out; a threshold break leaves iteration below the limit.
		if (iteration == getMaxIteration())
			System.out.println("No convergence");
		
		
		// getCoordinates() returns the stored array, so this writes the final simplex back for the
		// next init after reset().
		double[] coordinates = getCoordinates();
		for (int i = 0; i < nbVertices; i++) {
			System.arraycopy(simplex[i].getCoords(), 0, coordinates, i * nbCoords, nbCoords);
		}
		
		// The centroid from the last ordering pass (best nbCoords vertices), not the best vertex.
		// It is cloned so callers cannot alter it.
		return (double[]) centroidCoords.clone();
	}
	
	
	/**
	 * @return the relativeDifference
	 */
	public double getRelativeDifference() {
		return relativeDifference;
	}


	/**
	 * @param relativeDifference the relativeDifference to set
	 */
	public void setRelativeDifference(double relativeDifference) {
		this.relativeDifference = relativeDifference;
	}


	/**
	 * @return the iteration
	 */
	public int getIteration() {
		return iteration;
	}

}
