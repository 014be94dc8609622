package org.obvobex.hook;

/**
 * Complex data held as two arrays of the same length, the real parts and the imaginary parts.
 * FourierTransform works on it in place.
 */
public class ComplexSpectrumBuffer {

	public double[] real;
	public double[] imag;

}
