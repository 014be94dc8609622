/*
 * Base of every spectra filter. Subclasses implement apply, getFilterType and getScriptingCommand,
 * and they append status reports to jsonResult when setJsonResult has set it. The base also
 * derives the script command name and escapes tables so they can be embedded in those commands.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONArray;

public abstract class SpectraFilter {
	/**
	 * Null means no reporting; filters append each report at index length().
	 */
	JSONArray jsonResult=null;
	public abstract  void apply(SpectraData data);
	public abstract FilterType getFilterType();
	public abstract String getScriptingCommand();

  public boolean isUndoable(){
     return false;
  }
  
  public void setJsonResult(JSONArray arr){
    this.jsonResult=arr;
  }
 

  public void undo(SpectraData signal){
  }

	public boolean satisfyPrerequisites(SpectraData data){
	  return true;
	}

	public String getFilterName() {
		return this.getClass().getCanonicalName();
	}

	public String getCommandName() {
		// Example: org.obvobex.hook.nemo.filters.ShiftFilter becomes ShiftFilter, then Shift, then
		// shift.
		String filterName = this.getClass().getName().replaceAll(".*\\.", "");
		filterName=filterName.replaceAll("Filter$", "");
		filterName = filterName.substring(0,1).toLowerCase()+filterName.substring(1);
		return filterName;
	}

	public SpecificFilterType getSpecificFilterType() {
		return SpecificFilterType.UNDEF;
	}

  public boolean isApplicable(SpectraData data){
    return true;
  }

  public String escape(String str){
    // Commas become "|" and line breaks are written out, so a table fits in one quoted command
    // argument.
    return str.replaceAll("\r", "\\\\r").replaceAll("\n", "\\\\n").replaceAll(",", "\\|");
  }
  public String unescape(String str){
    return str.replaceAll("\\\\r", "\r").replaceAll("\\\\n", "\n").replace("|", ",");
  }

}
