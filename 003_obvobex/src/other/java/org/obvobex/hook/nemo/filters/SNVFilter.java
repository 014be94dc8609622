package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Standard normal variate over the whole y array from getSpectraDataY; the result is written back
 * into that array.
 */
public class SNVFilter extends AbstractSpectraFilter {

	public SNVFilter() {

	}

	/*
	 * Standard normal variate: centers the spectrum on its mean and divides
	 * it by its standard deviation.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see org.obvobex.hook.nemo.filters.AbstractSpectraFilter#apply(org.obvobex.hook.nemo.SpectraData)
	 */
	@Override
	public void apply(SpectraData spectraData) {

		double spectra[] = null;
		double mean = 0;
		double variance = 0;

		spectra = spectraData.getSpectraDataY();
		
		for (int i = spectra.length - 1; i >= 0; i--) {
			mean += spectra[i];
		}
		mean = mean / spectra.length;
		for (int i = spectra.length - 1; i >= 0; i--) {
			spectra[i] = spectra[i] - mean;
			variance += spectra[i] * spectra[i]; 
		}
		// Sample standard deviation, dividing by n − 1. From here on "variance" holds the
		// deviation. Example: 1, 2, 3 centre to −1, 0, 1, the sum of squares is 2, and sqrt(2/2) =
		// 1.
		variance = Math.sqrt(variance / (spectra.length - 1));
		
		for (int i = spectra.length - 1; i >= 0; i--) {
			spectra[i] = spectra[i] / variance;
		}

		// The values changed, so min and max are recomputed.
		spectraData.resetMinMax(); 

		if (jsonResult != null) {
			JSONObject newMessage = new JSONObject();
			try {
				newMessage.put("filter", getScriptingCommand());
				newMessage.put("status", "OK");
				newMessage.put("value", 0);
				jsonResult.put(jsonResult.length(), newMessage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public FilterType getFilterType() {
		return FilterType.SNV;
	}

	/**
	 * this actual filter is one of the exception there are no parameters....
	 */
	@Override
	public String getScriptingCommand() {
		return (getCommandName()+"(spectraData);\r\n");
	}

	/*
	 * IsApplicable returns true only for data type 3.
	 * 
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.obvobex.hook.nemo.filters.AbstractSpectraFilter#isApplicable(org.
	 * obvobex.hook.nemo.SpectraData)
	 */
	@Override
	public boolean isApplicable(SpectraData spectraData) {
		// Applicable only to data type 3.
		if(spectraData.getDataType() == 3)
			return true;
		
		return false;
	}

	@Override
	public boolean satisfyPrerequisites(SpectraData spectraData) {
		return true;
	}
}
