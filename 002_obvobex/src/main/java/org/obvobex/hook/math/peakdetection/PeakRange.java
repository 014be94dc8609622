/*
 * An inclusive index span of one peak, set by rounding the peak's start and end.
 */
package org.obvobex.hook.math.peakdetection;

final class PeakRange {
	public int start = -1;
	public int end = -1;
}
