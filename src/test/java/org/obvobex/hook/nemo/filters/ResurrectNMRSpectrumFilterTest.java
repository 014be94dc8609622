/*
 * Checks that the filter rebuilding a 1D NMR spectrum from a JSON table of signals draws the
 * expected lines into an empty SpectraData and reports how it went. Each test builds the filter
 * from a parameter object, attaches a JSONArray as its report and applies it. It then reads the
 * status entry, the local maxima of sub-spectrum 0 inside a ppm window, or the signals that
 * getPeakPicking gives back.
 */
package org.obvobex.hook.nemo.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.signal.NMRSignal1D;

public class ResurrectNMRSpectrumFilterTest {

	/**
	 * Applies the filter to a fresh SpectraData and requires both a true return and an "OK" status
	 * in the first report entry. The report array is attached before applyFilter so that its first
	 * entry can be read afterwards.
	 */
	static SpectraData resurrect(ResurrectNMRSpectrumFilter f) {
		SpectraData sd = new SpectraData();
		JSONArray report = new JSONArray();
		f.setJsonResult(report);
		assertTrue(sd.applyFilter(f));
		assertEquals("OK", report.getJSONObject(0).getString("status"));
		return sd;
	}

	/** An empty table is reported as a failure. */
	@Test
	public void emptyTableIsReportedAsAFailure() {
		ResurrectNMRSpectrumFilter f = new ResurrectNMRSpectrumFilter(new JSONObject("{table:[]}"));
		JSONArray report = new JSONArray();
		f.setJsonResult(report);
		// applyFilter still returns true here; the failure shows only in the status entry, not in
		// the return value.
		assertTrue(new SpectraData().applyFilter(f));
		assertEquals("FAIL", report.getJSONObject(0).getString("status"));
	}

	/** Heights of the local maxima between from and to, divided by the highest of them. */
	static List<Double> heights(SpectraData sd, double from, double to) {
		double[] y = sd.getSubSpectraDataY(0);
		List<Double> h = new ArrayList<Double>();
		// Starts at 1 and stops one short of the end because each point is compared with both
		// neighbours. The >= on the left and > on the right count a flat top once, at its
		// rightmost point.
		for (int i = 1; i < y.length - 1; i++)
			if (sd.getX(i) > from && sd.getX(i) < to && y[i] > 0 && y[i] >= y[i - 1] && y[i] > y[i + 1])
				h.add(y[i]);
		// Dividing by the largest maximum turns heights into ratios, e.g. 0.5, 1, 0.5 for a
		// triplet; an empty list leaves nothing to divide.
		double max = 0;
		for (double v : h)
			max = Math.max(max, v);
		for (int i = 0; i < h.size(); i++)
			h.set(i, h.get(i) / max);
		return h;
	}

	/**
	 * A multiplet list renders with binomial heights (1:2:1 for the triplet, 1:3:3:1 for the
	 * quartet) and the signals read back carry their lines, multiplicity, couplings and atoms.
	 */
	@Test
	public void tripletAndQuartetRenderWithBinomialHeights() {
		// The frequency is given in Hz, so the 7 Hz coupling spans 7 / 400 = 0.0175 ppm at 400
		// MHz.
		JSONObject params = new JSONObject("{frequency:400e6,from:0,to:5,table:["
				+ "{nucleus:'1H',delta1:1.2,multiplicity:'t',j:[{assignmentTo:'2',coupling:7}],atomIDs:['1'],integralData:{from:1.1,to:1.3,value:3}},"
				+ "{nucleus:'1H',delta1:3.5,multiplicity:'q',j:[{assignmentTo:'1',coupling:7}],atomIDs:['2'],integralData:{from:3.4,to:3.6,value:2}}]}");
		ResurrectNMRSpectrumFilter f = new ResurrectNMRSpectrumFilter(params);
		SpectraData sd = resurrect(f);
		assertEquals(5, sd.getFirstX(), 0);
		assertEquals(0, sd.getLastX(), 0);
		// No point count is given in the parameters, yet the result has 32768 points from 5 down
		// to 0 ppm, high ppm first.
		assertEquals(32768, sd.getNbPoints());

		// Binomial 1:2:1 and 1:3:3:1, each divided by its largest term.
		double[] triplet = { 0.5, 1, 0.5 }, quartet = { 1 / 3.0, 1, 1, 1 / 3.0 };
		List<Double> t = heights(sd, 1.1, 1.3), q = heights(sd, 3.4, 3.6);
		assertEquals(3, t.size());
		assertEquals(4, q.size());
		for (int i = 0; i < 3; i++)
			assertEquals(triplet[i], t.get(i), 0.03);
		for (int i = 0; i < 4; i++)
			assertEquals(quartet[i], q.get(i), 0.03);

		// The signals come back in table order, so the triplet is first and the quartet second.
		NMRSignal1D[] back = f.getPeakPicking();
		assertEquals("t", back[0].getMultiplicity());
		assertEquals(3, back[0].getNbPeaks());
		// The outermost triplet line lies one coupling above the centre: 1.2 + 0.0175 = 1.2175
		// ppm.
		assertEquals(1.2 + 0.0175, back[0].getStartX(), 1e-9);
		assertEquals(1.2, back[0].getShift(), 1e-9);
		assertEquals(3, back[0].getIntegral(), 0);
		assertEquals("q", back[1].getMultiplicity());
		assertEquals(4, back[1].getNbPeaks());
		assertEquals("1", back[1].getJ().get(0).getAssignment());
		assertEquals("2", back[1].getAtomIDs().get(0));
	}

	/** Signals sharing a diaID are drawn at their mean shift. */
	@Test
	public void equivalentSignalsAreDrawnAtTheirMeanShift() {
		// Both singlets carry diaID A, which marks them as equivalent.
		ResurrectNMRSpectrumFilter f = new ResurrectNMRSpectrumFilter(new JSONObject("{frequency:400e6,from:0,to:5,table:["
				+ "{nucleus:'1H',delta1:1.2,multiplicity:'s',atomIDs:['1'],diaIDs:['A']},"
				+ "{nucleus:'1H',delta1:1.3,multiplicity:'s',atomIDs:['2'],diaIDs:['A']}]}"));
		SpectraData sd = resurrect(f);
		// A single maximum between 1.1 and 1.4 ppm shows both were drawn at (1.2 + 1.3) / 2 =
		// 1.25.
		assertEquals(1, heights(sd, 1.1, 1.4).size());
		for (NMRSignal1D s : f.getPeakPicking())
			assertEquals(1.25, s.getShift(), 1e-9);
	}
}
