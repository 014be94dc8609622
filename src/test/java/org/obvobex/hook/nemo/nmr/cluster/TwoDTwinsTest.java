package org.obvobex.hook.nemo.nmr.cluster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.obvobex.hook.nemo.nmr.simulation.Simulate2DSignals;
import org.obvobex.hook.nemo.nmr.simulation.TwoDimSimulator;
import org.obvobex.hook.nemo.signal.NMRSignal2D;

public class TwoDTwinsTest {

	/** The 001 builders give the same 2D signals and HSQC map as their 002 twins. */
	@Test
	public void buildersAgreeWithTheSimulationPackage() {
		String carbons = "[{nucleus:'13C',delta1:20.5,assignment:'0'},{nucleus:'13C',delta1:60.1,assignment:'1'}]";
		String protons = "[{nucleus:'1H',delta1:1.2,assignment:'3'},{nucleus:'1H',delta1:3.6,assignment:'4'}]";
		String pairs = "[{atom1:0,atom2:3,diaID1:'C0',diaID2:'H3',distance:1},{atom1:1,atom2:4,diaID1:'C1',diaID2:'H4',distance:1}]";
		NMRSignal2D[] a = new Signals2DBuilder().buildSignals(new JSONArray(carbons), new JSONArray(protons), new JSONArray(pairs));
		NMRSignal2D[] b = new Simulate2DSignals().getSignals(new JSONArray(carbons), new JSONArray(protons), new JSONArray(pairs));
		assertEquals(2, a.length);
		assertEquals(b.length, a.length);
		for (int i = 0; i < a.length; i++)
			assertEquals(b[i].toString(), a[i].toString());

		String hsqc = "1\t3\t1.2\tx\n2\t4\t3.6\tx\n", table = "3\t13C\t20.5\tx\n4\t13C\t60.1\tx\n";
		assertArrayEquals(TwoDimSimulator.HSQC(hsqc, table, 0.05, 2), HeatmapBuilder.buildHeatmap(hsqc, table, 0.05, 2));
	}
}
