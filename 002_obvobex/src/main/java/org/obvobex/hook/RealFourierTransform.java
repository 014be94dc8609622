package org.obvobex.hook;

/**
 * Fourier transform of n real values, with the sign convention of FourierTransform. It keeps the
 * non-redundant half: bins 0 to n/2 (n/2 + 1 values), the others being their complex conjugates.
 */
public class RealFourierTransform {

	private final int n;
	private final FourierTransform fft;

	public RealFourierTransform(int n) {
		this.n = n;
		this.fft = new FourierTransform(n);
	}

	/**
	 * Puts the half spectrum of data (length n) in new arrays out.real and out.imag.
	 */
	public void transform(double[] data, ComplexSpectrumBuffer out) {
		ComplexSpectrumBuffer full = new ComplexSpectrumBuffer();
		full.real = data.clone();
		full.imag = new double[n];
		fft.transform(full);
		out.real = new double[n / 2 + 1];
		out.imag = new double[n / 2 + 1];
		System.arraycopy(full.real, 0, out.real, 0, n / 2 + 1);
		System.arraycopy(full.imag, 0, out.imag, 0, n / 2 + 1);
	}
}
