/*
 * Replaces sub-spectrum 0 with the given x and y arrays, creating a sub-spectrum first when none
 * exists. It marks the data as class 1, with the point count taken from the x array. The string
 * constructor decodes with Coupling.decodeValues and getScriptingCommand encodes with
 * Coupling.encodeValues, so the command can rebuild the filter.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.Coupling;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class DefineSpectraDataFilter extends AbstractSpectraFilter {

	private double xData[];
	private double yData[];
	
	public DefineSpectraDataFilter(double []xData,double yData[]) {
		super();
		System.out.println("FROM DOUBLE");
		this.xData=xData;
		this.yData=yData;
	}
	
	public DefineSpectraDataFilter(String xData,String yData) {
		super();
		System.out.println("FROM STRING");
		this.xData=Coupling.decodeValues(xData);
		this.yData=Coupling.decodeValues(yData);
	}

	@Override
	public void apply(SpectraData sd) {

		if (sd.getNbSubSpectra()==0) sd.createNewSubSpectraData();
		
		sd.setSubSpectraDataX(0, xData);
		sd.setSubSpectraDataY(0, yData);
		sd.setDataClass(1);
		// The count comes from xData only, so yData is expected to have the same length.
		sd.setNbPoints(xData.length);
		sd.resetMinMax();
		sd.resetFirstLast();
		
		if (jsonResult!=null) {
			JSONObject res=new JSONObject();
			try {
				res.put("filter", getScriptingCommand());
				res.put("status","OK");
				res.put("value", 0);
				jsonResult.put(jsonResult.length(),res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.UNKNOWN;
	}

	@Override
	public String getScriptingCommand() {
		return getCommandName()+"(spectraData,'"+Coupling.encodeValues(xData)+"','"+Coupling.encodeValues(yData)+"');\r\n";
	}
	

	@Override
	public boolean isApplicable(SpectraData sd) {
		return true;
	}

	

}
