/*
 * Replaces each Y value with its logarithm in the given base, then refreshes the defaults and the
 * min/max. A status entry is appended when jsonResult is set.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class LogarithmFilter extends SpectraFilter {

	private double base;
	
	public LogarithmFilter(double base) {
		this.base = base;
	}

	@Override
	public void apply(SpectraData sdata) {

		
		double data[] = sdata.getSpectraDataY();
		for (int ii = data.length - 1; ii >= 0; ii--) {
			// Computed as ln(y)/ln(base): y = 1000 in base 10 gives 3, zero gives -Infinity and
			// negatives give NaN.
			data[ii] = Math.log(data[ii]) / Math.log(base);
		}
		
		sdata.updateDefaults();
		sdata.resetMinMax();

		if (this.jsonResult != null) {
			JSONObject jo = new JSONObject();
			try {

				jo.put("filter", this.getScriptingCommand());
				jo.put("status", "OK");
				jo.put("value", 0);

				this.jsonResult.put(this.jsonResult.length(), jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public FilterType getFilterType() {
		//it is posprocessing filter
		return FilterType.POSPROCESSING;
	}
	@Override
	public String getScriptingCommand() {
		return this.getCommandName() + "(" + "spectraData," +base +");\r\n";
	}
	
	
}
