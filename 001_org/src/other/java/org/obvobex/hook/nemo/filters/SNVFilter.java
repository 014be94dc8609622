/*
 * Centres the Y values of the active data on their mean and divides the defined Y limits by their
 * sample standard deviation. It then refreshes the spectrum and appends an OK entry to jsonResult
 * when one is set.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transform the data so it has 0 mean value and variance equals to 1
 *
 */
public class SNVFilter extends SpectraFilter {

	@Override
	public void apply(SpectraData spectra) {
		double sumX=0;
		double sumX2=0;
		
		double data[] = spectra.getSpectraDataY();
		for (int i=data.length-1; i>=0; i--) {
			sumX+=data[i];
		}
		// The mean is subtracted in place from the array that getSpectraDataY returns, and the
		// squared deviations are summed in the same pass.
		double mean=sumX/data.length;
		for (int i=data.length-1; i>=0; i--) {
			data[i]-=mean;
			sumX2+=data[i]*data[i];
		}
		
		// Sample standard deviation with n-1: values 1, 2, 3 give mean 2, squared deviations
		// summing to 2, and 2/2 = 1, so the root is 1.
		sumX2=Math.sqrt(sumX2/(data.length-1));
		
		spectra.setDefinedMaxY(spectra.getMaxY()/sumX2);
		spectra.setDefinedMinY(spectra.getMinY()/sumX2);
		spectra.updateDefaults();
		spectra.updateY();
		spectra.resetMinMax();
		
		JSONObject o1;
		if (jsonResult != null) {
			o1 = new JSONObject();
			try {
				o1.put("filter", getScriptingCommand());
				o1.put("status", "OK");
				o1.put("value", 0);
				jsonResult.put(jsonResult.length(), o1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.SNV;
	}

	@Override
	public boolean satisfyPrerequisites(SpectraData spectra) {
		return true;
	}

	@Override
	public String getScriptingCommand() {
		StringBuilder sb = new StringBuilder();
		sb.append(getCommandName());
		sb.append("(");
		sb.append("spectraData");
		sb.append(");\r\n");
		return sb.toString();
	}

	@Override
	public boolean isApplicable(SpectraData spectra) {

		return true;
	}

}
