package org.obvobex.hook.nemo.nmr.cluster;

import c.a.a.d_2;

/**
 * Distance function for the shift distances
 */
final class ShiftDistance implements d_2 {

	/**
	 * The ShiftClusterer instance this function refers to
	 */
	private ShiftClusterer owner;

	/**
	 * Create a ShiftDistance instance
	 * 
	 * @param owner
	 *            The ShiftClusterer this function refers to
	 */
	ShiftDistance(final ShiftClusterer owner) {
		this.owner = owner;
	}

	/**
	 * Computes distance between shift values
	 * 
	 * @param i
	 *            First index
	 * @param k
	 *            Second index
	 * @param val
	 *            Connectivity matrix value
	 * @return Distance between i and k
	 */
	@Override
	public final double a(final int i, final int k, final double val) {
		// Returns |val / (shift i - shift k)|; for example, val 2 with shifts 3.5 and 1.5 gives
		// 1.0. Equal shifts, including i == k, give positive infinity, which computeThreshold
		// skips when bounding thresholds.
		if (this.owner.shifts[i] - this.owner.shifts[k] != 0) {
			return Math.abs(val
					/ (this.owner.shifts[i] - this.owner.shifts[k]));
		}
		return Double.POSITIVE_INFINITY;
	}
}
