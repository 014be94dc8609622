/*
 * Applies a linear phase ramp to each real/imaginary sub-spectrum pair. The ramp size ph1corr
 * comes from the constructor or setter. When it is zero, it is taken from the vendor-specific
 * filter already applied to the data, cast to BrukerSpectraFilter. The phase starts at zero on
 * point 0 and changes by -2π·ph1corr/nbPoints per point.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFourierTransformFilter extends SpectraFilter {

	/**
	 * Measured in full turns, since apply multiplies it by 2π.
	 */
	double ph1corr;
	private static final boolean DEBUG = false;

	public PostFourierTransformFilter() {
		this.ph1corr = 0;
	}

	public PostFourierTransformFilter(double ph1corr) {
		this.ph1corr = ph1corr;
	}

	public void apply(SpectraData spectraData) {

		double theta;
		int nbPoints = spectraData.getNbPoints();
		double[] real, imag;
		int nbSubSpectra = spectraData.getNbSubSpectra();

		// Zero counts as unset. The vendor value is stored in the field, so later calls and the
		// scripting command reuse it.
		if (ph1corr == 0
				&& (BrukerSpectraFilter) spectraData
						.getAppliedFilterByFilterType(FilterType.VENDOR_SPECIFIC) != null)
			ph1corr = ((BrukerSpectraFilter) spectraData
					.getAppliedFilterByFilterType(FilterType.VENDOR_SPECIFIC))
					.getPh1corr();
		// For example, ph1corr 0.25 gives -π/2 in total, a step of -π/(2·nbPoints).
		double totalPhase = -ph1corr * Math.PI * 2;

		theta = totalPhase / nbPoints;
		double omega = 2 * Math.pow(Math.sin(theta / 2), 2);
		double tau = Math.sin(theta);
		// The phasor starts at angle 0 and is set once, outside the pair loop; isApplicable admits
		// only two sub-spectra, which makes a single pair.
		double c = Math.cos(0);
		double s1 = Math.sin(0);
		double ptr, pti;

		for (int i = 0; i < nbSubSpectra; i += 2) {

			real = spectraData.getSubSpectraDataY(i);
			imag = spectraData.getSubSpectraDataY(i + 1);

			for (int j = 0; j < nbPoints; j++) {

				ptr = c * real[j] - s1 * imag[j];
				pti = s1 * real[j] + c * imag[j];
				
				real[j] = ptr;
				imag[j] = pti;
				ptr = c - (omega * c + tau * s1);
				pti = s1 - (omega * s1 - tau * c);
				c = ptr;
				s1 = pti;
			}
		}

		if (jsonResult != null) {
			JSONObject tmp = new JSONObject();
			try {
				tmp.put("filter", getScriptingCommand());
				tmp.put("status", "OK");
				tmp.put("value", 0);
				jsonResult.put(jsonResult.length(), tmp);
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

	public double getPh1corr() {
		return ph1corr;
	}

	public void setPh1corr(double ph1corr) {
		this.ph1corr = ph1corr;
	}

	@Override
	public String getScriptingCommand() {
		return getCommandName() + "(spectraData," + ph1corr + ");\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		if (spectraData.getDataType() == 1
				&& spectraData.getNbSubSpectra() == 2
				&& spectraData.getAppliedFilterByFilterType(FilterType.BASELINE) == null)
			return true;
		else
			return false;
	}

	@Override
	public boolean satisfyPrerequisites(SpectraData spectraData) {
		return true;
	}

}
