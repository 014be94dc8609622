/*
 * Slides a weight window over each sub-spectrum in place. Each position gets the sum of products
 * with the points from it onward, and the window wraps past the end onto the saved first points.
 * The output is then shifted right by half the window. Every spectrum needs at least as many
 * points as the window.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorrelationFilter extends AbstractSpectraFilter {
	
	private double[] filter;	
	public CorrelationFilter(final double[] filter) {
		super();
		this.filter=filter;
	}

	@Override
	public boolean satisfyPrerequisites(SpectraData sd) {
		return true;
	}

	@Override
	public void apply(SpectraData sd) {
		int nbSubSpectra=sd.getNbSubSpectra();
		int n=filter.length;
		double []temp=new double[n];
		double []temp2=new double[n/2];
		for (int s=0;s<nbSubSpectra;s++){
			double []spectra=sd.getSubSpectraDataY(s);
			
			// Saved because the forward pass overwrites these before the tail positions read them.
			for (int i=0;i<n;i++) {
				temp[i]=spectra[i];
			}			
			int l=spectra.length;
			// Working in place is valid because position i reads only indices i and above, none of
			// which has been overwritten yet.
			for (int i=0;i<l-n+1;i++) {
				double t=0;
				for (int j=0;j<n;j++) {
					t+=spectra[i+j]*filter[j];
				}
				spectra[i]=t;
			}
			// the end of the spectrum wraps around to the saved first points
			for (int i=l-n+1;i<l;i++) {
				double t=0;
				for (int j=0;j<n;j++) {
					if ((i+j)>=l) {
						t+=temp[i+j-l]*filter[j];
						
					} else {
						t+=spectra[i+j]*filter[j];
					}
				}
				spectra[i]=t;
			}	
			System.arraycopy(spectra, l-n/2, temp2, 0,n/2);
			// For n=5, results move right by 2 so each sits at its window's centre, and the first
			// 2 slots take the first result. For n=1 nothing moves.
			System.arraycopy(spectra, 0, spectra, n/2, l-n/2);
			for (int i=0;i<n/2;i++) spectra[i]=spectra[0];
		}		
		// Appends the scripting command with status OK and value 0 to jsonResult when one exists.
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
		JSONArray filterArray=null;
		try {
			// If conversion fails, the command text contains null in place of the weights.
			filterArray = new JSONArray(filter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return getCommandName()+"(spectraData,"+filterArray+");\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData sd) {
		return true;
	}

	public double[] getFilter() {
		return filter;
	}

	public void setFilter(double[] filter) {
		this.filter = filter;
	}
	

}
