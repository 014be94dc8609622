package org.obvobex.hook;

/**
 * Internal data structure used by simplex minimizer.
 * 
 * @see SimplexOptimizer
 */

final class Vertex implements Comparable {

	/** Allocates a vertex. */
	Vertex() {
	}

	/** coordinates */
	private double point[];

	/**
	 * value of the objective function given by the coordinates at the vertex
	 */
	private double value;

	/** Returns the value at the vertex. */
	public final double getValue() {
		return value;
	}

	/** Sets the value at the vertex. */
	public final void setValue(double value) {
		this.value = value;
	}

	/** Returns the coordinates of the vertex. */
	public final double[] getPoint() {
		// Returns the stored array itself, so changes made by the caller change the vertex. The
		// shrink step relies on this.
		return point;
	}

	/** Sets the coordinates of the vertex. */
	public final void setPoint(double[] p) {
		point = p;
	}

	/** Compares with other vertex. */
	public final int compareTo(Object v) {
		// Orders vertices by ascending value, so Arrays.sort puts the lowest value first. A NaN
		// value compares equal to every vertex.
		if (value < ((Vertex) v).value) {
			return -1;
		}
		if (value > ((Vertex) v).value) {
			return 1;
		}
		return 0;
	}

} // of top-level class Vertex
