/*
 * Wraps a simulation descriptor string as a SIMULATOR filter. Applying it does no spectrum work:
 * when the inherited jsonResult array is set, it only appends an OK entry that carries the
 * scripting command. The command puts the descriptor in single quotes after the command name.
 * isApplicable admits the filter only when no spectrum is loaded, meaning null data or zero
 * subspectra, and undo does nothing, so spectraData is never changed.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filter carrying a simulation descriptor; applying it only records its
 * scripting command.
 */

public class SimulateDescriptorFilter extends AbstractSpectraFilter {
	
	public static final String ACTION_NAME =  "simulateDescriptor";
	/**
	 * Put between single quotes by getScriptingCommand as it stands, without the escape step that
	 * the table-based simulation filters use.
	 */
	private String simulationDescriptor;

	public SimulateDescriptorFilter(String string) {
		this.simulationDescriptor = string;
	
	}

	/* (non-Javadoc)
	 * @see org.obvobex.hook.nemo.filters.AbstractSpectraFilter#apply(org.obvobex.hook.nemo.SpectraData)
	 */
	@Override
	public void apply(SpectraData spectraData) {
		if (jsonResult != null) {
			JSONObject newMessage = new JSONObject();
			try {
				newMessage.put("filter", getScriptingCommand());
				newMessage.put("status", "OK");
				newMessage.put("value",0);
				// Writing at index length() appends the entry, so entries from successive filters
				// keep the order in which the filters ran.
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
		// For example, descriptor abc gives the command name followed by ('abc'); and a CRLF line
		// end.
		return getCommandName() + "('"+this.simulationDescriptor+"');\r\n";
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
		
		// A data set with no subspectra counts as empty, exactly as a null one does.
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

	/**
	 * The accessor names end in "Descriptort"; any caller must use that spelling.
	 */
	public String getSimulationDescriptort() {
		return simulationDescriptor;
	}

	public void setSimulationDescriptort(String simulationDescriptor) {
		this.simulationDescriptor = simulationDescriptor;
	}
}
