package org.obvobex.hook.nemo.nmr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.filters.FourierTransformFilter;
import org.obvobex.hook.nemo.filters.FourierTransformFilterTest;
import org.obvobex.hook.nemo.filters.PhaseCorrectionFilter;

public class PhaseCorrectionByEntropyTest {

	/**
	 * Automatic phase, as the script's automaticPhase runs it: an FID whose lines start 1 rad out of
	 * phase gives, after the FFT, a correction near -1 rad, and the corrected lines are absorptive
	 * (real and positive at their maxima).
	 */
	@Test
	public void automaticPhaseMakesTheLinesAbsorptive() {
		int n = 4096;
		double ph = 1.0;
		SpectraData sd = FourierTransformFilterTest.fid(n, 800, -300, -1200, 1500);
		double[] re = sd.getSubSpectraDataY(0), im = sd.getSubSpectraDataY(1);
		Random r = new Random(3);
		for (int j = 0; j < n; j++) {
			double a = re[j] * Math.cos(ph) - im[j] * Math.sin(ph), b = re[j] * Math.sin(ph) + im[j] * Math.cos(ph);
			re[j] = a + 0.01 * r.nextGaussian();
			im[j] = b + 0.01 * r.nextGaussian();
		}
		sd.applyFilter(new FourierTransformFilter());

		PhaseCorrectionByEntropy pc = new PhaseCorrectionByEntropy();
		pc.setNmrSpectrum(sd);
		double[] ph0ph1 = pc.getPhaseCorrection(0, 0);
		PhaseCorrectionFilter filter = new PhaseCorrectionFilter();
		filter.addCorrection(ph0ph1[0], ph0ph1[1]);
		assertTrue(sd.applyFilter(filter));

		assertEquals(-ph, ph0ph1[0], 0.1);
		re = sd.getSubSpectraDataY(0);
		im = sd.getSubSpectraDataY(1);
		for (double ppm : new double[] { 2, -0.75, -3, 3.75 }) {
			int top = sd.unitsToArrayPoint(ppm);
			for (int i = top - 3; i <= top + 3; i++)
				if (Math.hypot(re[i], im[i]) > Math.hypot(re[top], im[top]))
					top = i;
			assertTrue(ppm + " ppm", re[top] > 0 && Math.abs(im[top]) < 0.2 * re[top]);
		}
	}
}
