/*
 * Installs X and Y arrays given by the caller as the first sub-spectrum, creating one if the
 * spectrum has none. It sets the data class to 2 and takes the point count from x. The string
 * constructor and getScriptingCommand go through StringArrayUtilities' encoded string form, so the
 * emitted command carries both arrays as text.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.util.StringArrayUtilities;
import org.json.JSONException;
import org.json.JSONObject;

public class DefineSpectraDataFilter extends SpectraFilter {

	private double[] x = null;
	private double[] y = null;

	public DefineSpectraDataFilter(double[] x, double[] y) {
		this.x = x;
		this.y = y;
	}

	public DefineSpectraDataFilter(String x, String y) {
		this.x = StringArrayUtilities.encodedStringToDoubleArray(x);
		this.y = StringArrayUtilities.encodedStringToDoubleArray(y);
	}

	@Override
	public void apply(SpectraData spectraData) {
		if (spectraData.getNbSubSpectra() == 0) {
			spectraData.createNewSubSpectraData();
		}

		// Only sub-spectrum 0 is replaced. x must not be null, since its length sets the point
		// count even when y differs in length.
		spectraData.setSubSpectraDataX(0, x);
		spectraData.setSubSpectraDataY(0, y);
		spectraData.setDataClass(2);
		spectraData.setNbPoints(x.length);

		// Min/max and first/last are reset only after the new arrays and point count are in place.
		spectraData.resetMinMax();
		spectraData.resetFirstLast();

		if (jsonResult != null) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("filter", getScriptingCommand());
				jsonObj.put("status", "OK");
				jsonObj.put("value", 0);
				jsonResult.put(jsonResult.length(), jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public FilterType getFilterType() {
		return FilterType.UNKNOWN;
	}

	@Override
	public String getScriptingCommand() {
		return getCommandName() + "(spectraData,'"
				+ StringArrayUtilities.doubleArrayToEncodedString(x) + "','"
				+ StringArrayUtilities.doubleArrayToEncodedString(y) + "');\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		return true;
	}

}
