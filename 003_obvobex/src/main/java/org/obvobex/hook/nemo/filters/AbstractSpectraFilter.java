/*
 * Base class for spectrum filters. Subclasses supply apply, getScriptingCommand and getFilterType.
 * The defaults here report no undo, always-met prerequisites and applicability, and derive the
 * filter and command names from the runtime class. The JSON array given to setJsonResult is kept
 * for subclasses to append action reports to.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONArray;

public abstract class AbstractSpectraFilter extends SpectraFilter {

	/**
	 * Stays null until setJsonResult is called, and the subclasses shown append reports only when
	 * it is non-null.
	 */
	JSONArray jsonResult = null;

	public abstract void apply(SpectraData spectraData);

	// Whether this filter can be undone
	public boolean isUndoable() {
		return false;
	}

	public void setJsonResult(JSONArray jsonArray) {
		this.jsonResult = jsonArray;
	}

	public void undo(SpectraData spectraData) {
	}

	public boolean satisfyPrerequisites(SpectraData spectraData) {
		return true;
	}

	public String getFilterName() {
		return getClass().getCanonicalName();
	}

	public String getCommandName() {
		// "org.obvobex.hook.nemo.filters.SupressPeakFilter" becomes "SupressPeak", then
		// "supressPeak", the function name in scripting commands.
		String command = getClass().getName().replaceAll(".*\\.", "");
		command = command.replaceAll("Filter$", "");
		return command.substring(0, 1).toLowerCase() + command.substring(1);
	}

	public abstract String getScriptingCommand();

	public abstract FilterType getFilterType();

	// Values are: BASELINE_HAAR_WHITTAKER, BASELINE_WHITTAKER, VENDOR_BRUKER
	public SpecificFilterType getSpecificFilterType() {
		return SpecificFilterType.UNDEF;
	}

	public boolean isApplicable(SpectraData spectraData) {
		return true;
	}

	public String escape(String str) {
		// Turns carriage returns and line feeds into the two-character text \r and \n, and
		// unescape reverses this.
		return str.replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n");
	}

	public String unescape(String str) {
		return str.replaceAll("\\\\r", "\r").replaceAll("\\\\n", "\n");
	}
}
