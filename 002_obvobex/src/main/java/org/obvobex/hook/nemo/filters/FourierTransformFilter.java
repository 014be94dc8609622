/*
 * Fourier-transforms NMR FID data stored as sub-spectrum pairs, with the real part at even indices
 * and the imaginary part at odd ones. Each pair is transformed and its halves are swapped. Both
 * elements then get the same ppm axis from $BF1, $SFO1 and $SW. With more than one pair, every
 * column is also transformed across rows and combined according to the acquisition scheme. The
 * rows are then packed with the real part in Y and the imaginary part in X, and a ppm Y range is
 * set. satisfyPrerequisites must pass first.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.ComplexSpectrumBuffer;
import org.obvobex.hook.FourierTransform;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class FourierTransformFilter extends SpectraFilter {
	private final static boolean DEBUG = false;
	@Override
	public void apply(SpectraData spectraData) {
		int size = spectraData.getNbPoints();
		// Counts real/imaginary pairs: 512 sub-spectra give 256 rows and data type 10, while two
		// give one row and type 1.
		int arrayPoint = spectraData.getNbSubSpectra() / 2;
		// 1D or 2D data type
		int dataType = 1;
		if (arrayPoint > 1)
			dataType = 10;

		ComplexSpectrumBuffer data = new ComplexSpectrumBuffer();
		double[] tmp;
		String scheme;
		FourierTransform fft = new FourierTransform(size);
		// Scales the first point of each row. An absent $FCOR defaults to 0.0, which zeroes that
		// point.
		double FCOR = spectraData.getParamDouble("$FCOR", 0.0);
		tmp = new double[size / 2];
		for (int iRow = 0; iRow < arrayPoint; iRow++) {
			// No setter follows, so the transform and the swap act on the arrays that
			// getSubSpectraDataY returns.
			data.real = spectraData.getSubSpectraDataY(2 * iRow);
			data.imag = spectraData.getSubSpectraDataY(2 * iRow + 1);
			data.real[0] *= FCOR;
			data.imag[0] *= FCOR;
			fft.transform(data);
			// swap the two halves of the spectrum
			System.arraycopy(data.real, 0, tmp, 0, size / 2);
			// The swap needs an even size: with 8 points, indices 4..7 move to 0..3 and 0..3 move
			// to 4..7.
			System.arraycopy(data.real, size / 2, data.real, 0, size / 2);
			System.arraycopy(tmp, 0, data.real, size / 2, size / 2);
			System.arraycopy(data.imag, 0, tmp, 0, size / 2);
			System.arraycopy(data.imag, size / 2, data.imag, 0, size / 2);
			System.arraycopy(tmp, 0, data.imag, size / 2, size / 2);
			// set up the scale, overwriting the previous time scales
			double BF1 = spectraData.getParamDouble("$BF1", Double.NaN);
			double SFO1 = spectraData.getParamDouble("$SFO1", Double.NaN);
			double SW = spectraData.getParamDouble("$SW", Double.NaN);

			// convert to PPM
			double Old = (SFO1 - BF1) / BF1 * 1E6;
			// With BF1 400, SFO1 400.002 and SW 20, Old is 5 ppm and Shift is about 10.00005, so
			// the axis runs from about 15.00005 down to -5.00005. A missing parameter makes the
			// axis NaN.
			double Shift = 0.5 * SW * SFO1 / BF1;
			spectraData.setActiveElement(2 * iRow);
			// reset scales and region values
			spectraData.resetMinMax();
			spectraData.setDataType(dataType);
			spectraData.setFirstX(Old + Shift);
			spectraData.setLastX(Old - Shift);
			spectraData.setXUnits("PPM");

			spectraData.setActiveElement(2 * iRow + 1);
			spectraData.setDataType(dataType);
			spectraData.setFirstX(Old + Shift);
			spectraData.setLastX(Old - Shift);
			spectraData.setXUnits("PPM");
			
		}
		if (arrayPoint > 1) {
			scheme = spectraData.getParamString(".ACQUISITION SCHEME", "undefined");
			if (scheme.compareTo("State-TPPI") == 0 || scheme.compareTo("State") == 0 || scheme.compareTo("Echo-Antiecho") == 0) {
				// Sub-spectra are taken in groups of four: 0 and 1 become re rows, 2 and 3 become
				// im rows, then 4 and 5 go to re and 6 and 7 to im.
				int rows = (int) arrayPoint;
				double[][] re = new double[rows][];
				double[][] im = new double[rows][];
				int i = 0;
				for (int iRow = 0; iRow < rows; iRow += 2) {
					re[iRow] = spectraData.getSubSpectraDataY(i);
					re[iRow + 1] = spectraData.getSubSpectraDataY(i + 1);
					im[iRow] = spectraData.getSubSpectraDataY(i + 2);
					im[iRow + 1] = spectraData.getSubSpectraDataY(i + 3);
					i += 4;
				}

				double[] tmpRe = new double[rows];
				double[] tmpIm = new double[rows];
				FourierTransform fft2a = new FourierTransform(rows / 2);

				for (int iCol = 0; iCol < size; iCol++) {
					for (int iRow = 0; iRow < rows; iRow++) {
						tmpRe[iRow] = re[iRow][iCol];
						tmpIm[iRow] = im[iRow][iCol];
					}
					fft2a.transform(tmpRe);
					fft2a.transform(tmpIm);
					for (int iRow = 0; iRow < rows; iRow++) {
						int sign = (iRow % 2 == 0) ? 1 : -1;
						// Each output row reads from half the row count away, so with 4 rows, rows
						// 0..3 take entries 2, 3, 0 and 1. Even rows add the imaginary transform,
						// and odd rows subtract it.
						re[iRow][iCol] = tmpRe[(iRow + rows / 2) % rows] + sign * tmpIm[(iRow + rows / 2) % rows];
						im[iRow][iCol] = 0.0;
					}
				}
			} // end of states TPPI/Echo
			else {
				// Every sub-spectrum, real and imaginary alike, becomes one row of a single column
				// transform.
				double[][] re = new double[(int) arrayPoint << 1][];
				int rows = arrayPoint << 1;
				for (int iRow = 0; iRow < rows; iRow++) {

					re[iRow] = spectraData.getSubSpectraDataY(iRow);
				}

				double[] tmpRe = new double[rows];

				FourierTransform fft2a = new FourierTransform(rows / 2);
				for (int iCol = 0; iCol < size; iCol++) {
					for (int iRow = 0; iRow < rows; iRow++) {
						tmpRe[iRow] = re[iRow][iCol];
					}

					fft2a.transform(tmpRe);
					for (int iRow = 0; iRow < rows; iRow++) {
						re[iRow][iCol] = tmpRe[(iRow + rows / 2) % rows];
					}
				}

			} // end of pure magnitude

			for (int iRow = 0; iRow < arrayPoint; iRow++) {
				int iEl = iRow << 1;
				double tmpX[] = spectraData.getSubSpectraDataY(iEl);
				// Writing to row iRow loses nothing still needed, because iEl >= iRow. Index iRow
				// was read in an earlier pass or, at row 0, was saved into tmpX first.
				spectraData.setSubSpectraDataX(iRow, spectraData.getSubSpectraDataY(iEl + 1));
				spectraData.setSubSpectraDataY(iRow, tmpX);
			}
			spectraData.removeSubSpectraDatas(arrayPoint);

			if (scheme.compareTo("TPPI") == 0) {
				// fuse the real and imaginary parts together
				for (int iRow = 0; iRow < arrayPoint / 2; iRow++) {
					// TPPI keeps the second half of the rows: with arrayPoint 256, row 128 + k
					// moves to row k.
					tmp = spectraData.getSubSpectraDataY(arrayPoint / 2 + iRow);
					spectraData.setSubSpectraDataX(iRow, spectraData.getSubSpectraDataX(arrayPoint / 2 + iRow));
					spectraData.setSubSpectraDataY(iRow, tmp);
				}
				spectraData.removeSubSpectraDatas(arrayPoint / 2);
			}

			//calculate real PPM
			updateYScale(spectraData);
		}

		if (this.jsonResult != null) {
			JSONObject jo = new JSONObject();
			try {

				jo.put("filter", this.getScriptingCommand());
				jo.put("status", "OK");
				jo.put("value", 0);

				this.jsonResult.put(this.jsonResult.length(), jo);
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

		return this.getCommandName() + "(" + "spectraData);\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData sdata) {
		if (sdata.isNmrFid()) {
			// It is FID so the filter is applicable
			return true;
		}

		// Ok for now it is not applicable
		return false;
	}

	@Override
	public boolean satisfyPrerequisites(SpectraData sdata) {
	
		// Echo-antiecho handling runs before the Bruker step, and a false from either one stops
		// the transform.
		if(!EchoAntiechoFilter.applyEchoAntiechoIfNeeded(sdata)){
			return false;
		}
		if (!BrukerSpectraFilter.applyBrukerIfNeeded(sdata)) {
			return false;
		}
		return true;
	}

	public void updateYScale(SpectraData spectraData) {
		double BF2 = spectraData.getParamDouble("$BF2", Double.NaN);
		double SFO2 = spectraData.getParamDouble("$SFO2", Double.NaN);
		double SW = spectraData.getParamDouble("$SW", Double.NaN);
		// calculate range centering SW
		double Old = (SFO2 - BF2) / BF2 * 1E6;
		// Uses the same formula as the direct axis, but with $BF2 and $SFO2 and the same $SW. The
		// range is stored as the firstY and lastY parameters.
		double Shift = 0.5 * SW * SFO2 / BF2;
		double Last = Old - Shift;
		double First = Old + Shift;

		spectraData.setParamDouble("firstY",First);
		spectraData.setParamDouble("lastY",Last);
	}
}
