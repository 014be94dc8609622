/*
 * Weights every point of a processed 2D spectrum by exp(-2·(E-Emin)/(Emax-Emin)), where E is the
 * squared signal summed over all sub-spectra at that point, so high-energy columns are damped. The
 * weights are multiplied into the arrays returned by getSubSpectraDataY, followed by updateY and
 * resetMinMax for each sub-spectrum. For HSQC and HMBC the first and last few sub-spectra are then
 * tapered.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.math.SignalUtils;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Weights every sub-spectrum point by point with an exponential of the energy
 * summed over all sub-spectra. For HSQC and HMBC pulse sequences the outer
 * sub-spectra are additionally scaled down progressively.
 * 
 */
public class EnergyNormalizationFilter extends SpectraFilter {

	public EnergyNormalizationFilter() {
	}

	public EnergyNormalizationFilter(JSONArray filterDatas) {
	}

	@Override
	public void apply(SpectraData spectraData) {
		int i, p;
		int nbPoints = spectraData.getNbPoints();
		int nbTr = spectraData.getNbSubSpectra();
		double[] y = new double[nbPoints]; // summed energy per point
		double[] tmp;
		for (i = nbPoints - 1; i >= 0; i--) {
			y[i] = 0;
		}
		for (i = 0; i < nbTr; i++) {
			spectraData.setActiveElement(i);
			tmp = spectraData.getSubSpectraDataY(i);
			for (p = nbPoints - 1; p >= 0; p--) {
				y[p] += tmp[p] * tmp[p];
			}
		}

		double[] minMax = SignalUtils.minMax(y);
		// Negating the scale maps energies to weights from 1 at the minimum to exp(-2)≈0.135 at
		// the maximum; for example Emin=0 and Emax=10 give E=5 a weight of exp(-1)≈0.368.
		double factor = 2 / Math.abs(minMax[1] - minMax[0]);
		factor = -factor;
		for (i = nbPoints - 1; i >= 0; i--) {
			y[i] = Math.exp(factor * (y[i] - minMax[0]));
		}
		SignalUtils.minMax(y);
		for (i = 0; i < nbTr; i++) {
			spectraData.setActiveElement(i);
			tmp = spectraData.getSubSpectraDataY(i);
			for (p = nbPoints - 1; p >= 0; p--) {
				tmp[p] *= y[p];
			}
			spectraData.updateY();
			spectraData.resetMinMax();
		}
		String pulseSequence = spectraData.getParamString(".PULSE SEQUENCE",
				"undef");
		if (pulseSequence.matches("^hsqc.*")
				|| pulseSequence.matches("^hmbc.*")) {
			// The taper width is 5% of the rows, truncated: 256 rows give 12 from each end, and
			// fewer than 20 rows give none.
			int nbTrPerBlock = (int) (nbTr * 0.05);
			// Row 0 and the last row are scaled by 0.0001, and with 12 rows the next pair by
			// 0.0001+1/12; the factor rises towards 1 at the inner edge of the block.
			double scale = 0.0001;
			for (i = 0; i < nbTrPerBlock; i++) {
				double[] yy = spectraData.getSubSpectraDataY(i);
				spectraData.setActiveElement(nbTr - i - 1);
				double[] xx = spectraData.getSubSpectraDataY(nbTr - i - 1);
				for (p = nbPoints - 1; p >= 0; p--) {
					yy[p] *= scale;
					xx[p] *= scale;
				}
				scale = scale + 1.0 / (nbTrPerBlock);
				spectraData.setActiveElement(i);
				spectraData.updateY();
				spectraData.resetMinMax();
				spectraData.setActiveElement(nbTr - i - 1);
				spectraData.updateY();
				spectraData.resetMinMax();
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

	@Override
	public String getScriptingCommand() {
		String res = this.getCommandName() + "(spectraData);\r\n";
		return res;
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.ENHANCE2D;
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		// Only frequency-domain 2D data qualifies; a FID is refused.
		if (!spectraData.is2D() || spectraData.isNmrFid()) {
			return false;
		}
		return true;
	}

}
