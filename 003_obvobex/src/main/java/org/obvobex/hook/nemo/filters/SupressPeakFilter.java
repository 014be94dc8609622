/*
 * Suppresses an X range in every sub-spectrum. For continuous XY data the range is redrawn as a
 * straight line between the Y values at its two ends. For peak data, points whose X falls inside
 * the range get Y set to zero. When a result array is set, a JSON report is appended with the
 * scripting command and the last fill mode used.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class SupressPeakFilter extends AbstractSpectraFilter {

	/**
	 * Bounds are in X units, not array indexes.
	 */
	private double startX, stopX;

	public SupressPeakFilter(double startX, double stopX) {
		this.startX = startX;
		this.stopX = stopX;
	}

	@Override
	public void apply(SpectraData spectraData) {
		JSONObject actionReport = new JSONObject();
		try {
			actionReport.put("filter", getScriptingCommand());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int k, l;
		for (k = 0; k < spectraData.getNbSubSpectra(); k++) {
			// Makes sub-spectrum k the active element before the per-point calls below.
			spectraData.setActiveElement(k);
			if (spectraData.isDataClassXY()) {
				try {
					actionReport.put("info", "Filling with average");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				int startArrayPoint = spectraData.unitsToArrayPoint(startX);
				int endArrayPoint = spectraData.unitsToArrayPoint(stopX);
				// Swapping keeps the fill loop ascending even when startX converts to a later
				// index than stopX.
				if (startArrayPoint > endArrayPoint) {
					int tmp = startArrayPoint;
					startArrayPoint = endArrayPoint;
					endArrayPoint = tmp;
				}
				double avgStart = spectraData.getY(startArrayPoint);
				double avgStop = spectraData.getY(endArrayPoint);
				// a single point range has no slope
				double avgStep = endArrayPoint == startArrayPoint ? 0.0
						: (avgStop - avgStart)
								/ (endArrayPoint - startArrayPoint);
				// For example, ends 10 and 14 with Y values 2.0 and 4.0 give a step of 0.5. The
				// loop writes 2.0, 2.5, 3.0, 3.5 and 4.0, so both end values are kept.
				for (l = startArrayPoint; l <= endArrayPoint; l++) {
					spectraData.setYPoint(l, avgStart + (l - startArrayPoint)
							* avgStep);
				}
			}
			if (spectraData.isDataClassPeak()) {
				try {
					actionReport.put("info", "Filling with zeroes");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				double[] xData = spectraData.getSubSpectraDataX(k);
				double[] subSpectraData = spectraData.getSubSpectraDataY(k);
				// Compares raw X values rather than indexes, so only points with startX <= x <=
				// stopX are zeroed.
				for (l = xData.length - 1; l >= 0; l--) {
					if (xData[l] >= startX && xData[l] <= stopX) {
						subSpectraData[l] = 0.0;
					}
				}
			}
		}
		// Without a result array the report built above is discarded.
		if (jsonResult != null) {
			try {
				actionReport.put("status", "OK");
				jsonResult.put(jsonResult.length(), actionReport);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getScriptingCommand() {
		return getCommandName() + "(spectraData," + startX + "," + stopX
				+ ");\r\n";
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
