/*
 * Pairs a point with its objective value and orders vertices by ascending value, so Arrays.sort
 * puts the lowest first.
 */
package org.obvobex.hook.optimize;

/** Commodity internal class, Simplex Optimizer. */
final class SimplexVertex implements Comparable
{
	private double value;      // cost function value
	private double[] point;     // coordinates

	public final double getValue() {
		return value;
	}

	public final void setValue(double value) {
		this.value = value;
	}

	public final double[] getPoint() {
		return point;
	}

	public final void setPoint(double[] point) {
		// Stores the array itself, not a copy, so later edits to the array change this vertex.
		this.point = point;
	}

	@Override
	public final int compareTo(Object o) {
		if (value < ((SimplexVertex) o).value) return -1;
		if (value > ((SimplexVertex) o).value) return +1;
		return 0;
	}

}
