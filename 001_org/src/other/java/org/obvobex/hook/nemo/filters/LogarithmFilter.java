/*
 * Replaces each value of the spectrum's Y array with its logarithm in the configured base, then
 * refreshes the defaults and min/max. When jsonResult is present, it records the call together
 * with its base.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Computes logarithm of the data in the given base
 * 
 */
public class LogarithmFilter extends SpectraFilter {

	private double base;

	public LogarithmFilter(double base) {
		this.base = base;
	}

	@Override
	public void apply(SpectraData spectraData) {
		int i;
		double[] y = spectraData.getSpectraDataY();
		for (i = y.length - 1; i >= 0; i--) {
			// Change of base computes ln(y)/ln(base); for example base 10 and y=1000 give 3. Zero
			// gives -Infinity and a negative value gives NaN.
			y[i] = Math.log(y[i]) / Math.log(base);
		}
		spectraData.updateDefaults();
		spectraData.resetMinMax();
        if (jsonResult!=null) {
			JSONObject newResult = new JSONObject();
			try {
				newResult.put("filter", this.getScriptingCommand());
				newResult.put("status", "OK");
				newResult.put("value", 0);
				jsonResult.put(jsonResult.length(), newResult);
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
		String res = this.getCommandName() + "(spectraData," + base + ");\r\n";
		return res;
	}

}
