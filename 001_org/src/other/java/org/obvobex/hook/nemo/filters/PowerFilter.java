/*
 * Raises every Y value of the spectrum to a fixed exponent in place, then refreshes the spectrum's
 * defaults and min/max, appending an OK status record to jsonResult when that list is set.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calculates the power of all values in a spectrum for the given exponent
 * 
 */
public class PowerFilter extends SpectraFilter {

	private double exponent;

	public PowerFilter(double power) {
		exponent = power;
	}

	@Override
	public void apply(SpectraData spectraData) {
		double[] y = spectraData.getSpectraDataY();
		for (int idx = y.length - 1; idx >= 0; idx--) {
			// Math.pow follows IEEE rules: a negative value with a non-integer exponent gives NaN,
			// as with (-4)^0.5, while (-2)^2 gives 4.
			y[idx] = Math.pow(y[idx], exponent);
		}
		spectraData.updateDefaults();
		spectraData.resetMinMax();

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
				+ exponent + ");\r\n";
	}

}
