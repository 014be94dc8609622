package org.obvobex.hook;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Complex discrete Fourier transform of any length n, in place. transform (= forward) computes
 * X[k] = sum x[j] exp(-2 pi i j k / n), inverseTransform (= inverse) the same sum with exp(+2 pi i
 * j k / n). Neither is scaled: a forward and an inverse transform give n times the data.
 */
public class FourierTransform {

	private final int n;
	private final DoubleFFT_1D fft;
	private final double[] work;

	public FourierTransform(int n) {
		this.n = n;
		this.fft = new DoubleFFT_1D(n);
		this.work = new double[2 * n];
	}

	/**
	 * Transforms data.real and data.imag, both of length n.
	 */
	public void transform(ComplexSpectrumBuffer data) {
		pack(data);
		fft.complexForward(work);
		unpack(data);
	}

	public void inverseTransform(ComplexSpectrumBuffer data) {
		pack(data);
		fft.complexInverse(work, false);
		unpack(data);
	}

	public void forward(ComplexSpectrumBuffer data) {
		transform(data);
	}

	public void inverse(ComplexSpectrumBuffer data) {
		inverseTransform(data);
	}

	/**
	 * Transforms n complex points stored interleaved (real, imaginary, real...) in an array of
	 * length 2n.
	 */
	public void transform(double[] data) {
		fft.complexForward(data);
	}

	private void pack(ComplexSpectrumBuffer data) {
		for (int i = 0; i < n; i++) {
			work[2 * i] = data.real[i];
			work[2 * i + 1] = data.imag[i];
		}
	}

	private void unpack(ComplexSpectrumBuffer data) {
		for (int i = 0; i < n; i++) {
			data.real[i] = work[2 * i];
			data.imag[i] = work[2 * i + 1];
		}
	}
}
