package org.obvobex.hook.nemo.nmr.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.hook.nemo.signal.NMRSignal2D;

public class TwoDSimulationTest {

	/**
	 * 2D signals come from 13C signals (objects) and 1H predictions (JSON), one per correlation;
	 * a repeated correlation counts once and one whose atom has no signal is dropped.
	 */
	@Test
	public void signals2DFromCarbonAndProtonPredictions() {
		NMRSignal1D c1 = new NMRSignal1D(20.5, Nucleus.NUC_13C, 1e8, "PPM");
		c1.setPublicationAssignment("0");
		NMRSignal1D c2 = new NMRSignal1D(60.1, Nucleus.NUC_13C, 1e8, "PPM");
		c2.setPublicationAssignment("1");
		JSONArray carbons = new JSONArray().put(c1).put(c2);
		JSONArray protons = new JSONArray("[{nucleus:'1H',delta1:1.2,assignment:'3'},{nucleus:'1H',delta1:3.6,assignment:'4'}]");
		JSONArray correlations = new JSONArray("[{atom1:0,atom2:3,diaID1:'C0',diaID2:'H3',distance:1},"
				+ "{atom1:1,atom2:4,diaID1:'C1',diaID2:'H4',distance:1},{atom1:0,atom2:3,diaID1:'C0',diaID2:'H3',distance:1},"
				+ "{atom1:1,atom2:9,diaID1:'C1',diaID2:'H9',distance:1}]");
		NMRSignal2D[] s = new Simulate2DSignals().getSignals(carbons, protons, correlations);
		assertEquals(2, s.length);
		assertEquals(3, correlations.length());
		JSONObject last = s[1].toJSON();
		assertEquals(20.5, last.getDouble("shiftX"), 0);
		assertEquals(1.2, last.getDouble("shiftY"), 0);
		assertEquals("13C", last.getString("nucleusX"));
		assertEquals("1H", last.getString("nucleusY"));
		assertEquals("[\"0\",\"3\"]", last.getJSONArray("atomIDs").toString());
		assertEquals(60.1, s[0].getShiftX(), 0);
		assertEquals(3.6, s[0].getShiftY(), 0);
	}

	/** The TOCSY map has a diagonal bump per proton and symmetric cross bumps per coupling. */
	@Test
	public void tocsyMapIsSymmetric() {
		int[][] m = TwoDimSimulator.TOCSY("a\t1\t1.2\t\t\t2\tb\t\t7\nb\t2\t3.6\t\t\t1\n", 0.05);
		int i = (int) (1.2 * 1024 / 10), j = (int) (3.6 * 1024 / 10);
		assertTrue(m[i][i] > 200);
		assertTrue(m[j][j] > 200);
		assertTrue(m[i][j] > 200);
		assertEquals(m[i][j], m[j][i]);
	}
}
