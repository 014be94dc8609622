/*
 * Moves a spectrum along the x axis by a fixed amount. The x values of peak-type sub-spectra and
 * each sub-spectrum's first and last x are all offset by globalShift. An OK entry is appended to
 * jsonResult when one is set.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class ShiftFilter extends SpectraFilter {
	private double globalShift;

	public ShiftFilter(double shift) {
		super();
		this.globalShift = shift;
	}

	@Override
	public void apply(SpectraData spectra) {
		int i, l, j;
		double dx[];
		l = spectra.getNbSubSpectra();
		for (j = 0; j < l; j++) {
			spectra.setActiveElement(j);
			if (spectra.isDataClassPeak()) {
				dx = spectra.getSubSpectraDataX(j);

				// No setter follows, so the shift reaches the spectrum only through the array that
				// getSubSpectraDataX hands back.
				for (i = dx.length - 1; i >= 0; i--) {
					dx[i] += globalShift;
				}
			}
			// This runs for every sub-spectrum, peak-type or not, once it is active: first x 2,
			// last x 10 and shift 0.5 give 2.5 and 10.5.
			spectra.setFirstX(spectra.getFirstX() + globalShift);
			spectra.setLastX(spectra.getLastX() + globalShift);
		}
		JSONObject o1;
		if (jsonResult != null) {
			o1 = new JSONObject();
			try {
				o1.put("filter", getScriptingCommand());
				o1.put("status", "OK");
				o1.put("value", 0);
				jsonResult.put(jsonResult.length(), o1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public String getScriptingCommand() {
		StringBuilder sb = new StringBuilder();
		sb.append(getCommandName());
		sb.append("(");
		sb.append("spectraData");
		sb.append(",");
		sb.append(globalShift);
		sb.append(");\r\n");
		return sb.toString();
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.UNKNOWN;
	}

	public double getGlobalShift() {
		return globalShift;
	}

	public void setGlobalShift(double shift) {
		this.globalShift = shift;
	}



}
