/*
 * Static numeric helpers: a mean with a median-deviation spread, pairwise sums, min and max, FFT
 * convolution with a step kernel, in-place scaling and binomial rows. Both convolution methods put
 * the data in real and the kernel in imag, run one forward transform, split the result with
 * TaskSlot.splitSymmetric, multiply the two parts pointwise as complex numbers and
 * inverse-transform. The class extends ComplexSpectrumBuffer so its instances can carry those
 * arrays.
 */
package org.obvobex.hook.math;

import app.workpool.TaskSlot;
import org.obvobex.hook.ComplexSpectrumBuffer;
import org.obvobex.hook.FourierTransform;

public class SignalUtils extends ComplexSpectrumBuffer {

	public static double[] meanAndSigma(double[] data, int offset, int length) {
		// mean and median-based estimate of the standard deviation;
		// values are read from the start of data, the offset is not applied
		double sumsq = 0.0;
		double res[] = new double[length];
		for(int i=0;i<length;i++)
			sumsq += data[i];
		double mean = sumsq / (double)length;

		for(int i=0;i<length;i++)
			res[i] = Math.abs(data[i] - mean);

		java.util.Arrays.sort(res);
		double sigma;
		// Sigma is the median absolute deviation divided by 0.6745. For {1,2,3,4,5} the mean is 3,
		// the sorted deviations are {0,1,1,2,2} and sigma is 1/0.6745, about 1.483.
		if((length & 1) == 1)
			sigma = res[(length-1)/2]/0.6745;
		else
			sigma = 0.5*(res[length/2]+res[length/2-1])/0.6745;
		double[] ret;
		ret = new double[2];
		ret[0] = mean;
		ret[1] = sigma;
		return ret;
	}

	/**
	 *
	 * @param p double[]
	 * @param dx double
	 * @param offset int
	 * @param length int
	 * @return double
	 */
	public static double averageAdjacentPairs(double[] p, double dx, int offset, int length){
		double integral=0;
		// Adds every adjacent pair in p[offset..offset+length-1] and halves the total. For
		// p={1,2,3} and length 3 this gives (3+5)/2=4; a length below 2 gives 0.
		for(int i=0;i<length-1;i++){
			integral+=(p[i+offset+1]+p[i+offset]);
		}
		return integral*0.5;
	}

	public static double[] minMax(double [] data) {
		double[] ret=new double[2];
		// An empty array returns {Double.MAX_VALUE, -Double.MAX_VALUE}, and NaN entries never pass
		// either comparison.
		ret[0]=Double.MAX_VALUE;
		ret[1]=-Double.MAX_VALUE;
		for (int i=0;i<data.length;i++) {
			if (data[i] < ret[0]) ret[0]=data[i];
			if (data[i] > ret[1]) ret[1]=data[i];
		}
		return ret;
	}

	/**
	 * Provide derivative of FID using FFT
	 * @param data double[]
	 * @param derivativeOrder int
	 */
	public static double[] convolveWithKernel(double[] data, int derivativeOrder){
		double[] kernel = new double[data.length];
		int  kernelLength = kernel.length;
		for (int i = 0; i < kernel.length; i++) {
			kernel[i] = 0.0;
		}
		// The first derivativeOrder entries get 1/sqrt(2*order) and the last derivativeOrder
		// entries its negative, so order 2 gives 0.5 and -0.5.
		double value = 1.0/(Math.sqrt(derivativeOrder)*Math.sqrt(2.0));
		for (int i = 0; i < derivativeOrder; i++) {
			kernel[i] = value ;
			kernel[kernelLength-i-1] = -1.0*value;
		}
		//Padding  to avoid cyclic convolution problem
		if (kernelLength%2 == 1) kernelLength++;
		//Append zeros to the time domain data
		SignalUtils fidSplit=new SignalUtils();
		fidSplit.real=new double[data.length+kernelLength];
		System.arraycopy(data, 0, fidSplit.real, 0, data.length);
		for (int i=data.length; i<fidSplit.real.length;i++) fidSplit.real[i] = 0.0;
		//Append zeros to the filter/kernels
		double[] kernelZeros=new double[fidSplit.real.length];
		for (int i=0; i<kernelZeros.length; i++) kernelZeros[i] = 0.0;
		int N = kernelZeros.length;
		int NN = kernel.length;
		int n2 = (NN-1)/2;

		//Centering kernel
		kernelZeros[0] = kernel[0];
		// The kernel is wrapped around index 0: kernel[0..n2] stays at the front and
		// kernel[NN-n2..NN-1] moves to the end of the padded array.
		for (int i=1; i<=n2; i++) {
			kernelZeros[i] = kernel[i];
			kernelZeros[N-i] = kernel[NN-i];
		}
		fidSplit.imag = kernelZeros;

		// Performing Fourier transform
		FourierTransform bestFFT = new FourierTransform(fidSplit.real.length);
		bestFFT.forward(fidSplit);

		// Convolution in the Fourier domain
		SignalUtils fidSplitAligned = new SignalUtils();
		SignalUtils kernZerosAligned = new SignalUtils();
		TaskSlot.splitSymmetric(fidSplit, fidSplitAligned, kernZerosAligned);
		// make convolution
		SignalUtils newFidSplit = new SignalUtils();
		newFidSplit.real = new double[fidSplitAligned.real.length];
		newFidSplit.imag = new double[fidSplitAligned.imag.length];
		for (int i=0; i<fidSplitAligned.real.length; i++) {
			newFidSplit.real[i] = (fidSplitAligned.real[i]*kernZerosAligned.real[i] -
						   fidSplitAligned.imag[i]*kernZerosAligned.imag[i] );
			newFidSplit.imag[i] = (fidSplitAligned.real[i]*kernZerosAligned.imag[i] +
						   fidSplitAligned.imag[i]*kernZerosAligned.real[i] );
		}

		//Inverse Fourier transform to get de convolved FID
		bestFFT.inverse(newFidSplit);
		double [] derivativeFID = new double[data.length];
		System.arraycopy(newFidSplit.real, 0, derivativeFID, 0, derivativeFID.length);
		//normalize data
		int normalizeFactor = derivativeFID.length;
		double normalization = 1.0/derivativeFID.length;
		double[] unscaledFID = (double[]) derivativeFID.clone();
		scaleRange(derivativeFID, 0, normalizeFactor, normalization);
		return derivativeFID;
	}

	public static double[] convolveFft(double[] data, int derivativeOrder, int numSmoothing) {
		//Creates kernel

		int dataLength = (int)data.length;
		double[] arraySmoothingKernel =new double[dataLength] ;
		// There is no padding here, so the transform has data.length points and the convolution is
		// circular.
		java.util.Arrays.fill(arraySmoothingKernel, 0.0);
		double value = 1.0 / (Math.sqrt(derivativeOrder) * Math.sqrt(2.0));
		for (int i = 0; i < derivativeOrder; i++) {
			arraySmoothingKernel[i] = value;
			arraySmoothingKernel[dataLength-i-1] = -1.0*value;
		}
		SignalUtils fidSplit=new SignalUtils();
		fidSplit.real = (double[]) data.clone();
		fidSplit.imag = arraySmoothingKernel;

		// making fft
		FourierTransform bestFFT = new FourierTransform(dataLength);
		bestFFT.forward(fidSplit);

 		SignalUtils newFidSplit = new SignalUtils();
		SignalUtils kernZerosAligned = new SignalUtils();
		TaskSlot.splitSymmetric(fidSplit, newFidSplit, kernZerosAligned);
		double real,imag;
	// Each pass multiplies the spectrum by the kernel spectrum again, so numSmoothing passes apply
	// the kernel that many times. The temporaries are needed because the new imaginary part uses
	// the old real value.
	for (int smoothIndex = 0; smoothIndex < numSmoothing; smoothIndex++) {
			// make convolution
			for (int i = 0; i < dataLength; i++) {
				 real = (newFidSplit.real[i]*kernZerosAligned.real[i] -
								newFidSplit.imag[i]*kernZerosAligned.imag[i]);
				 imag = (newFidSplit.real[i]*kernZerosAligned.imag[i] +
								newFidSplit.imag[i]*kernZerosAligned.real[i]);
				 newFidSplit.real[i] = real;
				 newFidSplit.imag[i] = imag;
			}
		}
		//Inverse Fourier transform to get de convolved FID
		bestFFT.inverse(newFidSplit);
		// The real part is returned as is, without the 1/N scaling used in convolveWithKernel.
		return newFidSplit.real;
	}

	public static void scaleRange(double[] a, int first, int last, double value) {
		int i;
		// last is a count, not an end index, so scaleRange(a, 2, 3, v) scales a[2], a[3] and a[4].
		for (i = 0; i < last; i++)
			a[first+i] *= value;
	}

	public static int[] binomialRow(int k) {
		if (k < 0)
			return null;

		int[] res = new int[k + 1];

		res[0] = 1;

		for (int i = 1; i < res.length; i++) {
			// Uses C(k,i) = C(k,i-1)*(k+1-i)/i, multiplying before dividing so the division is
			// exact; k=4 gives 1, 4, 6, 4, 1.
			res[i] = res[i - 1] * (k + 1 - i) / i;
		}

		return res;
	}
}
