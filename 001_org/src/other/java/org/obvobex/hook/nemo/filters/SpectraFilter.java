package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONArray;

/**
 * This Abstract class is to be extended to create a filter that can be applied to spectra data.
 *
 * If one wishes to create a new filter (class inheriting from this {@code SpectraFilter}), he should at least override the abstract methods and all
 *  the other methods returning defaults.
 */
public abstract class SpectraFilter {
	// collects the results of the filter as JSON
	JSONArray jsonResult = null;

	/**
	 * Applies the filter on the given data
	 * @param spectraData
	 */
	public abstract void apply(SpectraData spectraData);


	public abstract String getScriptingCommand();

	/**
	 * When this returns true, the subclass must also override undo, which does nothing here.
	 */
	public boolean isUndoable() {
		return false;
	}

	/**
	 * @param jsonResult1 array receiving the results of the filter
	 */
	public void setJsonResult(JSONArray jsonResult1) {
		// apply implementations append their result here; with null, ZeroFillingFilter reports
		// nothing.
		jsonResult = jsonResult1;
	}

	/**
	 * @param spectraData
	 */
	public void undo(SpectraData spectraData) {
		// the default implementation does not do anything, this should be overriden in corresponding filters
	}

	/**
	 * Method to run or check any prerequisite/condition for a filter
	 * @param spectraData
	 * @return applied
	 */
	public boolean satisfyPrerequisites(SpectraData spectraData) {
		return true;
	}

	public String getFilterName() {
		return this.getClass().getCanonicalName();
	}

	public String getCommandName() {
		// Drops everything up to the last dot, then one trailing "Filter". For example,
		// org.obvobex.hook.nemo.filters.ZeroFillingFilter becomes "zeroFilling".
		String className = this.getClass().getName().replaceAll(".*\\.", "").replaceAll("Filter$", "");
		return className.substring(0, 1).toLowerCase() + className.substring(1);
	}

	/**
	 * @return get type of filter
	 *
	 * The behaviour is not specific to each instance of this filter.
	 * @see FilterType
	 */
	public abstract FilterType getFilterType();


	/**
	 * For extended behaviour
	 * @return the specific type of the filter
	 */
	public SpecificFilterType getSpecificFilterType() {
		return SpecificFilterType.UNDEF;
	}

	/**
	 * @param spectraData
	 * @return whether the filter can be applied on the data
	 */
	public boolean isApplicable(SpectraData spectraData) {
		return true;
	}

	/**
	 * CR and LF become a literal backslash followed by r or n, and commas become '|', so the text
	 * fits in a comma-separated scripting command. A '|' already in the input comes back as a
	 * comma after unescape.
	 */
	public static String escape(String str) {
		return str.replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n").replaceAll(",", "|");
	}

	public static String unescape(String str) {
		// replace is literal here, because in a regex '|' would mean alternation.
		return str.replaceAll("\\\\r", "\r").replaceAll("\\\\n", "\n").replace("|", ",");
	}
}
