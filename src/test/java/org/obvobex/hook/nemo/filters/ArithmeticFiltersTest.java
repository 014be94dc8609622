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

	@Test
	public void valueFiltersChangeYAsNamed() {
		SpectraData sd = xy(13, 0, 4, new double[] { 1, 10, 100, 1000, 10 });
		sd.applyFilter(new LogarithmFilter(10));
		assertArrayEquals(new double[] { 0, 1, 2, 3, 1 }, y(sd), 1e-12);
		sd.applyFilter(new PowerFilter(2));
		assertArrayEquals(new double[] { 0, 1, 4, 9, 1 }, y(sd), 1e-12);
		sd.applyFilter(new MinMaxFilter(-1, 1));
		assertArrayEquals(new double[] { -1, -7 / 9.0, -1 / 9.0, 1, -7 / 9.0 }, y(sd), 1e-12);

		sd = xy(13, 0, 4, new double[] { 1, 2, 3, 4, 10 });
		sd.applyFilter(new SNVFilter());
		double mean = 0, ss = 0;
		for (double v : y(sd))
			mean += v / 5;
		for (double v : y(sd))
			ss += (v - mean) * (v - mean) / 4;
		assertEquals(0, mean, 1e-12);
		assertEquals(1, ss, 1e-12);

		// a 2-tap mean: n - 1 points
		sd = xy(13, 0, 4, new double[] { 1, 3, 5, 7, 9 });
		sd.applyFilter(new CorrelationFilter(new double[] { 0.5, 0.5 }));
		assertArrayEquals(new double[] { 2, 4, 6, 8 }, y(sd), 1e-12);
		assertEquals(4, sd.getNbPoints());

		// noise only on 1D spectra; the same seed gives the same noise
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

		// enhance 2D: the point of highest energy over all rows is weighted exp(-2), the lowest 1
		sd = xy(SpectraData.TYPE_2DNMR_SPECTRUM, 0, 2, new double[] { 1, 2, 3 }, new double[] { 1, 2, 3 });
		sd.applyFilter(new EnergyNormalizationFilter());
		assertEquals(1, sd.getSubSpectraDataY(1)[0], 1e-12);
		assertEquals(3 * Math.exp(-2), sd.getSubSpectraDataY(1)[2], 1e-12);
	}

	@Test
	public void rangeFiltersMoveFillAndSuppress() {
		SpectraData sd = xy(13, 0, 4, new double[] { 1, 2, 3, 4, 5 });
		sd.applyFilter(new ShiftFilter(0.5));
		assertEquals(0.5, sd.getFirstX(), 0);
		assertEquals(4.5, sd.getLastX(), 0);
		sd.applyFilter(new CircularShiftFilter(2));
		assertArrayEquals(new double[] { 3, 4, 5, 1, 2 }, y(sd), 0);
		sd.applyFilter(new FillWithFilter(1.5, 2.5, 9));
		assertArrayEquals(new double[] { 3, 9, 9, 1, 2 }, y(sd), 0);

		// the 003 filter through the same SpectraData: a straight line across the zone
		sd = xy(13, 0, 4, new double[] { 1, 7, 7, 7, 5 });
		assertTrue(sd.applyFilter(new SupressPeakFilter(0, 4)));
		assertArrayEquals(new double[] { 1, 2, 3, 4, 5 }, y(sd), 1e-12);
		assertTrue(sd.getAppliedFilters().get(0) instanceof SupressPeakFilter);

		// the 001 filter drops the points of the zone (x = 0, 0.8 ... 3.2)
		sd = xy(13, 0, 4, new double[] { 1, 7, 7, 7, 5 });
		sd.applyFilter(new SuppressPeakFilter(0.5, 3));
		assertEquals(2, sd.getNbPoints());
		assertEquals(6, y(sd)[0] + y(sd)[1], 0);
	}

	@Test
	public void addAndRegrid() {
		SpectraData a = xy(13, 0, 9, new double[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		SpectraData b = xy(13, 0, 9, new double[] { 0, 10, 20, 30, 40, 50, 60, 70, 80, 90 });
		a.applyFilter(new AddSpectraDatasFilter(b, 1, 1, false));
		assertArrayEquals(new double[] { 0, 11, 22, 33, 44, 55, 66, 77, 88, 99 }, y(a), 1e-12);

		// a peak list of two lines re-drawn as Gaussians / Lorentzians on 1001 points from 0 to 10
		for (SpectraFilter f : new SpectraFilter[] { new GaussianFilter(1001, 0.2), new LorentzienFilter(1001, 0.2) }) {
			SpectraData p = new SpectraData();
			p.createNewSubSpectraData();
			p.setDataClass(SpectraData.DATACLASS_PEAK);
			p.setDataType(13);
			p.setSubSpectraDataX(0, new double[] { 0, 3, 7, 10 });
			p.setSubSpectraDataY(0, new double[] { 0, 1, 2, 0 });
			p.setNbPoints(4);
			p.setFirstX(0);
			p.setLastX(10);
			assertTrue(p.applyFilter(f));
			assertEquals(1001, p.getNbPoints());
			double[] yy = y(p);
			int max = 0;
			for (int i = 0; i < yy.length; i++)
				if (yy[i] > yy[max])
					max = i;
			assertEquals(f.getClass().getSimpleName(), 700, max);
			assertTrue(yy[300] > yy[290] && yy[300] > yy[310]);
			assertEquals(2 * yy[300], yy[700], 0.01 * yy[700]);
		}
	}
}
