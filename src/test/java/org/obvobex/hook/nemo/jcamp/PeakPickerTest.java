package org.obvobex.hook.nemo.jcamp;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.hook.math.peakdetection.PeakFindersTest;

/** peakPicking (SpectraDataExt): PeakPicker.pickPeaks(spectrum, options) gives rows {x, y}. */
public class PeakPickerTest {

	/**
	 * With the default resolution the local maxima above the threshold (here 10 % of the highest
	 * peak) are the peaks: the three lines, interpolated to their shift and height, and nothing
	 * from the noise.
	 */
	@Test
	public void threeLinesGiveThreePeaks() {
		double[][] peaks = new PeakPicker().pickPeaks(PeakFindersTest.spectrum(16384, 1, 0.05),
				new JSONObject().put("threshold", 0.1));
		assertEquals(3, peaks.length);
		double[][] expected = { { 7.26, 100 }, { 3.5, 50 }, { 1.2, 30 } };
		for (int i = 0; i < 3; i++) {
			assertEquals(expected[i][0], peaks[i][0], 0.001);
			assertEquals(expected[i][1], peaks[i][1], 1);
		}
	}

	@Test
	public void flatSpectrumGivesNoPeak() {
		assertEquals(0, new PeakPicker().pickPeaks(PeakFindersTest.spectrum(1024, 0, 0), null).length);
	}
}
