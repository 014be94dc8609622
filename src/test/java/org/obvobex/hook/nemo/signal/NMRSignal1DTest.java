package org.obvobex.hook.nemo.signal;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.hook.nemo.nmr.IntegralData;
import org.obvobex.hook.nemo.nmr.Nucleus;

public class NMRSignal1DTest {

	/** The JSON keeps what the 2D and simulation jobs read back: nucleus, delta1, assignment, atoms, diaIDs, couplings, integral. */
	@Test
	public void jsonRoundTrip() {
		NMRSignal1D s = new NMRSignal1D(new JSONObject("{nucleus:'13C',delta1:20.5,assignment:'3',atomIDs:['3'],"
				+ "diaIDs:['X'],j:[{assignmentTo:'4',coupling:7}],integralData:{from:20,to:21,value:2},multiplicity:'d'}"));
		assertEquals(20.5, s.getStartX(), 0);
		assertEquals(20.5, s.getEndX(), 0);
		JSONObject json = new NMRSignal1D(s.toJSON()).toJSON();
		assertEquals("13C", json.getString("nucleus"));
		assertEquals(20.5, json.getDouble("delta1"), 0);
		assertEquals("3", json.getString("assignment"));
		assertEquals("3", json.getJSONArray("atomIDs").getString(0));
		assertEquals("X", json.getJSONArray("diaIDs").getString(0));
		assertEquals("4", json.getJSONArray("j").getJSONObject(0).getString("assignmentTo"));
		assertEquals(7, json.getJSONArray("j").getJSONObject(0).getDouble("coupling"), 0);
		assertEquals(2, json.getJSONObject("integralData").getDouble("value"), 0);
		assertEquals("d", json.getString("multiplicity"));
	}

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

	/** Joined signals cover both ranges and add their integrals; signals sort by ascending shift. */
	@Test
	public void joinAndOrder() {
		NMRSignal1D a = new NMRSignal1D(1.30, 1.25);
		a.addPeak(1.27, 5);
		a.setIntegralData(new IntegralData(1.30, 1.25, 2));
		NMRSignal1D b = new NMRSignal1D(1.249, 1.20);
		b.addPeak(1.22, 5);
		b.setIntegralData(new IntegralData(1.249, 1.20, 1));
		NMRSignal1D c = new NMRSignal1D(0.5, Nucleus.NUC_1H, 400e6, "PPM");
		NMRSignal1D[] sorted = { a, c, b };
		Arrays.sort(sorted);
		assertEquals(Arrays.asList(c, b, a), Arrays.asList(sorted));
		a.joinWith(b);
		assertEquals(1.30, a.getStartX(), 0);
		assertEquals(1.20, a.getEndX(), 0);
		assertEquals(3, a.getIntegralData().getValue(), 0);
		assertEquals(2, a.getNbPeaks());
		assertEquals(1.245, a.getShift(), 1e-12);
	}
}
