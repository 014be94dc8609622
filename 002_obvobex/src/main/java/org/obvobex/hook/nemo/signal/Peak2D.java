/*
 * Holds one point of a two-dimensional signal with a height z and a bounding box in x and y; peaks
 * sort by z and measure distance in the x-y plane. NaN marks an unset value, and only x, y and z
 * go to and from JSON.
 */
package org.obvobex.hook.nemo.signal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Peak2D class
 * <p>
 * The object is composed of:
 * <ul>
 * <li>x: [min, max]
 * <li>y: [min, max]
 * <li>z value
 *
 */
public class Peak2D implements Comparable {
	
	private double z;
	private double x;
	private double y;
	
	private double minX;
	private double maxX;
	
	private double minY;
	private double maxY;

	/**
	 * All values start as NaN so setX and setY can tell that the bounds are still unset.
	 */
	public Peak2D() {
		z = Double.NaN;
		x = Double.NaN;
		y = Double.NaN;
		
		minX = Double.NaN;
		maxX = Double.NaN;
		minY = Double.NaN;
		maxY = Double.NaN;
	}

	public Peak2D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		
		maxX = x;
		minX = x;
		maxY = y;
		minY = y;
	}
	
    /**
     * Sorts by z ascending; if either z is NaN both tests fail and the peaks count as equal.
     */
    public int compareTo(Peak2D peak) {
        if (this.z > peak.z) {
            return 1;
        } else if (this.z < peak.z) {
            return -1;
        } else {
            return 0;
        }
    }
    
	public double getMaxX() {
		return maxX;
	}
		
	public double getMaxY() {
		return maxY;
	}
	
	public double getMinX() {
		return minX;
	}
	
	public double getMinY() {
		return minY;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}
	
	public void setMaxX(double xMax) {
		maxX = xMax;
	}
	
	public void setMaxY(double yMax) {
		maxY = yMax;
	}
	
	public void setMinX(double xMin) {
		minX = xMin;
	}
	
	public void setMinY(double yMin) {
		minY = yMin;
	}

	/**
	 * The first x set on a peak with unset bounds also becomes both bounds; later calls change x
	 * alone and leave the bounds as they were.
	 */
	public void setX(double x) {
		this.x = x;
		if (Double.isNaN(minX))
			minX = x;
		if (Double.isNaN(maxX))
			maxX = x;
	}

	public void setY(double y) {
		this.y = y;
		if (Double.isNaN(minY))
			minY = y;
		if (Double.isNaN(maxY))
			maxY = y;
	}

	public void setZ(double z) {
		this.z = z;
	}
	
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		
		try {
			// NaN fields are skipped, so an empty peak gives an empty object, and the JSON
			// constructor reads missing keys back as NaN.
			if (!Double.isNaN(this.x)) obj.put("x", this.x);
			if (!Double.isNaN(this.y)) obj.put("y", this.y);
			if (!Double.isNaN(this.z)) obj.put("z", this.z);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return obj;
	}
	
	public Peak2D(JSONObject contents) {
		this.x = contents.optDouble("x", Double.NaN);
		this.y = contents.optDouble("y", Double.NaN);
		
		this.z = contents.optDouble("z", Double.NaN);
	}
	
	@Override
	public String toString() {
		return this.toJSON().toString();
	}

	/**
	 * Euclidean distance over x and y only; z is ignored, e.g. (0,0) to (3,4) gives 5.
	 */
	public double distanceTo(Peak2D peak2D) {		
		return Math.sqrt(Math.pow(this.x - peak2D.x, 2) + Math.pow(this.y - peak2D.y, 2));
	}

	@Override
	public int compareTo(Object o) {
		return compareTo((Peak2D) o);
	}
}
