/*
 * Recombines echo and antiecho acquisitions. For each point, each pair of echo sub-spectra and
 * each pair of antiecho sub-spectra is replaced by their sum and difference, written into the
 * arrays obtained from the data. isApplicable and applyEchoAntiechoIfNeeded both require
 * ".ACQUISITION SCHEME" to contain "Echo-Antiecho". The static helper also skips data that already
 * lists this filter.
 */
package org.obvobex.hook.nemo.filters;

import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class EchoAntiechoFilter extends AbstractSpectraFilter {


	@Override
	public FilterType getFilterType() {
		return FilterType.ACQUISITION;
	}

	@Override
	public String getScriptingCommand() {		
		return getCommandName()+"(spectraData);\r\n";	
	}

	@Override
	public boolean isApplicable(SpectraData sd) {		
		String schema=sd.getParamString(".ACQUISITION SCHEME", "undefined");		
		if (schema.contains("Echo-Antiecho")) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void apply(SpectraData sd) {				
		int nbPoints=sd.getNbPoints();
		int nbSubSpectra=sd.getNbSubSpectra();
		int nS=nbSubSpectra/2;

		double [][] echo = new double[nS][];
		double [][] antiEcho = new double[nS][];
		
		// the sub spectra are grouped by four: echo, antiecho, echo, antiecho
		int i=0;
		// With 8 sub-spectra nS is 4, so echo gets 0, 2, 4 and 6 and antiEcho gets 1, 3, 5 and 7.
		// The count should be a multiple of four so that k+1 stays below nS.
		for (int k=0;k<nS;k+=2){
			echo[k]=sd.getSubSpectraDataY(i);
			echo[k+1]=sd.getSubSpectraDataY(i+2);
			antiEcho[k]=sd.getSubSpectraDataY(i+1);
			antiEcho[k+1]=sd.getSubSpectraDataY(i+3);
			i+=4;
		}
		double []echoTemp = new double[nS];
		double []antiEchoTemp = new double[nS];
			
		for (int p=0;p<nbPoints;p+=1) {
			for (int q=0;q<nS;q+=2) {
				// No scaling is applied: a pair holding 3 and 1 becomes 4 and 2.
				echoTemp[q]=echo[q][p]+echo[q+1][p];					
				echoTemp[q+1]=echo[q][p]-echo[q+1][p];
				antiEchoTemp[q]=antiEcho[q][p]+antiEcho[q+1][p];					
				antiEchoTemp[q+1]=antiEcho[q][p]-antiEcho[q+1][p];
			}
			for (int q=0;q<nS;q+=1) {
				// Results are staged in the temp arrays because both outputs of a pair read the
				// original values.
				echo[q][p]=echoTemp[q];
				antiEcho[q][p]=antiEchoTemp[q];
			}
		}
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
	
	public static boolean applyEchoAntiechoIfNeeded(final SpectraData data) {
		String schema=data.getParamString(".ACQUISITION SCHEME", "undefined");		
		if (schema.contains("Echo-Antiecho")) {
			// check if Echo-AntiEcho has already been applied
			Vector filters=data.getAppliedFilters();
			for (int j=0;j<filters.size();j++) {
				// Returns true without reapplying when the filter is already listed.
				if (filters.get(j) instanceof EchoAntiechoFilter) return true;
			}
			return data.applyFilter(new EchoAntiechoFilter());
		} else return true;

	}

}
