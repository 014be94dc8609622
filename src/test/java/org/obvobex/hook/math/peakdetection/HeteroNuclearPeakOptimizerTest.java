package org.obvobex.hook.math.peakdetection;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class HeteroNuclearPeakOptimizerTest {

	/** Signals as NMRPeakDetection2DString gives them: one peak {x, y} each, with its bounds. */
	static JSONArray signals(double[]... xy) {
		JSONArray a = new JSONArray();
		for (double[] p : xy)
			a.put(new JSONObject().put("nucleusX", "1H").put("nucleusY", "13C").put("startX", p[0] - 0.01)
					.put("endX", p[0] + 0.01).put("startY", p[1] - 0.5).put("endY", p[1] + 0.5)
					.put("peaks", new JSONArray().put(new JSONObject().put("x", p[0]).put("y", p[1]).put("z", 1))));
		return a;
	}

	/**
	 * merge(HSQC, HMBC, 1D list) keeps every HMBC signal (intensity 1) and adds the HSQC signals
	 * whose 1H shift an HMBC signal confirms (intensity 3 with the X match, 4 with a Y match too),
	 * unless one is already there; the others are dropped.
	 */
	@Test
	public void mergesHsqcAndHmbcIntoOneList() {
		JSONArray hsqc = signals(new double[] { 1.0, 20 }, new double[] { 2.0, 30 }, new double[] { 3.0, 40 },
				new double[] { 4.0, 55 });
		JSONArray hmbc = signals(new double[] { 1.01, 50 }, new double[] { 2.0, 30 });
		JSONArray merged = HeteroNuclearPeakOptimizer.merge(hsqc, hmbc, new JSONArray());
		assertEquals(merged.toString(), 3, merged.length());
		double[][] expected = { { 2.0, 30, 1 }, { 1.01, 50, 1 }, { 1.0, 20, 3 } };
		for (int i = 0; i < 3; i++) {
			JSONObject s = merged.getJSONObject(i);
			assertEquals(expected[i][0], s.getDouble("shiftX"), 1e-9);
			assertEquals(expected[i][1], s.getDouble("shiftY"), 1e-9);
			assertEquals(expected[i][2], s.getDouble("intensity"), 0);
		}
	}
}
