/*
 * Holds a search position and peak indices, which start unset as -1 and null.
 */
package org.obvobex.hook.math.peakdetection;

final class PeakSearchState {
	public int index = -1;
	public int[] peakIndices = null;

	public PeakSearchState(MHPeakFinder finder) {
	}
}
