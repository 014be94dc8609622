/*
 * Turns NMR FID data, stored as real/imaginary sub-spectrum pairs, into frequency-domain spectra.
 * Each pair is transformed along the direct dimension, its halves are swapped, and it gets a ppm
 * axis from $BF1, $SFO1 and $SW. When more than one pair exists, a second transform runs across
 * sub-spectra at every point, using either the States/Echo-Antiecho combination or a plain TPPI
 * rotation. The rows are then compacted and the indirect ppm range is stored as firstY and lastY.
 * satisfyPrerequisites applies the Echo-Antiecho merge and the Bruker step when they are needed.
 */
package org.obvobex.hook.nemo.filters;

import signal.transform.fourier.impl.FFT;
import org.obvobex.hook.math.SignalUtils;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class FourierTransformFilter extends SpectraFilter {

	@Override
	public void apply(SpectraData spectraData) {
		int i, p;
		int nbPoints = spectraData.getNbPoints();
		// Sub-spectra come in real/imaginary pairs, so 8 sub-spectra give 4 traces; more than one
		// trace marks the data as 2D (type 10).
		int nbTr = spectraData.getNbSubSpectra() / 2;
		double[] tmp;
		int jcampType = 1; // 1D
		if (nbTr > 1) {
			jcampType = 10; // 2D
		}
		// This object serves only as a carrier for the real and imag arrays handed to
		// fft.transform.
		SignalUtils fft2D = new SignalUtils();
		FFT fft = new FFT(nbPoints);

		// A missing $FCOR defaults to 0, which zeroes the first point of every trace before the
		// transform.
		double fcor = spectraData.getParamDouble("$FCOR", 0d);

		// apply FFT to each 1D time domain
		for (i = 0; i < nbTr; i++) {
			p = i * 2;
			fft2D.real = spectraData.getSubSpectraDataY(p);
			fft2D.imag = spectraData.getSubSpectraDataY(p + 1);
			fft2D.real[0] = fft2D.real[0] * fcor;
			fft2D.imag[0] = fft2D.imag[0] * fcor;
			fft.transform(fft2D);

			tmp = new double[nbPoints / 2];
			System.arraycopy(fft2D.real, 0, tmp, 0, nbPoints / 2);
			// Swapping the halves moves zero frequency to the middle; with 8 points, indices 4 to
			// 7 move to 0 to 3 and 0 to 3 move to 4 to 7.
			System.arraycopy(fft2D.real, nbPoints / 2, fft2D.real, 0,
					nbPoints / 2);
			System.arraycopy(tmp, 0, fft2D.real, nbPoints / 2, nbPoints / 2);
			System.arraycopy(fft2D.imag, 0, tmp, 0, nbPoints / 2);
			System.arraycopy(fft2D.imag, nbPoints / 2, fft2D.imag, 0,
					nbPoints / 2);
			System.arraycopy(tmp, 0, fft2D.imag, nbPoints / 2, nbPoints / 2);
			
			// axis parameters in ppm
			double bf1 = spectraData.getParamDouble("$BF1", Double.NaN);
			double sfo1 = spectraData.getParamDouble("$SFO1", Double.NaN);
			double sw = spectraData.getParamDouble("$SW", Double.NaN);
			// For example BF1=400, SFO1=400.002 and SW=20 give a center of 5 and a half-width of
			// 10.00005, so the axis runs from about 15.00005 down to -5.00005. Any missing
			// parameter makes both limits NaN.
			double center = (sfo1 - bf1) / bf1 * 1e6;
			double hWidth = 0.5 * sw * sfo1 / bf1;
			
			// modify spectraData as 1D spectra
			spectraData.setActiveElement(p); // real part
			spectraData.resetMinMax();
			spectraData.setDataType(jcampType);
			spectraData.setFirstX(center + hWidth);
			spectraData.setLastX(center - hWidth);
			spectraData.setXUnits("PPM");
			spectraData.setActiveElement(p + 1); // imag part
			spectraData.setDataType(jcampType);
			spectraData.setFirstX(center + hWidth);
			spectraData.setLastX(center - hWidth);
			spectraData.setXUnits("PPM");
		}

		// === apply FFT2D for pseudo-2D
		if (nbTr > 1) {
			String acqscheme = spectraData.getParamString(
					".ACQUISITION SCHEME", "undefined");
			if (acqscheme.compareTo("State-TPPI") == 0
					|| acqscheme.compareTo("State") == 0
					|| acqscheme.compareTo("Echo-Antiecho") == 0) {
				// === process states or echo-antiecho experiments
				double[][] echo = new double[nbTr][];
				double[][] antiecho = new double[nbTr][];
				int ptr = 0;
				// Each step takes four consecutive sub-spectra, two for echo and two for antiecho,
				// so i moves by 2 and ptr by 4.
				for (i = 0; i < nbTr; i += 2, ptr += 4) {
					echo[i] = spectraData.getSubSpectraDataY(ptr);
					echo[i + 1] = spectraData.getSubSpectraDataY(ptr + 1);
					antiecho[i] = spectraData.getSubSpectraDataY(ptr + 2);
					antiecho[i + 1] = spectraData.getSubSpectraDataY(ptr + 3);
				}

				double[] echoTmp = new double[nbTr];
				double[] antiechoTmp = new double[nbTr];
				int fftPoints = nbTr / 2;
				FFT fft1D = new FFT(fftPoints);
				for (i = 0; i < nbPoints; i++) {
					for (p = 0; p < nbTr; p++) {
						echoTmp[p] = echo[p][i];
						antiechoTmp[p] = antiecho[p][i];
					}
					fft1D.transform(echoTmp);
					fft1D.transform(antiechoTmp);

					// === combine both parts with alternating sign

					for (p = 0; p < nbTr; p++) {
						int sign = p % 2 == 0 ? 1 : -1;
						// The source index is p+nbTr/2 modulo nbTr, a rotation by half; with
						// nbTr=8, p=0 adds index 4 and p=1 subtracts index 5.
						echo[p][i] = echoTmp[(p + nbTr / 2) % nbTr] + sign
								* antiechoTmp[(p + nbTr / 2) % nbTr];
						antiecho[p][i] = 0;
					}

				} // end for i

			} else {
				// === process regular TPPI experiments
				double[][] tab = new double[nbTr << 1][];
				for (i = 0; i < nbTr << 1; i++) {
					tab[i] = spectraData.getSubSpectraDataY(i);
				}

				int fftPoints = nbTr << 1;
				double[] tptr = new double[fftPoints];
				fftPoints = nbTr;
				FFT fftptr = new FFT(fftPoints);
				// The output is rotated by half the buffer: with nbTr=4 the buffer holds 8 values
				// and output row 0 takes value 4.
				int shift = tptr.length >> 1;
				for (i = 0; i < nbPoints; i++) {
					// copy line to be transformed
					for (int trNb = 0; trNb < nbTr << 1; trNb++) {
						tptr[trNb] = tab[trNb][i];
					}
					// === transform and swap both halves
					fftptr.transform(tptr);
					for (int trNb = 0; trNb < nbTr << 1; trNb++) {
						tab[trNb][i] = tptr[(trNb + shift) % tptr.length];
					}
				}
			}
			// Packs each pair (p, p+1) into slot p/2, with the even row as Y and the odd row as X,
			// before the surplus rows are dropped.
			for (p = 0; p < nbTr << 1; p += 2) {
				int ptr2 = p >> 1;
				double[] tmp2 = spectraData.getSubSpectraDataY(p);
				spectraData.setSubSpectraDataX(ptr2,
						spectraData.getSubSpectraDataY(p + 1));
				spectraData.setSubSpectraDataY(ptr2, tmp2);
			}
			spectraData.removeSubSpectraDatas(nbTr);
			// Only an exact "TPPI" match gets this trimming, and that can happen only after the
			// else branch above.
			if (acqscheme.compareTo("TPPI") == 0) {
				// === process regular TPPI experiments : after the F1
				// === transform only the sub-spectra starting at N/2-1
				// === (where N is the number of sub-spectra) are kept
				int N = nbTr;
				int p2;
				for (p = 0; p < N / 2; p++) {
					p2 = p;
					tmp = spectraData.getSubSpectraDataY(p2 + N / 2 - 1);
					spectraData.setSubSpectraDataX(p,
							spectraData.getSubSpectraDataX(p2 + N / 2 - 1));
					spectraData.setSubSpectraDataY(p, tmp);
				}
				spectraData.removeSubSpectraDatas(N / 2);
			}
			updateYScale(spectraData);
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
	public FilterType getFilterType() {
		return FilterType.FFT;
	}

	@Override
	public String getScriptingCommand() {
		return this.getCommandName() + "(spectraData);\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData spectraData) {
		if (!spectraData.isNmrFid()) {
			return false;
		}
		return true;
	}

	@Override
	public boolean satisfyPrerequisites(SpectraData spectraData) {
		// The Echo-Antiecho merge runs before the Bruker step; the first one that fails returns
		// false and the rest is skipped.
		if (!EchoAntiechoFilter.applyEchoAntiechoIfNeeded(spectraData)) {
			return false;
		}

		if (!BrukerSpectraFilter.applyBrukerIfNeeded(spectraData)) {
			return false;
		}
		return true;
	}

	/**
	 * Update scaling along the vertical axis
	 * 
	 * @param spectraData
	 */
	public void updateYScale(SpectraData spectraData) {
		double bf2 = spectraData.getParamDouble("$BF2", Double.NaN);
		double sfo2 = spectraData.getParamDouble("$SFO2", Double.NaN);
		double sw = spectraData.getParamDouble("$SW", Double.NaN);
		// Uses the same ppm formula as the direct axis, but with $BF2 and $SFO2 and the same $SW
		// key.
		double center = (sfo2 - bf2) / bf2 * 1e6;
		double hWidth = 0.5 * sw * sfo2 / bf2;
		spectraData.setParamDouble("firstY", center + hWidth);
		spectraData.setParamDouble("lastY", center - hWidth);
	}

}
