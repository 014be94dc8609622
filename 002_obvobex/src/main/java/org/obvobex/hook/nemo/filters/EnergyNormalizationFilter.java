/*
 * Damps each point index of 2D data by the energy that index carries across all sub-spectra. The
 * squared Y values are summed per index and mapped through exp(-2·(E−min)/(max−min)). Every
 * sub-spectrum is then multiplied by that weight, so the lowest-energy index keeps weight 1 and
 * the highest gets e^-2. When the pulse sequence starts with "hsqc" or "hmbc", the first and last
 * 5% of sub-spectra are also scaled down by a ramp.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.math.util.MathUtils;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnergyNormalizationFilter extends SpectraFilter {

	public EnergyNormalizationFilter() {
	}

	public EnergyNormalizationFilter(JSONArray description) {
	}

	@Override
	public void apply(SpectraData spectraData) {
		int nbPoints = spectraData.getNbPoints();
		int nbSubSpectra = spectraData.getNbSubSpectra();
		double energies[] = new double[nbPoints];

		for (int i = nbPoints - 1; i >= 0; i--) {
			energies[i] = 0;
		}

		double currentX[];

		for (int spectra = 0; spectra < nbSubSpectra; spectra++) {
			spectraData.setActiveElement(spectra);
			currentX = spectraData.getSubSpectraDataY(spectra);

			for (int i = nbPoints - 1; i >= 0; i--) {
				energies[i] += currentX[i] * currentX[i];
			}
		}

		double minmax[] = MathUtils.getMinMax(energies);
		// For example, energies 2, 4 and 6 give p = -0.5 and weights 1, e^-1 and e^-2.
		double p = -2 / Math.abs(minmax[1] - minmax[0]);
		for (int i = nbPoints - 1; i >= 0; i--) {
			energies[i] = Math.exp(p * (energies[i] - minmax[0]));
		}

		MathUtils.getMinMax(energies);

		for (int spectra = 0; spectra < nbSubSpectra; spectra++) {
			spectraData.setActiveElement(spectra);
			currentX = spectraData.getSubSpectraDataY(spectra);
			for (int i = nbPoints - 1; i >= 0; i--) {
				currentX[i] *= energies[i];
			}

			spectraData.updateY();
			spectraData.resetMinMax();
		}

		String pulseSequence = spectraData.getParamString(".PULSE SEQUENCE",
				"undef");

		if (pulseSequence.matches("^hsqc.*")
				|| pulseSequence.matches("^hmbc.*")) {
			// regionSize is truncated: 100 sub-spectra give 5, and fewer than 20 give 0, which
			// skips the ramp. Row i and its mirror, nbSubSpectra-1-i, get the same factor, 0.0001
			// + i/regionSize. With 5 rows the factors are 0.0001, 0.2001, 0.4001, 0.6001 and
			// 0.8001.
			int regionSize = (int) (nbSubSpectra * .05);
			double cst = 0.0001;
			double value1[], value2[];

			for (int i = 0; i < regionSize; i++) {
				value1 = spectraData.getSubSpectraDataY(i);

				spectraData.setActiveElement(nbSubSpectra - i - 1);
				value2 = spectraData.getSubSpectraDataY(nbSubSpectra - i - 1);

				for (int j = nbPoints - 1; j >= 0; j--) {
					value1[j] *= cst;
					value2[j] *= cst;
				}

				cst += (double) 1 / regionSize;

				// updateY and resetMinMax are called once with each edited row active.
				spectraData.setActiveElement(i);
				spectraData.updateY();
				spectraData.resetMinMax();

				spectraData.setActiveElement(nbSubSpectra - i - 1);
				spectraData.updateY();
				spectraData.resetMinMax();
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

	@Override
	public String getScriptingCommand() {
		return getCommandName() + "(spectraData);\r\n";
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.ENHANCE2D;
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		// Applies only to 2D data for which isNmrFid is false.
		if (spectraData.is2D() && !spectraData.isNmrFid()) {
			return true;
		}

		return false;
	}
}
