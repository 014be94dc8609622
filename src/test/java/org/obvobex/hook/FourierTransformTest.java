package org.obvobex.hook;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.obvobex.hook.math.fft.FTUtils;

public class FourierTransformTest {

	/** exp(+2 pi i f j / n) for j = 0..n-1. */
	private static ComplexSpectrumBuffer tone(int n, int f) {
		ComplexSpectrumBuffer c = new ComplexSpectrumBuffer();
		c.real = new double[n];
		c.imag = new double[n];
		for (int j = 0; j < n; j++) {
			c.real[j] = Math.cos(2 * Math.PI * f * j / n);
			c.imag[j] = Math.sin(2 * Math.PI * f * j / n);
		}
		return c;
	}

	/**
	 * The forward transform has the - sign in its exponent, so a tone at +f lands in bin f. Length
	 * 12 is no power of two.
	 */
	@Test
	public void positiveToneLandsInBinFOnAnyLength() {
		int n = 12;
		ComplexSpectrumBuffer c = tone(n, 3);
		new FourierTransform(n).transform(c);
		for (int k = 0; k < n; k++) {
			assertEquals("bin " + k, k == 3 ? n : 0, c.real[k], 1e-9);
			assertEquals("bin " + k, 0, c.imag[k], 1e-9);
		}
		// the interleaved form gives the same
		double[] a = new double[2 * n];
		ComplexSpectrumBuffer t = tone(n, 3);
		for (int j = 0; j < n; j++) {
			a[2 * j] = t.real[j];
			a[2 * j + 1] = t.imag[j];
		}
		new FourierTransform(n).transform(a);
		assertEquals(n, a[2 * 3], 1e-9);
	}

	/** inverse undoes transform up to the factor n (no scaling), for an odd length too. */
	@Test
	public void inverseIsUnscaled() {
		int n = 7;
		ComplexSpectrumBuffer c = tone(n, 2);
		c.real[4] += 0.5;
		ComplexSpectrumBuffer orig = tone(n, 2);
		orig.real[4] += 0.5;
		FourierTransform ft = new FourierTransform(n);
		ft.forward(c);
		ft.inverse(c);
		for (int j = 0; j < n; j++) {
			assertEquals(n * orig.real[j], c.real[j], 1e-9);
			assertEquals(n * orig.imag[j], c.imag[j], 1e-9);
		}
	}

	/**
	 * FTUtils mirrors the real transform's half spectrum (bins 0..n/2) into the full one: it must
	 * equal the complex transform of the same real data.
	 */
	@Test
	public void realTransformExpandsToTheComplexOne() {
		int n = 10;
		double[] x = new double[n];
		for (int j = 0; j < n; j++)
			x[j] = Math.sin(j * 0.7) + j % 3;
		ComplexSpectrumBuffer expanded = FTUtils.fourierTransformRealData(x);
		ComplexSpectrumBuffer full = new ComplexSpectrumBuffer();
		full.real = x.clone();
		full.imag = new double[n];
		new FourierTransform(n).transform(full);
		assertEquals(n, expanded.real.length);
		for (int k = 0; k < n; k++) {
			assertEquals(full.real[k], expanded.real[k], 1e-9);
			assertEquals(full.imag[k], expanded.imag[k], 1e-9);
		}
	}
}
