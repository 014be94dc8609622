package org.obvobex.hook.nemo.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.obvobex.hook.nemo.SpectraData;

public class TimeDomainFiltersTest {

	/**
	 * Exponential and Gaussian windows fall as exp(-lb t) and exp(-(lb t)^2), t = k / (2 SW SFO1); each
	 * part of the FID is weighted by itself.
	 */
	@Test
	public void apodizationWeighsTheFidByItsWindow() {
		double lb = 800, step = 1 / (2 * FourierTransformFilterTest.SW * FourierTransformFilterTest.SFO1);
		for (String fn : new String[] { "exp", "gauss" }) {
			SpectraData sd = FourierTransformFilterTest.fid(64, 0);
			double[] re = sd.getSubSpectraDataY(0).clone(), im = sd.getSubSpectraDataY(1).clone();
			sd.applyFilter(new ApodizationFilter(fn, lb));
			for (int k = 1; k < 64; k += 9) {
				double window = fn.equals("exp") ? Math.exp(-lb * step * k) : Math.exp(-Math.pow(lb * step * k, 2));
				assertEquals(fn + " re " + k, window * re[k], sd.getSubSpectraDataY(0)[k], 1e-9);
				assertEquals(fn + " im " + k, window * im[k], sd.getSubSpectraDataY(1)[k], 1e-9);
			}
		}
	}

	/**
	 * Zero filling appends zeros to each FID; the points that the Bruker filter rotated to the end
	 * (its $$ZEROPADDING) stay at the very end.
	 */
	@Test
	public void zeroFillingAppendsZerosBeforeTheRotatedPoints() {
		SpectraData sd = FourierTransformFilterTest.fid(10, 800);
		double[] re = sd.getSubSpectraDataY(0).clone();
		sd.applyFilter(new BrukerSpectraFilter(3));
		assertEquals(3, sd.getParamDouble("$$ZEROPADDING", 0), 0);
		sd.applyFilter(new ZeroFillingFilter(6));
		assertEquals(16, sd.getNbPoints());
		double[] y = sd.getSubSpectraDataY(0);
		assertEquals(16, sd.getSubSpectraDataY(1).length);
		double[] expected = new double[16];
		System.arraycopy(re, 3, expected, 0, 7);
		System.arraycopy(re, 0, expected, 13, 3);
		assertArrayEquals(expected, y, 0);
	}

	/**
	 * Without $GRPDLY the Bruker filter looks up the delay of $DECIM and $DSPFVS (16 and 10: 69.53
	 * points) in its table and rotates the FID left by its whole points.
	 */
	@Test
	public void brukerFilterRotatesByTheTabulatedDelay() {
		SpectraData sd = FourierTransformFilterTest.fid(128, 800);
		double[] re = sd.getSubSpectraDataY(0).clone();
		sd.putParam("$DECIM", 16);
		sd.putParam("$DSPFVS", 10);
		sd.applyFilter(new BrukerSpectraFilter());
		assertEquals(69, sd.getParamDouble("$$ZEROPADDING", 0), 0);
		assertEquals(re[69], sd.getSubSpectraDataY(0)[0], 0);
		assertEquals(re[0], sd.getSubSpectraDataY(0)[128 - 69], 0);
	}

	/**
	 * Bruker digital filter: with $GRPDLY the Bruker filter (run by the FFT as its prerequisite)
	 * keeps the delay, and the post-FT filter turns it into the first-order ramp that removes it:
	 * both lines of an FID delayed by that many points come out with the same phase.
	 */
	@Test
	public void postFourierTransformRemovesTheGroupDelay() {
		int n = 512, delay = 19;
		SpectraData sd = FourierTransformFilterTest.fid(n, 800, -700);
		for (int k = 0; k < 2; k++) {
			double[] y = sd.getSubSpectraDataY(k);
			System.arraycopy(y.clone(), 0, y, delay, n - delay);
			java.util.Arrays.fill(y, 0, delay, 0);
		}
		sd.putParam("$GRPDLY", delay);
		sd.applyFilter(new FourierTransformFilter());
		assertEquals(delay, ((BrukerSpectraFilter) sd.getAppliedFilterByFilterType(FilterType.VENDOR_SPECIFIC)).getPh1corr(), 0);
		assertTrue(sd.applyFilter(new PostFourierTransformFilter()));
		double[] re = sd.getSubSpectraDataY(0), im = sd.getSubSpectraDataY(1);
		int a = FourierTransformFilterTest.argmax(re, im, 0, n / 2), b = FourierTransformFilterTest.argmax(re, im, n / 2, n);
		double d = Math.atan2(im[a], re[a]) - Math.atan2(im[b], re[b]);
		assertEquals(0, Math.IEEEremainder(d, 2 * Math.PI), 0.05);
	}

	/** Phase 0/1 (1D) and the 2D filter rotate point j by ph0 + j ph1 / n. */
	@Test
	public void phaseCorrectionRotatesBackToAbsorption() {
		int n = 200;
		double ph0 = 0.7, ph1 = 1.9;
		double[] a = new double[n];
		for (int j = 0; j < n; j++)
			a[j] = 1 / (1 + Math.pow((j - 80) / 4.0, 2));
		SpectraData sd = spectrum(SpectraData.TYPE_NMR_SPECTRUM, n, ph0, ph1, a, 1);
		sd.applyFilter(new PhaseCorrectionFilter(ph0, ph1));
		assertArrayEquals(a, sd.getSubSpectraDataY(0), 1e-9);
		assertArrayEquals(new double[n], sd.getSubSpectraDataY(1), 1e-9);

		sd = spectrum(SpectraData.TYPE_2DNMR_SPECTRUM, n, ph0, 0, a, 2);
		sd.applyFilter(new PhaseCorrectionFilter2D(ph0, 0, 0, 0));
		for (int k = 0; k < 4; k += 2) {
			assertArrayEquals(a, sd.getSubSpectraDataY(k), 1e-9);
			assertArrayEquals(new double[n], sd.getSubSpectraDataY(k + 1), 1e-9);
		}
	}

	/** rows pairs of sub-spectra holding a rotated by -(ph0 + j ph1 / n). */
	static SpectraData spectrum(int type, int n, double ph0, double ph1, double[] a, int rows) {
		SpectraData sd = new SpectraData();
		for (int r = 0; r < rows; r++) {
			double[] re = new double[n], im = new double[n];
			for (int j = 0; j < n; j++) {
				double p = -(ph0 + j * ph1 / n);
				re[j] = a[j] * Math.cos(p);
				im[j] = a[j] * Math.sin(p);
			}
			for (double[] y : new double[][] { re, im }) {
				sd.createNewSubSpectraData();
				sd.setDataClass(SpectraData.DATACLASS_XY);
				sd.setNbPoints(n);
				sd.setFirstX(10);
				sd.setLastX(0);
				sd.setDataType(type);
				sd.setSubSpectraDataY(sd.getNbSubSpectra() - 1, y);
			}
		}
		sd.setActiveElement(0);
		return sd;
	}
}
