/*
 * Recombines echo and antiecho pairs for spectra whose ".ACQUISITION SCHEME" parameter contains
 * "Echo-Antiecho". apply takes sub-spectra in blocks of four: positions 0 and 2 form the real
 * pair, and 1 and 3 the imaginary pair. Point by point, each pair is replaced by its sum and its
 * difference. applyEchoAntiechoIfNeeded runs the filter only when no EchoAntiechoFilter is already
 * in the applied list.
 */
package org.obvobex.hook.nemo.filters;

import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class EchoAntiechoFilter extends SpectraFilter {

	public EchoAntiechoFilter() {
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.ACQUISITION;
	}

	@Override
	public String getScriptingCommand() {
		return getCommandName() + "(spectraData);\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		String acquisitionScheme = spectraData.getParamString(
				".ACQUISITION SCHEME", "undefined");

		if (acquisitionScheme.contains("Echo-Antiecho")) {
			return true;
		}

		return false;
	}

	@Override
	public void apply(SpectraData spectraData) {
		int nbPoints = spectraData.getNbPoints();
		// length2 is half the number of sub-spectra. With 8 sub-spectra it is 4, so the loop below
		// fills real slots from sub-spectra 0, 2, 4, 6 and imaginary slots from 1, 3, 5, 7. The
		// count must be a multiple of four for the slots to line up.
		int length2 = spectraData.getNbSubSpectra() / 2;
		double[][] r1Array = new double[length2][];
		double[][] i1Array = new double[length2][];

		int pos = 0;
		for (int i = 0; i < length2; i += 2) {
			r1Array[i] = spectraData.getSubSpectraDataY(pos);
			r1Array[i + 1] = spectraData.getSubSpectraDataY(pos + 2);

			i1Array[i] = spectraData.getSubSpectraDataY(pos + 1);
			i1Array[i + 1] = spectraData.getSubSpectraDataY(pos + 3);

			pos += 4;
		}

		double r1tmp[] = new double[length2];
		double i1tmp[] = new double[length2];

		// Each sum and difference goes to a temporary array first, because both need the original
		// pair. Writing the sum back at once would spoil the difference. For example, 5 and 3
		// become 8 and 2.
		for (int i = 0; i < nbPoints; i++) {
			// sum and difference of each echo / antiecho pair
			for (int k = 0; k < length2; k += 2) {
				r1tmp[k] = r1Array[k][i] + r1Array[k + 1][i];
				r1tmp[k + 1] = r1Array[k][i] - r1Array[k + 1][i];

				i1tmp[k] = i1Array[k][i] + i1Array[k + 1][i];
				i1tmp[k + 1] = i1Array[k][i] - i1Array[k + 1][i];
			}

			for (int k = 0; k < length2; k++) {
				// Results are written into the arrays obtained from getSubSpectraDataY; no setter
				// is called.
				r1Array[k][i] = r1tmp[k];
				i1Array[k][i] = i1tmp[k];
			}
		}

		if (jsonResult != null) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("filter", getScriptingCommand());
				jsonObj.put("status", "OK");
				jsonObj.put("value", 0);
				jsonResult.put(jsonResult.length(), jsonObj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean applyEchoAntiechoIfNeeded(SpectraData spectraData) {
		String acquisitionScheme = spectraData.getParamString(
				".ACQUISITION SCHEME", "undefined");

		if (acquisitionScheme.contains("Echo-Antiecho")) {
			Vector appliedFilters = spectraData
					.getAppliedFilters();
			// The applied list is checked by type so that the recombination is not repeated. It
			// returns true when the filter is already present. Spectra without the scheme also
			// return true.
			for (int i = 0; i < appliedFilters.size(); i++) {
				if (appliedFilters.get(i) instanceof EchoAntiechoFilter) {
					return true;
				}
			}

			return spectraData.applyFilter(new EchoAntiechoFilter());
		}

		return true;
	}
}
