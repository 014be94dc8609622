package org.obvobex.hook.math.peakdetection;

public class Peak implements Comparable {
	private double location;  // the location (x-position) of the peak
	private double value;     // the value of the peak at the location
	private double halfWidth; // the half-width of the peak
	
	/**
	 * Unset fields are NaN, not zero.
	 */
	public Peak() {
		location = Double.NaN;
		value = Double.NaN;
		halfWidth = Double.NaN;
	}
	
	public Peak(double location, double value, double halfWidth) {
		this.location = location;
		this.value = value;
		this.halfWidth = halfWidth;
	}
	
	public double getLocation() {
		return location;
	}
	
	public void setLocation(double location) {
		this.location = location;
	}
	
	public double getValue() {
		return value;	
	}
	
	public void setValue(double value) {
		this.value = value;
	}
	
	public double getHalfWidth() {
		return halfWidth;
	}
	
	public void setHalfWidth(double halfWidth) {
		this.halfWidth = halfWidth;
	}
			
	/**
	 * Compare based on location. Returns > 0 if location is higher, < 0 if lower.
	 * @param peak The peak to compare location to
	 * @return -1, 0 or 1 depending on how this.location compares to peak.location
	 */
	public int compareTo(Peak peak) {
		// A NaN location makes both comparisons false, so such a peak compares equal to every
		// other peak.
		if( this.location < peak.location )
			return -1;
		else if( this.location > peak.location)
			return 1;
		else
			return 0;
	}
	
	@Override
	public int compareTo(Object o) {
		// An argument that is not a Peak fails the cast with a ClassCastException.
		return compareTo((Peak)o);
	}
}
