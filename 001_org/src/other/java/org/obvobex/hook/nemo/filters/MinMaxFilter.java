/*
 * Writes a caller-given Y minimum and maximum into the spectrum as its defined limits, then has
 * the spectrum refresh its defaults and Y values, appending an OK status record to jsonResult when
 * that list is set.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class MinMaxFilter extends SpectraFilter {
	private double minY;
	private double maxY;

	public MinMaxFilter(double minY, double maxY) {
		this.minY = minY;
		this.maxY = maxY;
	}

	@Override
	public void apply(SpectraData spectraData) {

		// Both limits are stored before updateDefaults and updateY run, so the refresh sees the
		// new values.
		spectraData.setDefinedMaxY(maxY);
		spectraData.setDefinedMinY(minY);
		spectraData.updateDefaults();
		spectraData.updateY();
		if (jsonResult != null) {
			JSONObject filterResult = new JSONObject();
			try {
				filterResult.put("filter", getScriptingCommand());
				filterResult.put("status", "OK");
				filterResult.put("value", 0);
				jsonResult.put(jsonResult.length(), filterResult);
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
		return getCommandName() + "(spectraData,"
				+ minY + "," + maxY + ");\r\n";
	}
}
