/*
 * Sets every Y value lying between startX and stopX to a constant, in each sub-spectrum of the
 * data. For XY data, the two bounds are converted to array points and the points between them are
 * filled. For peak data, each point's X is tested. When jsonResult is set, one status entry is
 * appended after all sub-spectra are done.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class FillWithFilter extends SpectraFilter {
	private double startX = 0;
	private double stopX = 0;
	public FillWithFilter(double startX, double stopX) {
		this.startX = startX;
		this.stopX = stopX;
	}

	/**
	 * Defaults to 0, so the two-argument constructor fills with zeroes.
	 */
	private double fillWith = 0;

	public FillWithFilter(double startX, double stopX, double fillWith) {
		this.startX = startX;
		this.stopX = stopX;
		this.fillWith = fillWith;
	}

	@Override
	public void apply(SpectraData sdata) {
		JSONObject jo = new JSONObject();
		for (int i = 0; i < sdata.getNbSubSpectra(); i++) {
			// Made active first because the class checks, unitsToArrayPoint and setYPoint below
			// take no sub-spectrum index.
			sdata.setActiveElement(i);
			if (sdata.isDataClassXY()) {
				try {
					jo.put("info", "Filling with average");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Points are truncated and then swapped if needed, so either bound order works:
				// points 120.7 and 80.2 become the range 80 to 120, with both ends filled.
				int from = (int) sdata.unitsToArrayPoint(startX);
				int to = (int) sdata.unitsToArrayPoint(stopX);
				if (from > to) {
					int tmp = from;
					from = to;
					to = tmp;
				}
				
				for (int iD = from; iD <= to; iD++) {
					sdata.setYPoint(iD, fillWith);
				}

			}

			if (sdata.isDataClassPeak()) {
				try {
					jo.put("info", "Filling with zeroes");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				double[] x = sdata.getSubSpectraDataX(i);
				double[] y = sdata.getSubSpectraDataY(i);
				for (int j = x.length - 1; j >= 0; j--) {
					// There is no swap in this branch: only points with startX <= x <= stopX
					// match, and both ends are inclusive.
					if (x[j] >= startX && x[j] <= stopX) {
						y[j] = fillWith;
						
					}
				}

			}

		}
		
		if (jsonResult != null) {
			try {
				jo.put("filter", this.getScriptingCommand());
				jo.put("status", "OK");
				jsonResult.put(jsonResult.length(), jo);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getScriptingCommand() {
		// The bounds and the fill value are written, so replaying this line through FilterManager
		// picks the three-argument constructor and fills with the same value.
		return this.getCommandName() + "(" + "spectraData," + startX + "," + stopX + "," + fillWith + ");\r\n";
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.UNKNOWN;
	}

	public double getStartX() {
		return startX;
	}

	public void setStartX(double startX) {
		this.startX = startX;
	}

	public double getStopX() {
		return stopX;
	}

	public void setStopX(double stopX) {
		this.stopX = stopX;
	}
}
