/*
 * Sets fixed Y bounds on a spectrum: apply stores max and min as the defined limits on
 * SpectraData, asks it to refresh its defaults and recompute Y, and appends a status record when
 * jsonResult is set.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class MinMaxFilter extends SpectraFilter {

	private double min;
	private double max;

	public MinMaxFilter(double min, double max) {
		this.min = min;
		this.max = max;
	}

	public void apply(SpectraData spectraData) {
		spectraData.setDefinedMaxY(max);
		spectraData.setDefinedMinY(min);
		// Both limits are set before these calls, so each call sees the new pair.
		spectraData.updateDefaults();
		spectraData.updateY();

		if (jsonResult != null) {
			JSONObject tmp = new JSONObject();
			try {
				tmp.put("filter", getScriptingCommand());
				tmp.put("status", "OK");
				tmp.put("value", 0);
				jsonResult.put(jsonResult.length(), tmp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.POSPROCESSING;
	}

	@Override
	public String getScriptingCommand() {
		return getCommandName() + "(spectraData," + min + "," + max + ");\r\n";
	}

}
