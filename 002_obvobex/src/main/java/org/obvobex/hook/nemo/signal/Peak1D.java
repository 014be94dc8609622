/*
 * Holds one peak of a one-dimensional signal: a position x, an intensity and a start-to-end extent
 * that can be shifted, sorted and converted to and from JSON. Sorting uses the midpoint of the
 * extent, not x.
 */
package org.obvobex.hook.nemo.signal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Peak1D class
 *
 */
public class Peak1D implements Comparable {

	private double intensity;
	private double x;
	private double startX;
	private double endX;

	/**
	 * Peak1D with a position, an intensity and a start and end position
	 */
	public Peak1D(double x, double i, double sx, double ex) {
		this.x = x;
		this.intensity = i;
		this.startX = sx;
		this.endX = ex;
	}

	/**
	 * Peak1D whose start and end are its position
	 */
	public Peak1D(double x, double i) {
		this.x = x;
		this.intensity = i;
		this.startX = x;
		this.endX = x;
	}

	/**
	 * Moves x and both bounds left by d, so the width is kept; a negative d moves the peak right.
	 */
	protected void shift(double d) {
		x = x - d;
		startX = startX - d;
		endX = endX - d;
	}

	public double getIntensity() {
		return intensity;
	}

	public void setIntensity(double intensity) {
		this.intensity = intensity;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getStartX() {
		return startX;
	}

	public void setStartX(double startX) {
		this.startX = startX;
	}

	public double getEndX() {
		return endX;
	}

	public void setEndX(double endX) {
		this.endX = endX;
	}

	public double getCenter() {
		return (startX + endX) / 2;
	}

	/**
	 * Orders by center, largest first: with centers 6 and 4, the center-6 peak compared to the
	 * other returns -1 and sorts ahead.
	 */
	public int compareTo(Peak1D peak) {
		if (peak.getCenter() < this.getCenter()) {
			return -1;
		} else if (peak.getCenter() > this.getCenter()) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Missing keys fall back to intensity 1.0, x 0.0, and start and end equal to x, which matches
	 * what toJSON leaves out.
	 */
	public Peak1D(JSONObject contents) {
		this.intensity = contents.optDouble("intensity", 1.0);
		this.x = contents.optDouble("x", 0.0);
		this.startX = contents.optDouble("startX", x);
		this.endX = contents.optDouble("endX", x);
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();

		try {
			obj.put("intensity", this.intensity);
			obj.put("x", this.x);
			// Bounds are written only when one differs from x; a point peak at x=5 saves just
			// intensity and x, and reading it back restores start and end as 5.
			if ((this.x != this.startX) || (this.x != this.endX)) {
				obj.put("startX", this.startX);
				obj.put("endX", this.endX);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return obj;
	}

	@Override
	public int compareTo(Object o) {
		return compareTo((Peak1D) o);
	}

}
