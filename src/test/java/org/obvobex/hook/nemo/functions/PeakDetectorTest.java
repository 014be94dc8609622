package org.obvobex.hook.nemo.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.hook.Peak;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.math.peakdetection.PeakFindersTest;

public class PeakDetectorTest {

	/** detectPeaks finds the lines of a spectrum over the whole range (in points) and reports them under "value". */
	@Test
	public void detectsTheLinesOfSubSpectrumZero() {
		JSONObject result = PeakDetector.detectPeaks(PeakFindersTest.spectrum(16384, 1, 0.05));
		assertEquals("OK", result.getString("status"));
		Peak[] peaks = (Peak[]) result.get("value");
		assertEquals(3, peaks.length);
		for (double shift : new double[] { 7.26, 3.5, 1.2 }) {
			double point = (10 - shift) / 10 * 16383;
			boolean found = false;
			for (Peak peak : peaks)
				found |= peak.getStart() <= point && point <= peak.getEnd();
			assertTrue("no peak at " + shift, found);
		}
	}

	/** A line on the last point is measured up to that point. */
	@Test
	public void lineOnTheLastPointIsDetected() {
		SpectraData sd = PeakFindersTest.spectrum(16384, 1, 0.05);
		double[] y = sd.getSubSpectraDataY(0);
		for (int i = 16370; i < 16384; i++)
			y[i] += 50 * Math.exp(-Math.pow((i - 16378) / 3.0, 2));
		Peak[] peaks = (Peak[]) PeakDetector.detectPeaks(sd).get("value");
		assertEquals(16384, peaks[peaks.length - 1].getEnd(), 0);
	}
}
