package org.obvobex.hook.nemo.nmr.simulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.filters.FourierTransformFilter;
import org.obvobex.hook.nemo.filters.SimulateExactSpectrumFilter;
import org.obvobex.hook.nemo.signal.NMRSignal1D;

public class SpectraSimulatorTest {

	/** Signals as SimulateNMRSpectrumFilter builds them from its table. */
	static NMRSignal1D[] signals(String json) {
		JSONArray a = new JSONArray(json);
		NMRSignal1D[] s = new NMRSignal1D[a.length()];
		for (int i = 0; i < s.length; i++)
			s[i] = new NMRSignal1D(a.getJSONObject(i));
		return s;
	}

	/** Simulates 0..10 ppm at 400 MHz the way SimulateNMRSpectrumFilter does, then Fourier transforms. */
	static SpectraData simulate(NMRSignal1D[] signals, int method) {
		SpectraData sd = new SpectraData();
		SpectraSimulator sim = new SpectraSimulator(signals, 400e6, 0, 10, 1, "PPM", method, 8, 16384);
		sim.setSpectraData(sd);
		sim.prepareSimulation();
		sim.simulateSpectrum();
		assertTrue(sd.applyFilter(new FourierTransformFilter()));
		return sd;
	}

	/** Local maxima above 5% of the highest point: {ppm, height relative to the highest}. */
	static List<double[]> lines(SpectraData sd) {
		sd.setActiveElement(0);
		double[] y = sd.getSubSpectraDataY(0);
		double max = 0;
		for (double v : y)
			max = Math.max(max, v);
		List<double[]> lines = new ArrayList<double[]>();
		for (int i = 1; i < y.length - 1; i++)
			if (y[i] > 0.05 * max && y[i] >= y[i - 1] && y[i] > y[i + 1])
				lines.add(new double[] { sd.getX(i), y[i] / max });
		return lines;
	}

	static double area(SpectraData sd, double from, double to) {
		double sum = 0;
		double[] y = sd.getSubSpectraDataY(0);
		for (int i = 0; i < y.length; i++)
			if (sd.getX(i) >= from && sd.getX(i) <= to)
				sum += y[i];
		return sum;
	}

	/** The exact solver through its filter: an AX pair with J = 7 Hz gives two doublets split by 7 Hz. */
	@Test
	public void exactFilterGivesTwoDoubletsForAnAXPair() {
		SpectraData sd = new SpectraData();
		assertTrue(sd.applyFilter(new SimulateExactSpectrumFilter("[{nucleus:'1H'|delta1:1.0|atomIDs:['1']|"
				+ "j:[{assignmentTo:'2'|coupling:7}]}|{nucleus:'1H'|delta1:3.0|atomIDs:['2']}]", 400e6, 0, 10, 1, "PPM", 8)));
		assertEquals(2, sd.getNbSubSpectra());
		assertEquals(16384, sd.getNbPoints());
		assertTrue(sd.applyFilter(new FourierTransformFilter()));
		List<double[]> lines = lines(sd);
		assertEquals(4, lines.size());
		double[] expected = { 3.0 + 0.00875, 3.0 - 0.00875, 1.0 + 0.00875, 1.0 - 0.00875 };
		for (int i = 0; i < 4; i++)
			assertEquals(expected[i], lines.get(i)[0], 0.0015);
	}

	/** The cluster solver (method 3): two uncoupled protons give two lines of equal area at their shifts. */
	@Test
	public void clusterSolverPutsUncoupledLinesAtTheirShifts() {
		SpectraData sd = simulate(signals("[{nucleus:'1H',delta1:1.0,atomIDs:['1']},{nucleus:'1H',delta1:3.0,atomIDs:['2']}]"), Solution.JW2_SOLUTION);
		List<double[]> lines = lines(sd);
		assertEquals(2, lines.size());
		assertEquals(3.0, lines.get(0)[0], 0.001);
		assertEquals(1.0, lines.get(1)[0], 0.001);
		assertEquals(1, area(sd, 0.9, 1.1) / area(sd, 2.9, 3.1), 0.02);
	}

	/** A strongly coupled AB pair (20 Hz apart, J = 10 Hz) shows the roofing: inner lines higher by (C+J)/(C-J). */
	@Test
	public void abPairShowsRoofing() {
		SpectraData sd = simulate(signals("[{nucleus:'1H',delta1:2.0,atomIDs:['1'],j:[{assignmentTo:'2',coupling:10}]},"
				+ "{nucleus:'1H',delta1:2.05,atomIDs:['2'],j:[{assignmentTo:'1',coupling:10}]}]"), Solution.JW2_SOLUTION);
		List<double[]> lines = lines(sd);
		assertEquals(4, lines.size());
		double c = Math.sqrt(20 * 20 + 10 * 10);
		double[] hz = { (c + 10) / 2, (c - 10) / 2, -(c - 10) / 2, -(c + 10) / 2 };
		for (int i = 0; i < 4; i++)
			assertEquals(2.025 + hz[i] / 400, lines.get(i)[0], 0.001);
		assertEquals((c - 10) / (c + 10), lines.get(0)[1] / lines.get(1)[1], 0.03);
		assertEquals((c - 10) / (c + 10), lines.get(3)[1] / lines.get(2)[1], 0.03);
	}
}
