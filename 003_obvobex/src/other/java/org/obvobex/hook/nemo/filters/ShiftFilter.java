package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shift the X axis for all the available subspectra of a given amount, the
 * amount has to be given in the units of the x axis
 */

public class ShiftFilter extends AbstractSpectraFilter {

	/**
	 * Added to every x value, in the units of the x axis; a negative amount moves the axis the
	 * other way.
	 */
	private double globalShift;

	public ShiftFilter(double globalShift) {
		this.globalShift = globalShift;
	}

	@Override
	public void apply(SpectraData spectraData) {
		int nextElement = 0;
		int nbSubSpectra = spectraData.getNbSubSpectra();
		int i;
		double[] spectra;
		
		for (nextElement = 0; nextElement < nbSubSpectra; nextElement++) {

			// update the activeElement parameter (so that the other could work)
			spectraData.setActiveElement(nextElement);
			// Peak data carry explicit x values, so each one is moved. For other data only firstX
			// and lastX are moved.
			if (spectraData.isDataClassPeak() == true) {
				spectra = spectraData
						.getSubSpectraDataX(nextElement);
				for (i = spectra.length - 1; i >= 0; i--) {
					spectra[i] = spectra[i] + globalShift;
				}

			}
			// Example: a shift of 0.1 turns a range of 0 to 10 into 0.1 to 10.1. The loop leaves
			// the last subspectrum active.
			spectraData.setFirstX(spectraData.getFirstX()+globalShift);
			spectraData.setLastX(spectraData.getLastX()+globalShift);
		}
		if (jsonResult != null) {
			JSONObject newMessage = new JSONObject();
			try {
				newMessage.put("filter", getScriptingCommand());
				newMessage.put("status", "OK");
				newMessage.put("value",0);
				jsonResult.put(jsonResult.length(),newMessage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public String getScriptingCommand() {
		return getCommandName()+"(spectraData,"+globalShift+");\r\n";
	}
	@Override
	public FilterType getFilterType() {
		return FilterType.UNKNOWN;
	}
	
	public double getGlobalShift() {
		return globalShift;
	}

	public void setGlobalShift(double globalShift) {
		this.globalShift = globalShift;
	}

}
