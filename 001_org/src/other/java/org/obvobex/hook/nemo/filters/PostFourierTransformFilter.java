/*
 * Applies a linear phase ramp starting at angle zero to every real/imaginary pair of sub-spectra.
 * The total turn comes from ph1corr, which is set by the constructor or setter. When it is zero,
 * it is read from the applied vendor-specific filter, cast to BrukerSpectraFilter. apply rotates
 * each pair in place and appends an OK record to jsonResult when that list is set.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFourierTransformFilter extends SpectraFilter {

	private double ph1corr;

	public PostFourierTransformFilter() {
		ph1corr = 0;
	}

	public PostFourierTransformFilter(double iPh1) {
		ph1corr = iPh1;
	}

	@Override
	public void apply(SpectraData spectraData) {
		int nbPoints = spectraData.getNbPoints();
		int nbSubSpectra = spectraData.getNbSubSpectra();
		double sq, x, y;

		// A value found here is stored, so later applies reuse it; with no vendor filter it stays
		// zero, and then step and sq are zero and the data is unchanged.
		if (ph1corr == 0) {
			BrukerSpectraFilter bf = (BrukerSpectraFilter) spectraData
					.getAppliedFilterByFilterType(FilterType.VENDOR_SPECIFIC);
			// if ph1corr is not given, read it from appliedfilterslist
			if (bf != null) {
				ph1corr = bf.getPh1corr();
			}
		}
		// ph1corr counts full turns: 0.25 gives x = -pi/2, so point i is rotated by
		// -i*pi/(2*nbPoints) and the last point by almost -pi/2.
		x = -(ph1corr * 2 * Math.PI);

		// STEP = PHC/N
		y = x / (double) nbPoints;
		// SQ = 2*((SIN(STEP/2))²)
		sq = 2.0 * Math.pow(Math.sin(y / 2.0), 2.0);
		// CS = SIN(STEP)
		y = Math.sin(y);

		// The phasor starts at angle 0 and is not reset between pairs, so each later pair
		// continues from the angle where the previous pair ended.
		double xre = Math.cos(0);
		double xim = Math.sin(0);
		double re, im;

		double[] sp, sp2;
		for (int j = 0; j < nbSubSpectra; j += 2) {
			sp = spectraData.getSubSpectraDataY(j);
			sp2 = spectraData.getSubSpectraDataY(j + 1);
			for (int i = 0; i < nbPoints; i++) {
				re = sp[i] * xre - sp2[i] * xim;
				im = sp[i] * xim + sp2[i] * xre;
				sp[i] = re;
				sp2[i] = im;
				// SeperatePhasor : PHASE = PHASOR * CMPLX(1.0-SQ, -CS)

				re = xre - (sq * xre + y * xim);
				im = xim - (sq * xim - y * xre);
				xre = re;
				xim = im;
			}
		}

		if (jsonResult != null) {
			JSONObject filterResult = new JSONObject();
			try {
				filterResult.put("filter", getScriptingCommand());
				filterResult.put("status", "OK");
				filterResult.put("value", 0);
				jsonResult.put(jsonResult.length(), filterResult);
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
	public SpecificFilterType getSpecificFilterType() {
		return SpecificFilterType.UNDEF;
	}

	// *********************
	// GETTERS AND SETTERS
	// *********************

	public double getPh1corr() {
		return ph1corr;
	}

	public void setPh1corr(double ph1corr) {
		this.ph1corr = ph1corr;
	}

	@Override
	public String getScriptingCommand() {
		return getCommandName() + "(spectraData,"
				+ ph1corr + ");\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		if (spectraData.getDataType() == 1
				&& spectraData.getNbSubSpectra() == 2
				&& spectraData
						.getAppliedFilterByFilterType(FilterType.BASELINE) == null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean satisfyPrerequisites(SpectraData spectraData) {
		return true;
	}
}
