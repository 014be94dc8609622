package org.obvobex.hook.nemo.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.obvobex.hook.nemo.SpectraData;

public class FourierTransformFilterTest {

	static final double SFO1 = 400, SW = 10; // MHz, ppm: 4000 Hz wide

	/**
	 * An FID (data type 2, real and imaginary sub-spectra) of n points holding decaying complex
	 * lines at the given offsets in Hz.
	 */
	public static SpectraData fid(int n, double... hz) {
		double[] re = new double[n], im = new double[n];
		for (int j = 0; j < n; j++)
			for (double f : hz) {
				double a = Math.exp(-j / 300.0);
				re[j] += a * Math.cos(2 * Math.PI * f * j / (SW * SFO1));
				im[j] += a * Math.sin(2 * Math.PI * f * j / (SW * SFO1));
			}
		SpectraData sd = new SpectraData();
		for (double[] y : new double[][] { re, im }) {
			sd.createNewSubSpectraData();
			sd.setDataType(SpectraData.TYPE_NMR_FID);
			sd.setDataClass(SpectraData.DATACLASS_XY);
			sd.setNbPoints(n);
			sd.setFirstX(0);
			sd.setLastX(n - 1);
			sd.setSubSpectraDataY(sd.getNbSubSpectra() - 1, y);
		}
		sd.setActiveElement(0);
		sd.putParam("$BF1", SFO1);
		sd.putParam("$SFO1", SFO1);
		sd.putParam("$SW", SW);
		sd.putParam("$FCOR", 0.5);
		return sd;
	}

	static int argmax(double[] re, double[] im, int from, int to) {
		int best = from;
		for (int i = from; i < to; i++)
			if (Math.hypot(re[i], im[i]) > Math.hypot(re[best], im[best]))
				best = i;
		return best;
	}

	/**
	 * Apodization, zero filling to the next power of two and the FFT give a 1D spectrum in ppm
	 * with a line at each frequency: +800 Hz at 2 ppm (left half, high ppm first), -1200 Hz at -3
	 * ppm.
	 */
	@Test
	public void fidBecomesASpectrumWithTheLinesAtTheirShifts() {
		SpectraData sd = fid(1000, 800, -1200);
		sd.applyFilter(new ApodizationFilter("exp", 1));
		sd.applyFilter(new ZeroFillingFilter(24));
		sd.applyFilter(new FourierTransformFilter());
		assertEquals(SpectraData.TYPE_NMR_SPECTRUM, sd.getDataType());
		assertEquals(1024, sd.getNbPoints());
		assertEquals(SW / 2, sd.getFirstX(), 1e-9);
		assertEquals(-SW / 2, sd.getLastX(), 1e-9);
		double[] re = sd.getSubSpectraDataY(0), im = sd.getSubSpectraDataY(1);
		double dx = 2 * SW / 1023; // two points: the half swap and the reversal shift by one
		assertEquals(2, sd.arrayPointToUnits(argmax(re, im, 0, 512)), dx);
		assertEquals(-3, sd.arrayPointToUnits(argmax(re, im, 512, 1024)), dx);
	}

	/** A spectrum is no FID: the filter is refused and the data stay as they were. */
	@Test
	public void refusedOnASpectrum() {
		SpectraData sd = fid(16, 800);
		sd.setDataType(SpectraData.TYPE_NMR_SPECTRUM);
		double[] before = sd.getSubSpectraDataY(0).clone();
		assertFalse(sd.applyFilter(new FourierTransformFilter()));
		assertArrayEquals(before, sd.getSubSpectraDataY(0), 0);
		assertEquals(0, sd.getAppliedFilters().size());
	}

	/**
	 * A 2D FID (8 increments, no quadrature scheme given): both dimensions are transformed and the
	 * pairs become 8 rows; a t1 modulation of a quarter turn per increment puts the line 2 rows
	 * from the centre row, in the column of its F2 shift (2 ppm).
	 */
	@Test
	public void fid2DBecomesA2DSpectrum() {
		int n = 256, m = 8;
		SpectraData one = fid(n, 800);
		SpectraData sd = new SpectraData();
		for (int k = 0; k < m; k++) {
			double c = Math.cos(Math.PI / 2 * k), s = Math.sin(Math.PI / 2 * k);
			double[] re = one.getSubSpectraDataY(0), im = one.getSubSpectraDataY(1), r = new double[n], i = new double[n];
			for (int j = 0; j < n; j++) {
				r[j] = re[j] * c - im[j] * s;
				i[j] = re[j] * s + im[j] * c;
			}
			for (double[] y : new double[][] { r, i }) {
				sd.createNewSubSpectraData();
				sd.setDataType(SpectraData.TYPE_2DNMR_FID);
				sd.setDataClass(SpectraData.DATACLASS_XY);
				sd.setNbPoints(n);
				sd.setFirstX(0);
				sd.setLastX(n - 1);
				sd.setSubSpectraDataY(sd.getNbSubSpectra() - 1, y);
			}
		}
		sd.setActiveElement(0);
		for (String p : new String[] { "$BF1", "$SFO1", "$BF2", "$SFO2" })
			sd.putParam(p, SFO1);
		sd.putParam("$SW", SW);
		sd.putParam("$FCOR", 0.5);
		sd.applyFilter(new FourierTransformFilter());
		assertEquals(m, sd.getNbSubSpectra());
		assertEquals(SpectraData.TYPE_2DNMR_SPECTRUM, sd.getDataType());
		assertEquals(SW / 2, sd.getParamDouble("firstY", 0), 1e-9);
		int row = 0, col = 0;
		for (int k = 0; k < m; k++)
			for (int j = 0; j < n; j++)
				if (Math.abs(sd.getSubSpectraDataY(k)[j]) > Math.abs(sd.getSubSpectraDataY(row)[col])) {
					row = k;
					col = j;
				}
		assertEquals(2, Math.abs(row - m / 2));
		// (the X slot of each row holds its imaginary part, so the shift comes from first and last X)
		assertEquals(2, sd.getFirstX() + col * (sd.getLastX() - sd.getFirstX()) / (n - 1), 2 * SW / n);
	}
}
