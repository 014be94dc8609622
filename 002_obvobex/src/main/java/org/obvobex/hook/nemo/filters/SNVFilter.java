/*
 * Centers the Y values on their mean in the array from getSpectraDataY and computes their sample
 * standard deviation, dividing by n-1. It divides the maximum and minimum Y by that deviation,
 * then calls updateDefaults, updateY and resetMinMax in that order. Example: Y = {1,2,3} gives
 * mean 2, centered values {-1,0,1}, a sum of squares of 2, variance 2/2 = 1 and deviation 1.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class SNVFilter extends SpectraFilter {
	
	public SNVFilter(){
		
	}
	
	public void apply(SpectraData data){
		 final double[] data1d=data.getSpectraDataY();
		 
		 double sum =0;
		 double sumx = 0;
		 for (int i=data1d.length-1; i>=0; i--)
		     sum+=data1d[i];
		 // The mean is taken over every point, including zeros.
		 final double mean=sum/data1d.length;
		 
		 double temp;
		 for (int i=data1d.length-1; i>=0; i--){
			 temp=data1d[i]-mean;
			 data1d[i]=temp;
			 sumx=sumx+temp*temp;
		 }	 
		 // The deviation divides by length-1, giving the sample rather than the population value.
		 double meanx = (double)sumx/(data1d.length-1);
		 meanx = Math.sqrt(meanx);
		
		 
		 data.setDefinedMaxY(data.getMaxY()/meanx);
		 data.setDefinedMinY(data.getMinY()/meanx);
		 data.updateDefaults();
		 data.updateY();
		 data.resetMinMax();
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
	  return FilterType.SNV;
	  
	}
	
	public boolean isApplicable(SpectraData data){
		return true;
	}
	
	@Override
	public String getScriptingCommand() {
	    return getCommandName()+"(spectraData);\r\n";
	}
	
	public boolean satisfyPrerequisites(SpectraData data){
	  return true;
	}	
	
	
}
