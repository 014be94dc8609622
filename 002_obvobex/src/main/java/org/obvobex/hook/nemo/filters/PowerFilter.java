/*
 * Raises every Y value of a spectrum to a fixed power in place. SpectraData then refreshes its
 * defaults and resets min and max because the range changes. A status record is added when
 * jsonResult is set.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class PowerFilter extends SpectraFilter {

	private double power;

	public PowerFilter(double power) {
		this.power = power;
	}

	public void apply(SpectraData spectraData) {
		double []data = spectraData.getSpectraDataY();
		// Math.pow gives NaN for a negative value with a non-integer power, for example pow(-4,
		// 0.5).
		for (int i=data.length-1; i>=0; i--)
			data[i]=Math.pow(data[i], power);
		spectraData.updateDefaults();
		spectraData.resetMinMax();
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
		return getCommandName() + "(spectraData," + power + ");\r\n";
	}

}
