/*
 * Adds a fixed offset to the x axis of every sub-spectrum and reports OK when reporting is on.
 * Each sub-spectrum is made active first, because the first and last X calls take no index. For
 * peak-class data each value of that sub-spectrum's X array is shifted too. Example: with a shift
 * of 0.5, a range of 0 to 10 becomes 0.5 to 10.5.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class ShiftFilter extends SpectraFilter {

  private double globalShift;
  public ShiftFilter(double shift) {
    this.globalShift=shift;
  }

  @Override
  public void apply(SpectraData data) {
    int nbSpectra = data.getNbSubSpectra();
    for (int i=0; i<nbSpectra; i++){
      data.setActiveElement(i);
      // Non-peak data keeps its X array; only its first and last X move.
      if(data.isDataClassPeak()) {
        double[] newX = data.getSubSpectraDataX(i);
        for (int j=newX.length-1; j>=0; j--) {
          newX[j]+=this.globalShift;
        }
      }
      data.setFirstX(data.getFirstX()+this.globalShift);
      data.setLastX(data.getLastX()+this.globalShift);
    }
    JSONObject filterReport = null;
    if(this.jsonResult!=null)
      filterReport= new JSONObject();
    if(this.jsonResult!=null) {
      try {
        filterReport.put("filter", this.getScriptingCommand());
        filterReport.put("status", "OK");
        filterReport.put("value", 0);
        this.jsonResult.put(this.jsonResult.length(),filterReport);
      } catch (JSONException e1) {
        e1.printStackTrace();
      }
    }
  }//endApply

  @Override
  public FilterType getFilterType() {
    return FilterType.UNKNOWN;
  }



  @Override
  public String getScriptingCommand() {
    return this.getCommandName()+"(spectraData,"+globalShift+");\r\n";
  }



  public double getGlobalShift() {
    return globalShift;
  }

  public void setGlobalShift(double globalShift) {
    this.globalShift = globalShift;
  }




}
