/*
 * Detects peaks in the first sub-spectrum of a spectrum and returns them as JSON. Step and window
 * factors are chosen by the spectrum's nucleus. A JSON error is printed, and the result may then
 * lack entries.
 */
package org.obvobex.hook.nemo.functions;

import org.obvobex.hook.Peak;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.json.JSONException;
import org.json.JSONObject;

public final class PeakDetector extends SpectraFunction {

public static JSONObject detectPeaks(SpectraData sp) {
	

	
	int nbPoints=sp.getNbPoints();
	int id=0;
	sp.setActiveElement (id);
	Nucleus nucleus=sp.getNucleus();
	double stepFactor=org.obvobex.hook.PeakDetector.getStepFactor(nucleus);
	double windowFactor=org.obvobex.hook.PeakDetector.getWindowFactor(nucleus);
	// The search covers every point, from index 0 to nbPoints, of sub-spectrum 0, which was made
	// active above.
	Peak[] peaks=org.obvobex.hook.PeakDetector.detectPeaksCorrected(sp,sp.getSubSpectraDataY(id),0,nbPoints,30,10000,stepFactor,windowFactor);
	JSONObject result=new JSONObject();
	try {
		result.put("status","OK");
		result.put("value",peaks);
	} catch (JSONException e) {
		e.printStackTrace();
	}
	
	return result;

	
}
}
