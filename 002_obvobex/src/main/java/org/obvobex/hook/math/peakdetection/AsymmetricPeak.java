/*
 * Holds one detected peak: a peak interval, an integration interval, the applied threshold, an
 * absolute integral and a Vector of individual positions stored as Doubles. joinWith merges two
 * peaks by widening both intervals and sorting the pooled positions, isSymmetric checks those
 * positions against their mirror images, and toJSON emits only finite numeric fields.
 */
package org.obvobex.hook.math.peakdetection;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class AsymmetricPeak implements Comparable {
	private static final boolean isDebug = false;

	private double		peakStart, peakEnd;
	private double		intStart, intEnd;
	
	private double		appliedThreshold;
	private Vector		peakLocations = null;
	private double		absIntegral;
	
	
	public AsymmetricPeak() {
		peakStart = Double.NaN;
		peakEnd = Double.NaN;
		intStart = Double.NaN;
		intEnd = Double.NaN;
		
		appliedThreshold = Double.NaN;
		peakLocations = new Vector();
		absIntegral	= Double.NaN;
	}

	/**
	 * Leaves intStart, intEnd and appliedThreshold at 0.0 rather than NaN, so toJSON writes
	 * appliedThreshold and joinWith takes min and max against 0.
	 */
	public AsymmetricPeak(double peakStart, double peakEnd) {
		this.peakStart = peakStart;
		this.peakEnd = peakEnd;
		peakLocations = new Vector();
		absIntegral	= Double.NaN;
	}
	
	public int compareTo(AsymmetricPeak other) {
		// Orders by |start + end| / 2, so a peak from −3 to −1 (key 2) sorts after one from 0 to 3
		// (key 1.5).
		double s1 = Math.abs(this.peakEnd + this.peakStart) * 0.5;
		double s2 = Math.abs(other.peakEnd + other.peakStart)  * 0.5;
		
		if (s1 > s2)      return 1;
		else if (s1 < s2) return -1;
		else              return 0;
	}

	public double getAppliedThreshold() {
		return appliedThreshold;
	}

	public double getPeakEnd() {
		return peakEnd;
	}

	public double getPeakStart() {
		return peakStart;
	}

	public void setAppliedThreshold(double appliedThreshold) {
		this.appliedThreshold = appliedThreshold;
	}

	public void setPeakEnd(double peakEnd) {
		this.peakEnd = peakEnd;
	}

	public void setPeakStart(double peakStart) {
		this.peakStart = peakStart;
	}

	public int getNbOfPeaks() {
		return peakLocations.size();
	}

	public void addPeakLocation(double peak) {
		peakLocations.add(new Double(peak));
	}
	
	public double getPeakLocation(int i) {
		return ((Double) peakLocations.get(i)).doubleValue();
	}
	
	public double getCenter() {
		return (peakStart + peakEnd) / 2.0;
	}
	
	public double getAbsIntegral() {
		return absIntegral;
	}

	public void setAbsIntegral(double integral) {
		this.absIntegral = integral;
	}
	
	public boolean isSymmetric() {
		int s = peakLocations.size();
		
		// Fewer than three positions leave no interior point to test.
		if(s < 3)
			return true;
		
		double m = ( ((Double)peakLocations.get(0)).doubleValue()
				+ ((Double)peakLocations.get(s - 1)).doubleValue()) / 2.0;

		double a = 0;
		
		for(int i=1; i < s - 1; i++) {
			double left = ((Double)peakLocations.get(i)).doubleValue();
			double right = ((Double)peakLocations.get(s - i - 1)).doubleValue();
			// Mirrors each interior position about m and compares it with its partner counted from
			// the other end; positions {0, 1, 5, 10} give m = 5, two deviations of −4 and a mean
			// of 16, so the peak is not symmetric.
			double nR = m * 2 - left;
			double diff = right - nR;
			a += diff * diff;
		}
		
		// Every pair is visited from both sides, and the sum is divided by the s − 2 interior
		// points.
		a /= s - 2;
		
		if(a <= 4) // mean squared deviation from the mirrored positions
			return true;
		
		return false;
	}

	public double getIntStart() {
		return intStart;
	}

	public void setIntStart(double intStart) {
		this.intStart = intStart;
	}

	public double getIntEnd() {
		return intEnd;
	}

	public void setIntEnd(double intEnd) {
		this.intEnd = intEnd;
	}

	public void joinWith(AsymmetricPeak other) {
		peakStart 	= Math.min(peakStart, other.peakStart);
		peakEnd 	= Math.max(peakEnd, other.peakEnd);
		
		intStart 	= Math.min(intStart, other.intStart);
		intEnd 		= Math.max(intEnd, other.intEnd);
		
		peakLocations.addAll(other.peakLocations);
		Collections.sort(peakLocations);
		
	}

	@Override
	public String toString() {
		String res = "Asymmetric Peak: " + peakStart
		+ " - " + peakEnd + ". Threshold: " + appliedThreshold
		+ " absIntegral: " + absIntegral + ". ";
		
		for(Iterator i = peakLocations.iterator(); i.hasNext(); ) {
			res += i.next() + " ";
		}	
		return res;
	}
	
	public JSONObject toJSON() {
		JSONObject res = new JSONObject();
		try {
			putFinite(res, "peakStart", peakStart);
			putFinite(res, "peakEnd", peakEnd);
			putFinite(res, "appliedThreshold", appliedThreshold);
			putFinite(res, "absIntegral", absIntegral);
			res.put("peaks",peakLocations);
	
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return res;
	}

	/**
	 * Non-finite values are skipped so the key is absent, since JSONObject rejects NaN and
	 * infinities.
	 */
	private static void putFinite(JSONObject o, String key, double v) throws JSONException {
		if (Double.isFinite(v))
			o.put(key, v);
	}

	/**
	 * The raw Comparable overload casts, so comparing with anything but an AsymmetricPeak throws
	 * ClassCastException.
	 */
	@Override
	public int compareTo(Object o) {
		return compareTo((AsymmetricPeak) o);
	}
	
}
