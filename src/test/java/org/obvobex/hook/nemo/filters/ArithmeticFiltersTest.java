package org.obvobex.hook.nemo.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.obvobex.hook.nemo.SpectraData;

public class ArithmeticFiltersTest {

	/** An XY spectrum (one sub-spectrum per y) from firstX to lastX, min and max set. */
	static SpectraData xy(int type, double firstX, double lastX, double[]... ys) {
		SpectraData sd = new SpectraData();
		for (double[] y : ys) {
			sd.createNewSubSpectraData();
			sd.setDataClass(SpectraData.DATACLASS_XY);
			sd.setNbPoints(y.length);
			sd.setFirstX(firstX);
			sd.setLastX(lastX);
			sd.setDataType(type);
			sd.setSubSpectraDataY(sd.getNbSubSpectra() - 1, y.clone());
			sd.resetMinMax();
		}
		sd.setActiveElement(0);
		return sd;
	}

	static double[] y(SpectraData sd) {
		return sd.getSubSpectraDataY(0);
	}

	/** Noise goes on 1D spectra only, the same seed giving the same noise; enhance 2D weights by energy. */
	@Test
	public void noiseAndEnergyNormalization() {
		double[] flat = new double[100];
		java.util.Arrays.fill(flat, 1);
		SpectraData a = xy(SpectraData.TYPE_NMR_SPECTRUM, 0, 99, flat, flat), b = xy(SpectraData.TYPE_NMR_SPECTRUM, 0, 99, flat, flat);
		a.applyFilter(new AddNoiseFilter(0.01, 7));
		b.applyFilter(new AddNoiseFilter(0.01, 7));
		assertArrayEquals(y(a), y(b), 0);
		for (double v : y(a))
			assertTrue(v != 1 && Math.abs(v - 1) <= 5);
		SpectraData c = xy(13, 0, 99, flat, flat);
		assertFalse(c.applyFilter(new AddNoiseFilter(0.01, 7)));
		assertArrayEquals(flat, y(c), 0);

		// the point of highest energy over all rows is weighted exp(-2), the lowest 1
		SpectraData sd = xy(SpectraData.TYPE_2DNMR_SPECTRUM, 0, 2, new double[] { 1, 2, 3 }, new double[] { 1, 2, 3 });
		sd.applyFilter(new EnergyNormalizationFilter());
		assertEquals(1, sd.getSubSpectraDataY(1)[0], 1e-12);
		assertEquals(3 * Math.exp(-2), sd.getSubSpectraDataY(1)[2], 1e-12);
	}

	/** Circular shift, and the 003 suppress filter, which draws a straight line across the zone. */
	@Test
	public void circularShiftAndSuppressLine() {
		SpectraData sd = xy(13, 0, 4, new double[] { 1, 2, 3, 4, 5 });
		sd.applyFilter(new CircularShiftFilter(2));
		assertArrayEquals(new double[] { 3, 4, 5, 1, 2 }, y(sd), 0);

		sd = xy(13, 0, 4, new double[] { 1, 7, 7, 7, 5 });
		assertTrue(sd.applyFilter(new SupressPeakFilter(0, 4)));
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5 }, y(sd), 1e-12);
		assertTrue(sd.getAppliedFilters().get(0) instanceof SupressPeakFilter);
	}

	/**
	 * A stick spectrum of 100 points (x = 0..99, sticks at 30 and 80) re-drawn as Gaussians /
	 * Lorentzians on 50 points: both sticks are there, the one at 80 twice as high.
	 */
	@Test
	public void regridKeepsEveryInputPeak() {
		for (SpectraFilter f : new SpectraFilter[] { new GaussianFilter(50, 5), new LorentzienFilter(50, 5) }) {
			double[] x = new double[100], sticks = new double[100];
			for (int i = 0; i < 100; i++)
				x[i] = i;
			sticks[30] = 1;
			sticks[80] = 2;
			SpectraData p = new SpectraData();
			p.createNewSubSpectraData();
			p.setDataClass(SpectraData.DATACLASS_PEAK);
			p.setDataType(13);
			p.setSubSpectraDataX(0, x);
			p.setSubSpectraDataY(0, sticks);
			p.setNbPoints(100);
			p.setFirstX(0);
			p.setLastX(99);
			assertTrue(p.applyFilter(f));
			assertEquals(50, p.getNbPoints());
			double[] yy = y(p);
			String name = f.getClass().getSimpleName();
			assertEquals(name, 2 * yy[15], yy[40], 0.2 * yy[40]);
		}
	}
}
