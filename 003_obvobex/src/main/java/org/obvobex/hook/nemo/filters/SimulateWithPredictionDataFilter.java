/*
 * Acts as a SIMULATOR filter that discards its constructor argument and never changes spectraData.
 * When the inherited jsonResult array is set, apply only appends an OK result entry to it. Its
 * scripting command is null, isApplicable admits it only when no spectrum is loaded, and undo does
 * nothing.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class SimulateWithPredictionDataFilter extends AbstractSpectraFilter {
	
	public static final String ACTION_NAME =  "simulateWithPredictionData";

	/**
	 * The argument is ignored, and the filter holds no state of its own.
	 */
	public SimulateWithPredictionDataFilter(String string) {
	
	}

	/* (non-Javadoc)
	 * @see org.obvobex.hook.nemo.filters.AbstractSpectraFilter#apply(org.obvobex.hook.nemo.SpectraData)
	 */
	@Override
	public void apply(SpectraData spectraData) {
		if (jsonResult != null) {
			JSONObject newMessage = new JSONObject();
			try {
				// getScriptingCommand returns null here, and org.json drops a key whose put value
				// is null. The entry therefore holds only status and value.
				newMessage.put("filter", getScriptingCommand());
				newMessage.put("status", "OK");
				newMessage.put("value",0);
				jsonResult.put(jsonResult.length(),newMessage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/* (non-Javadoc)
	 * @see org.obvobex.hook.nemo.filters.AbstractSpectraFilter#getFilterName()
	 */
	@Override
	public String getFilterName() {
		return this.getClass().getCanonicalName();
	}

	/* (non-Javadoc)
	 * @see org.obvobex.hook.nemo.filters.AbstractSpectraFilter#getFilterType()
	 */
	@Override
	public FilterType getFilterType() {
		return FilterType.SIMULATOR;
	}

	/* (non-Javadoc)
	 * @see org.obvobex.hook.nemo.filters.AbstractSpectraFilter#getScriptingCommand()
	 */
	@Override
	public String getScriptingCommand() {
		// No replayable command text is produced for this filter.
		return null;
	}

	/* (non-Javadoc)
	 * @see org.obvobex.hook.nemo.filters.AbstractSpectraFilter#getSpecificFilterType()
	 */
	@Override
	public SpecificFilterType getSpecificFilterType() {
		return SpecificFilterType.UNDEF;
	}

	/* (non-Javadoc)
	 * @see org.obvobex.hook.nemo.filters.AbstractSpectraFilter#isApplicable(org.obvobex.hook.nemo.SpectraData)
	 */
	@Override
	public boolean isApplicable(SpectraData spectraData) {
		/*
		 *  when should I apply it
		 *  1) without spectrum was loaded
		 */
		if(spectraData == null)
			return true;
		
		// Zero subspectra is treated as no spectrum loaded, just like null data.
		if(spectraData.getNbSubSpectra() == 0)
			return true;
		
		return false;
	}

	/* (non-Javadoc)
	 * @see org.obvobex.hook.nemo.filters.AbstractSpectraFilter#undo(org.obvobex.hook.nemo.SpectraData)
	 */
	@Override
	public void undo(SpectraData spectraData) {
		
	}

}
