package org.obvobex.hook.nemo.nmr;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.signal.NMRSignal1D;

public class NmrSimulatorTest {

	/** Simulates one signal from 3 to 1 ppm at 400 MHz into sd. */
	static NMRSignal1D[] simulate(SpectraData sd, String signal) {
		NmrSimulator sim = new NmrSimulator();
		sim.setUpperX(3);
		sim.setLowerX(1);
		sd.putParam("observeFrequency", 400.0);
		return sim.simulate(new NMRSignal1D[] { new NMRSignal1D(new JSONObject(signal)) }, sd);
	}

	/** A doublet of doublets renders as four equal lines, and the signal read back has those lines and the pattern. */
	@Test
	public void doubletOfDoubletsRendersFourEqualLines() {
		SpectraData sd = new SpectraData();
		NMRSignal1D[] back = simulate(sd, "{nucleus:'1H',delta1:2,multiplicity:'dd',j:[{coupling:10},{coupling:4}],atomIDs:['1']}");
		double[] y = sd.getSubSpectraDataY(0);
		List<double[]> lines = new ArrayList<double[]>();
		for (int i = 1; i < y.length - 1; i++)
			if (y[i] > 0 && y[i] >= y[i - 1] && y[i] > y[i + 1])
				lines.add(new double[] { sd.getX(i), y[i] });
		assertEquals(4, lines.size());
		double[] hz = { 7, 3, -3, -7 };
		for (int i = 0; i < 4; i++) {
			assertEquals(2 + hz[i] / 400, lines.get(i)[0], 2 * Math.abs(sd.getInterval()));
			assertEquals(1, lines.get(i)[1] / lines.get(0)[1], 0.05);
		}
		assertEquals(4, back[0].getNbPeaks());
		assertEquals("dd", back[0].getMultiplicity());
	}

	/** An unknown pattern letter renders the known part, and a multiplet given only its end shift stays on the axis. */
	@Test
	public void unknownPatternAndMissingStartStillRender() {
		NMRSignal1D[] back = simulate(new SpectraData(), "{nucleus:'1H',delta1:2,multiplicity:'dm',j:[{coupling:7},{coupling:3}],atomIDs:['1']}");
		assertEquals(2, back[0].getNbPeaks());
		SpectraData sd = new SpectraData();
		simulate(sd, "{nucleus:'1H',stopX:2,multiplicity:'s'}");
		assertEquals(1, sd.getLastX(), 0);
	}
}
