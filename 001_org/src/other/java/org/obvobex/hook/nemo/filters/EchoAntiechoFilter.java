/*
 * Combines interleaved Echo and Antiecho sub-spectra point by point into sums and differences. It
 * runs only when the .ACQUISITION SCHEME parameter contains "Echo-Antiecho"; both isApplicable and
 * the static applyEchoAntiechoIfNeeded test that same parameter. The static helper also returns
 * early when an EchoAntiechoFilter is already in the applied-filter list, so the merge runs once.
 * apply appends an OK record to jsonResult when that list exists.
 */
package org.obvobex.hook.nemo.filters;

import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This filter merges Echo and Antiecho spectra
 * 
 */
public class EchoAntiechoFilter extends SpectraFilter {

	@Override
	public FilterType getFilterType() {
		return FilterType.ACQUISITION;
	}

	@Override
	public String getScriptingCommand() {
		String res = this.getCommandName() + "(spectraData);\r\n";
		return res;
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		// A missing parameter falls back to "undefined", which never contains the marker, so such
		// data is refused.
		String str = spectraData.getParamString(".ACQUISITION SCHEME",
				"undefined");

		if (str.contains("Echo-Antiecho")) {
			return true;
		}
		return false;
	}

	@Override
	public void apply(SpectraData spectraData) {
		int i, k;
		int nbPoints = spectraData.getNbPoints();
		int nbTrOri = spectraData.getNbSubSpectra();
		int nbTr = nbTrOri / 2;
		double[][] echo = new double[nbTr][];
		double[][] antiecho = new double[nbTr][];
		int ptr = 0;
		// Each step takes four sub-spectra: ptr and ptr+2 go to echo, ptr+1 and ptr+3 go to
		// antiecho. That is why i advances by 2 while ptr advances by 4; for example i=2 reads
		// sub-spectra 4 to 7.
		for (i = 0; i < nbTr; i = i + 2, ptr = ptr + 4) {
			echo[i] = spectraData.getSubSpectraDataY(ptr);
			echo[i + 1] = spectraData.getSubSpectraDataY(ptr + 2);
			antiecho[i] = spectraData.getSubSpectraDataY(ptr + 1);
			antiecho[i + 1] = spectraData.getSubSpectraDataY(ptr + 3);
		}

		// These temporaries make each pair's sum and difference both use the original values;
		// writing straight into echo[k] would spoil the difference computed next. For example a=3
		// and b=1 give 4 and 2.
		double[] echoTmp = new double[nbTr];
		double[] antiechoTmp = new double[nbTr];
		for (i = 0; i < nbPoints; i++) {
			// === process Echo-Antiecho experiments
			for (k = 0; k < nbTr; k = k + 2) {
				echoTmp[k] = echo[k][i] + echo[k + 1][i];
				echoTmp[k + 1] = echo[k][i] - echo[k + 1][i];
				antiechoTmp[k] = antiecho[k][i] + antiecho[k + 1][i];
				antiechoTmp[k + 1] = antiecho[k][i] - antiecho[k + 1][i];
			}
			for (k = 0; k < nbTr; k++) {
				echo[k][i] = echoTmp[k];
				antiecho[k][i] = antiechoTmp[k];
			}
		}
        if (jsonResult!=null) {
			JSONObject newResult = new JSONObject();
			try {
				newResult.put("filter", this.getScriptingCommand());
				newResult.put("status", "OK");
				newResult.put("value", 0);
				jsonResult.put(jsonResult.length(), newResult);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}

	public static boolean applyEchoAntiechoIfNeeded(SpectraData spectraData) {
		String str = spectraData.getParamString(".ACQUISITION SCHEME",
				"undefined");
		if (str.contains("Echo-Antiecho")) {
			boolean isApplied = false;
			// == check if EchoAntiecho is already applied...
			Vector<SpectraFilter> filters = spectraData.getAppliedFilters();
			for (int i = 0; i < filters.size(); i++) {
				if (filters.get(i) instanceof EchoAntiechoFilter) {
					isApplied = true;
					break;
				}
			}
			if (isApplied)
				return true;
			if (!spectraData.applyFilter(new EchoAntiechoFilter())) {
				return false;
			}
		}

		return true;

	}

}
