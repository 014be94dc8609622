package org.obvobex.hook.nemo.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.obvobex.hook.nemo.SpectraData;

public class BaselineCorrectionFilterTest {

	static final int N = 1000;

	/** A Lorentzian line at point 500 on the sloped baseline 1 + 0.002 j. */
	static SpectraData slopedSpectrum() {
		double[] y = new double[N];
		for (int j = 0; j < N; j++)
			y[j] = 1 + 0.002 * j + line(j);
		SpectraData sd = new SpectraData();
		sd.createNewSubSpectraData();
		sd.setDataClass(SpectraData.DATACLASS_XY);
		sd.setNbPoints(N);
		sd.setFirstX(10);
		sd.setLastX(0);
		sd.setDataType(SpectraData.TYPE_NMR_SPECTRUM);
		sd.setSubSpectraDataY(0, y);
		return sd;
	}

	static double line(int j) {
		return 50 / (1 + Math.pow((j - 500) / 5.0, 2));
	}

	/** Whittaker fitted on the given baseline ranges: the slope goes, the line stays. */
	@Test
	public void whittakerRemovesASlopedBaseline() {
		SpectraData sd = slopedSpectrum();
		sd.applyFilter(new BaselineCorrectionWFilter(1, "0,400,600,999"));
		double[] y = sd.getSubSpectraDataY(0);
		for (int j = 0; j < N; j += 10)
			if (Math.abs(j - 500) > 100)
				assertEquals("point " + j, 0, y[j], 0.01);
		assertEquals(line(500), y[500], 0.2);
	}

	/** Haar-Whittaker finds the baseline points itself (the slope spans 2). */
	@Test
	public void haarWhittakerRemovesASlopedBaseline() {
		SpectraData sd = slopedSpectrum();
		assertTrue(sd.applyFilter(new BaselineCorrectionHWFilter(10, 100)));
		double[] y = sd.getSubSpectraDataY(0);
		for (int j = 0; j < N; j += 10)
			if (Math.abs(j - 500) > 100)
				assertEquals("point " + j, 0, y[j], 0.05);
		assertEquals(line(500), y[500], 0.2);
	}
}
