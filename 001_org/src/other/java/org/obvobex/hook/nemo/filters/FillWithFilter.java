/*
 * Sets every point inside an x-range to a fixed value on each sub-spectrum in turn; the value is
 * 0.0 unless the three-argument constructor supplies one. XY data is located by converting the
 * limits to array indices, while peak data is matched by comparing each stored x directly.
 * getScriptingCommand rebuilds a call from the same fields, and apply appends an OK record to
 * jsonResult when one exists.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills a given region with a constant value
 * 
 */
public class FillWithFilter extends SpectraFilter {
	private double fillValue = 0.0;
	private double startX;
	private double stopX;

	public FillWithFilter(double startX, double stopX) {
		super();
		this.startX = startX;
		this.stopX = stopX;
	}

	public FillWithFilter(double startX, double stopX, double fillValue) {
		super();
		this.startX = startX;
		this.stopX = stopX;
		this.fillValue = fillValue;
	}

	@Override
	public void apply(SpectraData spectraData) {
		JSONObject newResult = new JSONObject();
		for (int id = 0; id < spectraData.getNbSubSpectra(); id++) {
			spectraData.setActiveElement(id);
			int i;
			if (spectraData.isDataClassXY()) {
				try {
					newResult.put("info", "Filling with average");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int pt1, pt2;
				pt1 = spectraData.unitsToArrayPoint(startX);
				pt2 = spectraData.unitsToArrayPoint(stopX);
				// The swap lets the inclusive loop run upward even on a descending axis, where
				// startX maps to a larger index than stopX.
				if (pt1 > pt2) {
					i = pt1;
					pt1 = pt2;
					pt2 = i;
				}
				for (i = pt1; i <= pt2; i++) {
					spectraData.setYPoint(i, fillValue);
				}
			}
			if (spectraData.isDataClassPeak()) {
				try {
					newResult.put("info", "Filling with zeroes");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				double[] x = spectraData.getSubSpectraDataX(id);
				double[] y = spectraData.getSubSpectraDataY(id);
				for (i = x.length - 1; i >= 0; i--) {
					// There is no swap here, so the test needs startX <= stopX; otherwise no peak
					// is filled.
					if ((x[i] >= startX) && (x[i] <= stopX)) {
						y[i] = fillValue;
					}
				}
			}
		}
        if (jsonResult!=null) {
			try {
				newResult.put("filter", this.getScriptingCommand());
				newResult.put("status", "OK");
				jsonResult.put(jsonResult.length(), newResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}

	@Override
	public String getScriptingCommand() {
		String res = this.getCommandName() + "(spectraData," + startX + ","
				+ stopX + (fillValue != 0.0 ? "," + fillValue : "") + ");\r\n";
		return res;
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.UNKNOWN;
	}

	/**
	 * @return the startX
	 */
	public double getStartX() {
		return startX;
	}

	/**
	 * @param startX
	 *            the startX to set
	 */
	public void setStartX(double startX) {
		this.startX = startX;
	}

	/**
	 * @return the stopX
	 */
	public double getStopX() {
		return stopX;
	}

	/**
	 * @param stopX
	 *            the stopX to set
	 */
	public void setStopX(double stopX) {
		this.stopX = stopX;
	}

}
