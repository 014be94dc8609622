package org.obvobex.hook.math.peakdetection;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;
import org.obvobex.hook.math.util.MathUtils;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.NMRSignal1D;

public class PeakFindersTest {

	static final double[] SHIFTS = { 7.26, 3.5, 1.2 }, HEIGHTS = { 100, 50, 30 };

	/**
	 * A 1H spectrum of n points from 10 to 0 ppm: Lorentzian lines (2 Hz wide at 400 MHz) at
	 * SHIFTS with HEIGHTS, times scale, plus Gaussian noise of the given sigma.
	 */
	public static SpectraData spectrum(int n, double scale, double sigma) {
		double w = 0.0025;
		double[] y = new double[n];
		Random r = new Random(1);
		for (int i = 0; i < n; i++) {
			double x = 10.0 - 10.0 * i / (n - 1);
			for (int k = 0; k < SHIFTS.length; k++)
				y[i] += scale * HEIGHTS[k] * w * w / ((x - SHIFTS[k]) * (x - SHIFTS[k]) + w * w);
			y[i] += sigma * r.nextGaussian();
		}
		SpectraData sd = new SpectraData();
		sd.createNewSubSpectraData();
		sd.setDataType(SpectraData.TYPE_NMR_SPECTRUM);
		sd.setDataClass(SpectraData.DATACLASS_XY);
		sd.setNbPoints(n);
		sd.setFirstX(10);
		sd.setLastX(0);
		sd.setSubSpectraDataY(0, y);
		sd.setActiveElement(0);
		sd.setNucleus(Nucleus.NUC_1H);
		sd.putParam("$BF1", 400.0);
		sd.setXUnits("PPM");
		return sd;
	}

	/** NMRPeakDetection's call: sub-spectrum 0, the whole range, the nucleus' thresholds. */
	static NMRSignal1D[] detect(SpectraData sd) {
		Nucleus nuc = sd.getNucleus();
		return PeakFinders.simpleThresholdedDetectionBSRRejoinWorker(sd, sd.getSubSpectraDataY(0), 0,
				sd.getNbPoints(), PeakFinders.getNMRPeakThreshold(nuc), PeakFinders.getNMRBaselineRejoinThreshold(nuc));
	}

	/**
	 * Three lines over a little noise give three signals, sorted by shift, each at its line; the
	 * noise gives none. The last point is put above the fragment threshold, so a fragment reaches
	 * the end of the range.
	 */
	@Test
	public void threeLinesOverNoiseGiveThreeSignals() {
		SpectraData sd = spectrum(16384, 1, 0.5);
		sd.getSubSpectraDataY(0)[16383] = 2;
		NMRSignal1D[] signals = detect(sd);
		assertEquals(3, signals.length);
		for (int k = 0; k < 3; k++) {
			assertEquals(SHIFTS[2 - k], signals[k].getShift(), 0.005);
			assertEquals(Nucleus.NUC_1H, signals[k].getNucleus());
		}
		// integrals follow the heights
		assertEquals(2, signals[2].getIntegral() / signals[1].getIntegral(), 0.2);
	}

	@Test
	public void flatSpectrumGivesNoSignal() {
		assertEquals(0, detect(spectrum(4096, 0, 0)).length);
	}

	/** The robust noise estimate (MAD/0.6745) of Gaussian noise, with lines on it, is near sigma. */
	@Test
	public void noiseLevelOfGaussianNoiseIsNearSigma() {
		SpectraData sd = spectrum(16384, 1, 2);
		double[] stats = MathUtils.getRobustMeanAndStddev(sd.getSubSpectraDataY(0), 0, 16384);
		assertEquals(2, stats[1], 0.1);
	}
}
