package org.obvobex.hook.nemo.signal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NMRSignal1DTest {

	/** compute() finds the first-order pattern of the peaks and reads its couplings; a forced asymmetric signal is a massif. */
	@Test
	public void computeFindsPatternAndCouplings() {
		NMRSignal1D dt = new NMRSignal1D(2.1, 1.9, 400, "PPM");
		double[] hz = { 9, 5, 1, -1, -5, -9 }; // 10 Hz doublet of 4 Hz triplets around 2 ppm
		double[] heights = { 1, 2, 1, 1, 2, 1 };
		for (int i = 0; i < 6; i++)
			dt.addPeak(2 + hz[i] / 400.0, heights[i]);
		dt.compute();
		assertEquals("dt", dt.getMultiplicity());
		assertEquals(10, dt.getJ().get(0).getCoupling(), 1e-9);
		assertEquals(4, dt.getJ().get(1).getCoupling(), 1e-9);
		assertEquals(2, dt.getShift(), 1e-12);

		NMRSignal1D wrongHeights = new NMRSignal1D(2.1, 1.9, 400e6, "PPM");
		wrongHeights.addPeak(2.01, 1);
		wrongHeights.addPeak(2.00, 1);
		wrongHeights.addPeak(1.99, 1);
		wrongHeights.compute();
		assertEquals("m", wrongHeights.getMultiplicity());

		NMRSignal1D forced = new NMRSignal1D(2.1, 1.9, 400e6, "PPM");
		forced.addPeak(2.01, 1);
		forced.addPeak(1.99, 1);
		forced.forceAssymetric();
		forced.compute();
		assertEquals("m", forced.getMultiplicity());
	}
}
