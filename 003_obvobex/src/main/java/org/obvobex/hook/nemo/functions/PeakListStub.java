/*
 * Placeholder spectra function whose constructor stores nothing and whose emptyResult reports zero
 * peaks with a "Not implemented" status.
 */
package org.obvobex.hook.nemo.functions;

import org.json.JSONException;
import org.json.JSONObject;

public final class PeakListStub extends SpectraFunction {

	public PeakListStub(String peakList, double firstX, double lastX,
			double minY, double maxY, String outputUnit, int outputPoints) {
		// Turns literal backslash-r and backslash-n sequences into real carriage-return and
		// newline characters.
		peakList = peakList.replaceAll("\\\\r","\r").replaceAll("\\\\n","\n");
	}


	public static JSONObject emptyResult() {
		JSONObject result=new JSONObject();
		try {
			result.put("peaks", 0);
			result.put("status","Not implemented");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

}
