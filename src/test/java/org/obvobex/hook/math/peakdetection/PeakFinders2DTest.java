package org.obvobex.hook.math.peakdetection;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Random;

import org.junit.Test;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.NMRSignal2D;

public class PeakFinders2DTest {

	/**
	 * A 2D spectrum of nbY rows of nbX points, X from 10 to 0 ppm, Y from firstY down to 0, with
	 * Gaussian cross peaks {x, y, height} over a little noise.
	 */
	static SpectraData spectrum2D(int nbX, int nbY, double firstY, String nucY, double bfY, String pulse,
			double[]... peaks) {
		double wy = firstY / 128;
		Random r = new Random(3);
		SpectraData sd = new SpectraData();
		for (int j = 0; j < nbY; j++) {
			double yy = firstY - firstY * j / nbY;
			double[] row = new double[nbX];
			for (int i = 0; i < nbX; i++) {
				double xx = 10.0 - 10.0 * i / (nbX - 1);
				for (double[] p : peaks)
					row[i] += p[2] * Math.exp(-0.5 * ((xx - p[0]) * (xx - p[0]) / 0.0009 + (yy - p[1]) * (yy - p[1]) / (wy * wy)));
				row[i] += 0.5 * r.nextGaussian();
			}
			sd.createNewSubSpectraData();
			sd.setDataType(SpectraData.TYPE_2DNMR_SPECTRUM);
			sd.setDataClass(SpectraData.DATACLASS_XY);
			sd.setNbPoints(nbX);
			sd.setFirstX(10);
			sd.setLastX(0);
			sd.setSubSpectraDataY(j, row);
		}
		sd.setActiveElement(0);
		sd.putParam("firstY", firstY);
		sd.putParam("lastY", 0.0);
		sd.putParam("2D_X_NUCLEUS", "1H");
		sd.putParam("2D_Y_NUCLEUS", nucY);
		sd.putParam("$BF1", 400.0);
		sd.putParam("$BF2", bfY);
		sd.putParam(".PULSE SEQUENCE", pulse);
		sd.setXUnits("PPM");
		return sd;
	}

	static NMRSignal2D[] sorted(NMRSignal2D[] s) {
		Arrays.sort(s, Comparator.comparingDouble((NMRSignal2D a) -> a.getShiftX()).thenComparingDouble(a -> a.getShiftY()));
		return s;
	}

	static void assertAt(NMRSignal2D s, double x, double y, double tolY) {
		assertEquals(x, s.getShiftX(), 0.05);
		assertEquals(y, s.getShiftY(), tolY);
	}

	/** An HSQC with two cross peaks gives two 2D signals at their shifts, with both nuclei. */
	@Test
	public void twoCrossPeaksGiveTwoSignals() {
		NMRSignal2D[] s = sorted(PeakFinders2D.findPeaks2DLoG(spectrum2D(256, 128, 200, "13C", 100, "hsqcetgp",
				new double[] { 7.0, 130, 100 }, new double[] { 2.0, 30, 60 }), 1.0));
		assertEquals(2, s.length);
		assertAt(s[0], 2.0, 30, 2);
		assertAt(s[1], 7.0, 130, 2);
		assertEquals(Nucleus.NUC_1H, s[0].getNucleusX());
		assertEquals(Nucleus.NUC_13C, s[0].getNucleusY());
	}

	/** With a threshold above every point nothing is found, and nothing is an empty list. */
	@Test
	public void nothingAboveTheThresholdGivesNoSignal() {
		assertEquals(0, PeakFinders2D.findPeaks2DLoG(spectrum2D(256, 128, 200, "13C", 100, "hsqcetgp",
				new double[] { 7.0, 130, 100 }), 1000).length);
	}

	/**
	 * A COSY (symmetric) goes through HomoNuclearPeakOptimizer: two diagonal peaks and one pair
	 * of cross peaks are kept, the cross peaks mirrored onto each other.
	 */
	@Test
	public void cosyKeepsDiagonalAndSymmetricCrossPeaks() {
		NMRSignal2D[] s = sorted(PeakFinders2D.findPeaks2DLoG(spectrum2D(256, 256, 10, "1H", 400, "cosygpqf",
				new double[] { 7.0, 7.0, 100 }, new double[] { 2.0, 2.0, 100 }, new double[] { 7.0, 2.0, 40 },
				new double[] { 2.0, 7.0, 40 }), 1.0));
		assertEquals(4, s.length);
		assertAt(s[0], 2.0, 2.0, 0.05);
		assertAt(s[1], 2.0, 7.0, 0.05);
		assertAt(s[2], 7.0, 2.0, 0.05);
		assertAt(s[3], 7.0, 7.0, 0.05);
		assertEquals(s[1].getShiftX(), s[2].getShiftY(), 1e-12);
		assertEquals(s[2].getShiftX(), s[1].getShiftY(), 1e-12);
	}
}
