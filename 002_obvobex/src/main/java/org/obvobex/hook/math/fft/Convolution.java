package org.obvobex.hook.math.fft;

import org.obvobex.hook.ComplexSpectrumBuffer;
import org.obvobex.hook.FourierTransform;
import org.obvobex.hook.math.functions.ScalarFunction;
import org.obvobex.hook.math.util.MathUtils;

/**
 * Perform Convolution 1D and 2D Jump to sections of interest:
 * 
 * Plain Convolution: <br>
 * {@link #convolutePeriodic(double[], double[])} <br>
 * {@link #calculateConvolutionFactors(ScalarFunction, double, double, int)}
 * <br>
 * {@link #convoluteNonPeriodic(double[], double[])}
 * 
 * Cross Correlation: <br>
 * {@link #crossCorrelation(double[], double[])}
 * 
 * Convolution for sampled wavelet transform: <br>
 * {@link #sampleWavelet(ScalarFunction, double, double, int, double, int)}
 * 
 * 
 * Combination of transforms: <br>
 * {@link #convolute(ComplexSpectrumBuffer, ComplexSpectrumBuffer)}<br>
 * {@link #convoluteI(ComplexSpectrumBuffer, ComplexSpectrumBuffer)}<br>
 * {@link #convolute2DI(double[], double[], int, int)}<br>
 * {@link #convolute2D(double[], double[], int, int)}
 * 
 * Deconvolution: <br>
 * {@link #deconvolute(double[], double[])}
 * 
 */
public class Convolution {

	/**
	 * 
	 * Convolute a periodic vector 
	 * 
	 * 
	 * Convolutes signal and kernel by using the fourier transform.
	 * 
	 * 
	 * @param data
	 *            Data signal
	 * @param kernel
	 *            Kernel for the convolution. If it is shorter than the data,
	 *            it is expanded to the length of the data by inserting zeros
	 *            between its first and its second half
	 * @return Convoluted data
	 */
	public static double[] convolutePeriodic(double[] data, double[] kernel) {
		// A kernel that already has the data's length is used as given; a shorter one is copied
		// into a zeroed array of the data's length.
		double kernelStore[] = kernel;
		int dataL = (int) (data.length);
		int kernelL = (int) (kernel.length);
		
		if (kernelL < dataL) {
			// expand kernel to length of data
			kernelStore = new double[dataL];
			int shift,kHalf;
			
			for (int i = 0; i < kernelStore.length; i++) {
				kernelStore[i] = 0;
			}
			
			// Index 0 is the kernel center. The first half stays at the front and the second half
			// wraps to the end. For kernelL=5 and dataL=8 the result is k0 k1 k2 0 0 0 k3 k4; for
			// kernelL=4 it is k0 k1 0 0 0 0 k2 k3.
			if (kernelL % 2 == 0){
				shift = 0;
				kHalf = kernelL/2;
			}
			else{
				shift = 1;
				kHalf = (kernelL-1)/2;
				kernelStore[0] = kernel[0];
			}
			for (int i = 0; i < kHalf; i++) {
				kernelStore[i+shift] = kernel[i+shift];
				kernelStore[dataL - i-1] = kernel[kernelL - i-1];
			}
		}
		// Define fty-objects which are used for fourier transform.
		ComplexSpectrumBuffer fty = new ComplexSpectrumBuffer();
		// Both real inputs share one complex transform, data as the real part and kernel as the
		// imaginary part, so the two arrays must have equal length. The clones leave the callers'
		// arrays unchanged.
		fty.real = (double[]) data.clone();
		fty.imag = (double[]) kernelStore.clone();

		FourierTransform ft = new FourierTransform(fty.real.length);
		// Forward
		ft.forward(fty);
		
		ComplexSpectrumBuffer fti1 = new ComplexSpectrumBuffer();
		ComplexSpectrumBuffer fti2 = new ComplexSpectrumBuffer();

		// Splits the combined spectrum into the data spectrum (fti1) and the kernel spectrum
		// (fti2).
		FTUtils.reconstructTwoRealFFT(fty, fti1, fti2);
		// *** create convolution

		for (int i = 0; i < fty.real.length; i++) {
			// A pointwise complex product of the spectra gives circular convolution in the signal
			// domain.
			fty.real[i] = (fti1.real[i] * fti2.real[i]) - (fti1.imag[i] * fti2.imag[i]);
			fty.imag[i] = (fti1.imag[i] * fti2.real[i]) + (fti1.real[i] * fti2.imag[i]);
		}

		// Inverse Fourier Transform
		ft.inverse(fty);
		// normalize data with FTlength
		MathUtils.scaleVectorI(fty.real, 0, fty.real.length, 1.0 / (double) fty.real.length);
		return (fty.real);
	}

	/**
	 * Calculation of Convolution-factors for the Convolution of functions
	 * fulfilling f(-x) =f(x), for example symmetric normal distributions.
	 * 
	 * @param shape
	 *            Shape-function of the distribution
	 * @param width
	 *            Argument of the shape-function at the kernel center
	 * @param timeIncrement
	 *            Timeincrement
	 * @param convolutionFactors
	 *            Number of factors for calculation.
	 * @return Convolution factors.
	 */
	public static double[] calculateConvolutionFactors(ScalarFunction shape, double width, double timeIncrement,
			int convolutionFactors) {
		// **** Preparation
		// Define Kernel
		double[] kernelVector = new double[2 * convolutionFactors + 1];
		// *** Fill Kernel
		// First component of kernel

		kernelVector[0] = shape.eval(width);
		
			// Center-first wrap-around layout of length 2*convolutionFactors+1: positive offsets
			// sit at 1..n and negative offsets count back from the end. For convolutionFactors=2
			// this is f(w), f(w+dt), f(w+2dt), f(w-2dt), f(w-dt), the layout
			// expandConvolutionFactors and convolutePeriodic read.
			for (int i = 1; i <= convolutionFactors; i++) {
				kernelVector[i] = shape.eval(width + i * timeIncrement); // Kernel
				kernelVector[kernelVector.length - i] = shape.eval(width - i * timeIncrement);
			}

		return kernelVector;
	}
	
	/**
	 * Fills the same center-first wrap-around layout, with samples dataE/s apart divided by
	 * sqrt(s). factors must stay below dataLength. When dataLength is below 2*factors+1 the two
	 * ends overlap and later writes win.
	 */
	public static double[] sampleWavelet(ScalarFunction motherwavelet, double dataS, double dataE, int factors, double s, int dataLength){
		// **** Preparation
		// *** Fill Kernel
		double[] sampledArray = new double[dataLength];
		
		if(dataLength>2*factors+1){
			for (int i = 0; i < sampledArray.length; i++) {
				sampledArray[i] = 0;
			}
		}
		
		double xIncrement = dataE / s;
		
		double norm = Math.sqrt(s);
		
		
		// First component of kernel
		sampledArray[0] = motherwavelet.eval(dataS) / norm;

		for (int i = 1; i <= factors; i++) {
			sampledArray[i] = motherwavelet.eval(dataS + i * xIncrement) / norm; // Kernel
			sampledArray[sampledArray.length - i] = motherwavelet.eval(dataS - i * xIncrement) / norm;
		}

		return sampledArray;
	}

	/**
	 * Pointwise complex product. The length comes from fti1, so fti2 must be at least as long.
	 * Neither input is changed.
	 */
	public static ComplexSpectrumBuffer convoluteTransforms(ComplexSpectrumBuffer fti1, ComplexSpectrumBuffer fti2) {

		ComplexSpectrumBuffer convolution = new ComplexSpectrumBuffer();
		convolution.real = new double[fti1.real.length];
		convolution.imag = new double[fti1.imag.length];

		for (int i = 0; i < fti1.real.length; i++) {
			convolution.real[i] = fti1.real[i] * fti2.real[i] - (fti1.imag[i] * fti2.imag[i]);
			convolution.imag[i] = fti1.real[i] * fti2.imag[i] + (fti1.imag[i] * fti2.real[i]);
		}
		return convolution;
	}

	/**
	 * 
	 * strange Method for performing a small convolution vector for usage in the
	 * Convolute Non Periodic
	 * 
	 * @param smallConvolution
	 *            Convolution vector
	 * @param size
	 *            Final size
	 * @return Final Convolution vector
	 */
	public static double[] expandConvolutionFactors(double[] smallConvolution, int size) {
		// Places a center-first kernel of length 2m+1 into a zero array of length size. Index 0
		// stays at 0, 1..m stay at 1..m, and the last m go to the end. Kernel c p1 p2 n2 n1 with
		// size 8 becomes c p1 p2 0 0 0 n2 n1. size must be at least 2m+1 or the ends overlap.
		double[] Convolution = new double[size];
		for (int j = 0; j < size; j++)
			Convolution[j] = 0;
		int maxFWM = (smallConvolution.length - 1) / 2;
		Convolution[0] = smallConvolution[0];
		for (int j = 1; j <= maxFWM; j++) {
			Convolution[j] = smallConvolution[j];
			Convolution[Convolution.length - j] = smallConvolution[smallConvolution.length - j];
		}
		return Convolution;
	}

	/**
	 * 
	 * Convolution of data vector with non-periodic boundary condition. Smaller
	 * kernel is zero padded (i.e. in FFT constructed with
	 * expandConvolutionFactors
	 * 
	 * @param data
	 *            Data vector
	 * @param kernel
	 *            Kernel vector
	 * @return Convoluted data
	 */
	public static double[] convoluteNonPeriodic(double[] data, double[] kernel) {
		int dataLength = data.length;
		int kernelLength = kernel.length;
		// The zero padding of kernelLength, rounded up to even, exceeds the kernel half-width.
		// Circular wrap-around then reads only padding, so the first dataLength outputs equal a
		// linear convolution. Example: 100 points and a 21-point kernel give a transform length of
		// 122.
		if (kernelLength % 2 == 1)
			kernelLength = kernelLength + 1;

		ComplexSpectrumBuffer fti = new ComplexSpectrumBuffer();
		fti.real = new double[dataLength + kernelLength];
		System.arraycopy(data, 0, fti.real, 0, data.length);
		for (int i = data.length; i < fti.real.length; i++)
			fti.real[i] = 0;
		fti.imag = expandConvolutionFactors(kernel, fti.real.length);
		
		// Define fty-objects which are used for Fourier transform.
		FourierTransform ft = new FourierTransform(fti.real.length);

		// Forward
		ft.forward(fti);

		ComplexSpectrumBuffer fti1 = new ComplexSpectrumBuffer();
		ComplexSpectrumBuffer fti2 = new ComplexSpectrumBuffer();

		FTUtils.reconstructTwoRealFFT(fti, fti1, fti2);

		// *** convolution
		fti = convoluteTransforms(fti1, fti2);
		ft.inverse(fti);
		// Keep only the first dataLength values
		double[] convDat = new double[dataLength];
		System.arraycopy(fti.real, 0, convDat, 0, convDat.length);

		MathUtils.scaleVectorI(convDat, 0, convDat.length, 1.0 / (double) fti.real.length);

		return convDat;

	}

	/**
	 * 
	 * @param data Data
	 * @param kernel  Kernel 
	 * @return **periodic!**Correlated data
	 */
	 
	public static double[] crossCorrelation(double[] data, double[] kernel) {

		ComplexSpectrumBuffer fty = new ComplexSpectrumBuffer();
		// This uses the same packing as convolutePeriodic, so kernel must have the data's length;
		// no wrap-around layout or padding is applied.
		fty.real = (double[]) data.clone();
		fty.imag = (double[]) kernel.clone();

		FourierTransform ft = new FourierTransform(data.length);
		// Forward Fourier Transform
		ft.forward(fty);

		ComplexSpectrumBuffer fti1 = new ComplexSpectrumBuffer();
		ComplexSpectrumBuffer fti2 = new ComplexSpectrumBuffer();

		FTUtils.reconstructTwoRealFFT(fty, fti1, fti2);

		// *** convolution
		for (int i = 0; i < fty.real.length; i++) {
			// The conjugate of the data spectrum times the kernel spectrum gives circular
			// correlation, not convolution.
			fty.real[i] = fti1.real[i] * fti2.real[i] + (fti1.imag[i] * fti2.imag[i]);
			fty.imag[i] = fti1.real[i] * fti2.imag[i] - (fti1.imag[i] * fti2.real[i]);
		}
		// Inverse Fourier Transform
		ft.inverse(fty);
		// normalize data with FTlength
		MathUtils.scaleVectorI(fty.real, 0, fty.real.length, 1.0 / (double) fty.real.length);
		return fty.real;
	}

	/**
	 * Deconvolution by division of the fourier transforms.
	 * 
	 * @param dataS
	 *            Data
	 * @param kernelS
	 *            Kernel
	 * @return Deconvoluted signals.
	 */
	public static double[] deconvolute(double[] dataS, double kernelS[]) {
		// **** Preparation
		// Define fty-objects which are used for Fourier transform.

		ComplexSpectrumBuffer fty = new ComplexSpectrumBuffer();
		// Data and kernel share one complex transform and must have equal length.
		fty.real = (double[]) dataS.clone();
		fty.imag = (double[]) kernelS.clone();

		FourierTransform ft = new FourierTransform(dataS.length);

		// *** Deconvolution
		// Forward Fourier Transform
		ft.forward(fty);

		ComplexSpectrumBuffer fti1 = new ComplexSpectrumBuffer();
		ComplexSpectrumBuffer fti2 = new ComplexSpectrumBuffer();

		FTUtils.reconstructTwoRealFFT(fty, fti1, fti2);

		double denominator;

		for (int i = 0; i < fty.real.length; i++) {

			// Multiplying by the conjugate and dividing by |K|^2 equals dividing the data spectrum
			// by the kernel spectrum. A kernel frequency with zero magnitude makes the denominator
			// 0 and produces NaN or Infinity, not an exception.
			denominator = (fti2.real[i] * fti2.real[i])
					+ (fti2.imag[i] * fti2.imag[i]);

			fty.real[i] = ((fti1.real[i] * fti2.real[i]) + (fti1.imag[i] * fti2.imag[i])) / denominator;

			fty.imag[i] = ((fti1.imag[i] * fti2.real[i]) - (fti1.real[i] * fti2.imag[i])) / denominator;

		}

		// Inverse Fourier Transform
		ft.inverse(fty);
		MathUtils.scaleVectorI(fty.real, 0, fty.real.length, 1.0 / (double) fty.real.length);

		return fty.real;

	}

	/**
	 * Combination of 2 Complexbuffers by performing convolution.
	 * 
	 * @param fti1
	 * @param fti2
	 * @return Result ComplexSpectrumBuffer
	 */
	public static ComplexSpectrumBuffer convolute(ComplexSpectrumBuffer fti1, ComplexSpectrumBuffer fti2) {
		// Same product as convoluteTransforms; the result is a new buffer and neither input
		// changes.
		final int length = fti1.real.length;
		final ComplexSpectrumBuffer result = new ComplexSpectrumBuffer();
		result.real = new double[length];
		result.imag = new double[length];
		for (int i = 0; i < length; i++) {
			result.real[i] = (fti1.real[i] * fti2.real[i]) - (fti1.imag[i] * fti2.imag[i]);
			result.imag[i] = (fti1.real[i] * fti2.imag[i]) + (fti1.imag[i] * fti2.real[i]);
		}
		
		return result;
	}

	/**
	 * Combination of 2 Complexbuffers by performing convolution (fti1 will be
	 * changed).
	 * 
	 * @param fti1
	 * @param fti2
	 */

	public static void convoluteI(ComplexSpectrumBuffer fti1, ComplexSpectrumBuffer fti2) {
		final int lenght = fti1.real.length;
		for (int i = 0; i < lenght; i++) {
			// Both parts go into locals before writing back, because the imaginary part still
			// needs the old fti1.real[i]. This also keeps the result right when fti1 and fti2 are
			// the same buffer.
			final double real = (fti1.real[i] * fti2.real[i]) - (fti1.imag[i] * fti2.imag[i]);
			final double imag = (fti1.real[i] * fti2.imag[i]) + (fti1.imag[i] * fti2.real[i]);
			fti1.real[i] = real;
			fti1.imag[i] = imag;
		}
	}
	
	/**
	 * Performs a 2D Convolution on a 2D FourierStore as a FourierBackTransform. FourierStore is not changed, i.e.
	 * a copy of FourierStore is produced.
	 * @param fourierStore 2D FourierStore
	 * @param convolution 2D Convolution
	 * @param nfid_y Size of FourierStore 
	 * @param nfid_x
	 * @return 2D Convolution
	 */
	public static double[] convolute2D(double[] fourierStore, double[] convolution, int nfid_y, int nfid_x){
		// Only the store is cloned; convolution is only read, so neither argument changes.
		double[] result =  fourierStore.clone() ;

		convolute2DI(result, convolution, nfid_y, nfid_x);
		
		return result;
	}
	
	/**
	 * Performs a 2D Convolution on a 2D FourierStore as a FourierBackTransform. FourierStore is changed.
	 * @param fourierStore 2D FourierStore
	 * @param convolution 2D Convolution
	 * @param nfid_y Size of FourierStore 
	 * @param nfid_x
	 */

	public static void convolute2DI(double[] fourierStore, double[] convolution, int nfid_y, int nfid_x){
		double real, imag;
				
		// Rows alternate: row 2i holds real parts and row 2i+1 the imaginary parts of one spectrum
		// row, each nfid_x wide, so nfid_y counts both. An odd nfid_y leaves the last row
		// untouched.
		for (int i = 0; i < nfid_y / 2; i++) {

			for (int j = 0; j < nfid_x; j++) {
				// Both values are read before either is written, since the imaginary product needs
				// the original real row.
				real = fourierStore[2 * i * nfid_x + j]
						* convolution[2 * i * nfid_x + j]
						- fourierStore[(2 * i + 1) * nfid_x + j]
						* convolution[(2 * i + 1) * nfid_x + j];
				imag = fourierStore[2 * i * nfid_x + j]
						* convolution[(2 * i + 1) * nfid_x + j]
						+ fourierStore[(2 * i + 1) * nfid_x + j]
						* convolution[2 * i * nfid_x + j];

				fourierStore[2 * i * nfid_x + j] = real;
				fourierStore[(2 * i + 1) * nfid_x + j] = imag;

			}
		}
	}

}
