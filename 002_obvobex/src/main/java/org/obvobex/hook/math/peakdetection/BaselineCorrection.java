package org.obvobex.hook.math.peakdetection;

import java.util.Arrays;

import org.obvobex.hook.ComplexSpectrumBuffer;
import org.obvobex.hook.FourierTransform;
import org.obvobex.hook.TridiagonalSolver;
import org.obvobex.hook.math.fft.Convolution;
import org.obvobex.hook.math.util.MathUtils;

/**
 * baseline correction algorithm using Whittaker smoothing
 * 
 */
public class BaselineCorrection {

	private static final boolean isDebug = false;

	
	/**
	 * Whittaker smoothing with differences of the Haar residuals L1 penalization
	 * as an indicator for outliers, i.e. peaks
	 * 
	 * @param signal
	 * @param smoothingParam
	 *            in the range [0, inf[
	 * @return
	 */
	public static double[] haarWhittakerBaselineCorrection(
			double[] signal,
			int level, 
			final double smoothingParam
			) {

		
		double res[] = MathUtils.waveletDerivative(signal, level);

		// Mask value 1 marks baseline points and 0 marks peak points. The mask is passed to the
		// smoother as weights.
		int mask[] = PeakFinders.dietrichBitmask(res);
		
		// Sets the trailing run of peak points to baseline so the fit has weight at the right end.
		// Interior zeros stay. An all-zero mask becomes all ones.
		int i = mask.length - 1;
		while(i >= 0 && mask[i] == 0)
			mask [i--] = 1;
		
		// The result is the fitted baseline, not the corrected signal. Callers subtract it
		// themselves.
		res = TridiagonalSolver.solveTridiagonal(signal, mask, smoothingParam);

		return res;
	}
	
	
	/**
	 * Whittaker smoothing with differences of the Haar residuals L1 penalization
	 * as an indicator for outliers, i.e. peaks
	 * 
	 * @param signal
	 * @param smoothingParam
	 *            in the range [0, inf[
	 * @param baselineMask
	 *            is set to 1 for values belonging to the baseline, but is reset to 0 for
	 *            all other values (result is returned!). 
	 * @return
	 */
	public static double[] haarWhittakerBaselineCorrection(
			double[] signal,
			int[] baselineMask, 
			int level, 
			final double smoothingParam
			) {

		
		double res1[] = MathUtils.waveletDerivative(signal, level);

		int[] mask = PeakFinders.dietrichBitmask(res1);
		
		int i = mask.length - 1;
		while(i >= 0 && mask[i] == 0)
			mask [i--] = 1;
		
		double[] res2 = TridiagonalSolver.solveTridiagonal(signal, mask, smoothingParam);
		
		// Copies signal.length entries, so baselineMask must be at least that long. It receives
		// the mask including the forced trailing ones.
		System.arraycopy(mask, 0, baselineMask, 0, signal.length);

		return res2;
	}
	
	
	
	/**
	 * 2D backGround correction, making use of the Haar wavelet transform to 
	 * identify the baseline in the signal.  
	 * 
	 * @param signal
	 * @param nCol
	 * @param nLin
	 * @param level			Haar level
	 * @param lambda		regularization parameter
	 */
	public static double[] haarWhittakerBaselineCorrection2D(
		final double[] signal, 
		final int nLin, 
		final int nCol,
		final int level, 
		final double lambda
	) {
		
		long t0 = System.currentTimeMillis();
		
		// res first holds the row-corrected signal. The column baselines are then subtracted from
		// it, and at the end it becomes the total baseline.
		double[] res = new double[signal.length];
		
		double row[] = new double[nCol];
		
		/*
		 * correct with respect to the lines
		 */
		for(int l = 0; l < nLin; l++ ) {
			
			// Row l occupies signal[l*nCol] to signal[l*nCol + nCol - 1] (row-major).
			System.arraycopy(signal, l*nCol, row, 0, nCol);
			
			double[] d = MathUtils.waveletDerivative(row, level);

			int[] mask = PeakFinders.dietrichBitmask(d);
			
			int i = mask.length - 1;
			while(i >= 0 && mask[i] == 0) {
				mask [i--] = 1;
			}
			
			double[] bg = TridiagonalSolver.solveTridiagonal(row, mask, lambda);
			
			for(int c = 0; c < nCol; c++ )
				res[ l*nCol + c] = signal[ l*nCol + c] - bg[c];
			
		}
		
		/*
		 * correct with respect to the columns
		 */
		double col[] = new double[nLin];
		// Columns are read from the row-corrected data, so the column fit only sees what the row
		// pass left.
		for(int c = 0; c < nCol; c++ ) {
			for(int l = 0, i = c; l < nLin; l++ ) {
				col[l] = res[i];
				i += nCol;
			}
			
			double[] d = MathUtils.waveletDerivative(col, level);

			int[] mask = PeakFinders.dietrichBitmask(d);
			
			int i = mask.length - 1;
			while(i >= 0 && mask[i] == 0)
				mask [i--] = 1;
			
			double[] bg = TridiagonalSolver.solveTridiagonal(col, mask, lambda);
			
			for(int l = 0, j = c; l < nLin; l++ ) {
				res[j] -= bg[l];
				j += nCol;
			}
		}
		
		// res is signal minus both baselines at this point. This turns it into row fit plus column
		// fit, so the method returns the 2D baseline.
		for(int i = 0; i < res.length; i++)
			res[i] = signal[i] - res[i];
		
		long t1 = System.currentTimeMillis();
		
		return res;
	}

	
	/**
	 * 2D backGround correction, making use of the Haar wavelet transform to 
	 * identify the baseline in the signal. Rows and columns are processed in 
	 * pairs as the real and imaginary parts of a complex signal.   
	 * 
	 * @param signal
	 * @param nCol
	 * @param nLin
	 * @param level			Haar level
	 * @param lambda		regularization parameter
	 */
	public static double[] haarWhittakerBaselineCorrection2DEven(
		final double[] signal, 
		final int nLin, 
		final int nCol, 
		final int level, 
		final double lambda
	) {
		/*
		 * correct with respect to the lines
		 */
		long t0 = System.currentTimeMillis();
		FourierTransform fft = new FourierTransform(nCol);
		
		double[] res = new double[signal.length];
		
		// create Haar filter and transform it to the frequency domain
		ComplexSpectrumBuffer filter = new ComplexSpectrumBuffer();
		filter.real = new double[nCol];
		filter.imag = new double[nCol];
		
		Arrays.fill(filter.real, 0);
		Arrays.fill(filter.imag, 0);
		// Filter of width level: level/2 taps of +c at the start and level/2 taps of -c wrapped at
		// the end, with c = 1/sqrt(2*level). For level 4, c is about 0.354 at indices 0 and 1, and
		// -0.354 at nCol-1 and nCol-2. An odd level loses one tap.
		double haarCoefficient = 1 / (Math.sqrt(level) * Math.sqrt(2));
		for(int i = 0; i < level/2; i++) {
			filter.real[ i ] = haarCoefficient;
			filter.real[ nCol - i - 1 ] = -haarCoefficient;
		}
		
		fft.transform(filter);

		ComplexSpectrumBuffer spec = new ComplexSpectrumBuffer();
		spec.real = new double[nCol];
		spec.imag = new double[nCol];
		
		// Rows 2l and 2l+1 are packed as real and imaginary parts so one complex FFT filters both.
		// With odd nLin the last row keeps 0 in res.
		for(int l = 0; l < nLin/2; l++ ) {
			
			System.arraycopy(signal, 2*l*nCol, spec.real, 0, nCol);
			System.arraycopy(signal, (2*l+1)*nCol, spec.imag, 0, nCol);

			fft.transform(spec);
			// Filtering through the FFT is circular, hence the negative taps wrapped to the end of
			// the filter.
			Convolution.convoluteI(spec, filter);
			fft.inverseTransform(spec);
			
			int[] mask = PeakFinders.dietrichBitmask(spec.real);
			int[] maskI = PeakFinders.dietrichBitmask(spec.imag);

			// Masks come from the filtered data, while the fit must run on the raw rows, so those
			// are reloaded.
			System.arraycopy(signal, 2*l*nCol, spec.real, 0, nCol);
			System.arraycopy(signal, (2*l+1)*nCol, spec.imag, 0, nCol);

			
			// The smoother works in place, leaving each row's baseline in spec.
			spec.real = TridiagonalSolver.solveTridiagonal(spec.real, mask, lambda);
			spec.imag = TridiagonalSolver.solveTridiagonal(spec.imag, maskI, lambda);
			
			for(int c = 0; c < nCol; c++ ) {
				res[ 2*l*nCol + c] = signal[ 2*l*nCol + c] - spec.real[c];
				res[ (2*l+1)*nCol + c] = signal[ (2*l+1)*nCol + c] - spec.imag[c];
			}
			
		}	

		/*
		 * correct with respect to the columns
		 */
		fft = new FourierTransform(nLin);
		// create Haar filter and transform it to the frequency domain
		filter.real = new double[nLin];
		filter.imag = new double[nLin];
		
		Arrays.fill(filter.real, 0);
		Arrays.fill(filter.imag, 0);
		for(int i = 0; i < level/2; i++) {
			filter.real[ i ] = haarCoefficient;
			filter.real[ nLin - i - 1 ] = -haarCoefficient;
		}
		
		fft.transform(filter);

		spec = new ComplexSpectrumBuffer();
		spec.real = new double[nLin];
		spec.imag = new double[nLin];
		
		// Columns 2l and 2l+1 are paired the same way. With odd nCol the last column keeps its
		// row-corrected value.
		for(int l = 0; l < nCol/2; l++ ) {
			
			for(int i=0; i < nLin; i++) {
				spec.real[i] = res[2*l+i*nCol];
				spec.imag[i] = res[(2*l+1)+i*nCol];
			}	
			
			fft.transform(spec);
			Convolution.convoluteI(spec, filter);
			fft.inverseTransform(spec);
			
			int[] mask = PeakFinders.dietrichBitmask(spec.real);
			int[] maskI = PeakFinders.dietrichBitmask(spec.imag);

			for(int i=0; i < nLin; i++) {
				spec.real[i] = res[2*l+i*nCol];
				spec.imag[i] = res[(2*l+1)+i*nCol];
			}	

			spec.real = TridiagonalSolver.solveTridiagonal(spec.real, mask, lambda);
			spec.imag = TridiagonalSolver.solveTridiagonal(spec.imag, maskI, lambda);
			
			for(int i=0; i < nLin; i++) {
				// Gives signal minus the column-corrected value, so res ends as row fit plus
				// column fit.
				res[2*l+i*nCol] = signal[2*l+i*nCol] - (res[2*l+i*nCol] - spec.real[i]);
				res[(2*l+1)+i*nCol] = signal[(2*l+1)+i*nCol] - (res[(2*l+1)+i*nCol] - spec.imag[i]);
			}
		}
		
		
		long t1 = System.currentTimeMillis();
		
		return res;
	}

	
}
