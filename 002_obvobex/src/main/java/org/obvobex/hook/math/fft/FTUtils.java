package org.obvobex.hook.math.fft;

import org.obvobex.hook.ComplexSpectrumBuffer;
import org.obvobex.hook.FourierTransform;
import org.obvobex.hook.RealFourierTransform;
import org.obvobex.hook.math.util.MathUtils;

/**
 * 2D spectra here are stored row-interleaved, each spectrum row as a row of real parts followed by
 * a row of imaginary parts.
 */
public class FTUtils {

	/**
	 * Reconstruct Two Real Data from one complex FFT
	 * 
	 * @param cArrayS
	 *            data
	 * @param FT_obj_R
	 *            ComplexSpectrumBuffer fty for storing data (will be changed!)
	 * @param FT_obj_I
	 *            ComplexSpectrumBuffer fty for storing data (will be changed!)
	 * 
	 */
	public static void reconstructTwoRealFFT(ComplexSpectrumBuffer cArrayS, ComplexSpectrumBuffer FT_obj_R,
			ComplexSpectrumBuffer FT_obj_I) {

		// If cArrayS holds the transform Z of x + i*y, then X[k] = (Z[k] + conj Z[n-k]) / 2 and
		// Y[k] = (Z[k] - conj Z[n-k]) / 2i. FT_obj_R receives X and FT_obj_I receives Y, and their
		// arrays are replaced with new ones.
		int lengthM = cArrayS.real.length;
	
		FT_obj_R.real = new double[lengthM];
		FT_obj_R.imag = new double[lengthM];
		FT_obj_I.real = new double[lengthM];
		FT_obj_I.imag = new double[lengthM];
	
		// Bin 0 is its own partner, so both DC terms are real.
		FT_obj_R.real[0] = cArrayS.real[0];
		FT_obj_R.imag[0] = 0;
		FT_obj_I.real[0] = cArrayS.imag[0];
		FT_obj_I.imag[0] = 0;
	
		// Each pass fills bin i and its mirror n-i as conjugates. For even n the middle bin is its
		// own mirror, and its imaginary parts come out zero.
		for (int i = 1; i <= lengthM / 2; i++) {
		
			double a_real = 0.5 * (cArrayS.real[i] - cArrayS.real[lengthM - i]);
			double a_imag = 0.5 * (cArrayS.imag[i] + cArrayS.imag[lengthM - i]);
	
			double b_real = 0.5 * (cArrayS.imag[i] - cArrayS.imag[lengthM - i]);
			double b_imag = 0.5 * (cArrayS.real[i] + cArrayS.real[lengthM - i]);
	
			FT_obj_R.real[i] = b_imag;
			FT_obj_R.imag[i] = b_real;
			FT_obj_R.real[lengthM - i] = b_imag;
			FT_obj_R.imag[lengthM - i] = -b_real;
	
			FT_obj_I.real[i] = a_imag;
			FT_obj_I.imag[i] = -a_real;
			FT_obj_I.real[lengthM - i] = a_imag;
			FT_obj_I.imag[lengthM - i] = a_real;
	
		}
	
	}

	/**
	 * Expand the fft in real data from using the real
	 * 
	 * @param cArrayS
	 *            ComplexSpectrumBuffer fty with the right size of the
	 *            to-be-real data
	 * @return Expanded ComplexSpectrumBuffer
	 */
	public static ComplexSpectrumBuffer expandRealFourierTransform(ComplexSpectrumBuffer cArrayS) {

		// n half-spectrum bins become 2*(n-1) bins with X[N-k] = conj X[k]. For n=5, N=8 and bins
		// 5, 6, 7 are the conjugates of 3, 2, 1. n must be at least 2. Bin n-1 is its own partner
		// and is not mirrored.
		int n = cArrayS.real.length;

		ComplexSpectrumBuffer cArray = new ComplexSpectrumBuffer();
		cArray.real = new double[2*(n-1)];
		cArray.imag = new double[cArray.real.length];
		
		System.arraycopy(cArrayS.real, 0, cArray.real, 0, n);
		System.arraycopy(cArrayS.imag, 0, cArray.imag, 0, n);

		for (int i = 1; i < n-1; i++) {
			cArray.real[n+i-1] = cArray.real[n - i-1];
			cArray.imag[n+i-1] = -cArray.imag[n - i-1];
		}

		return cArray;
	}

	/**
	 * Fourier Transform of real Data
	 * 
	 * @param data
	 *            Data which will be fourier transform
	 * @return FourierTransform
	 */
	public static ComplexSpectrumBuffer fourierTransformRealData(double[] data) {

		ComplexSpectrumBuffer cArray = new ComplexSpectrumBuffer();

		// Work on a copy of the data
		data = data.clone();

		// The half spectrum written into cArray is mirrored out to 2*(n-1) bins, n being its bin
		// count.
		RealFourierTransform fft = new RealFourierTransform(data.length);
		fft.transform(data,cArray);
		return FTUtils.expandRealFourierTransform(cArray);
	}

	/**
	 * FourierBackTransform realData.
	 * 
	 * @param cArray
	 *            ComplexSpectrumBuffer fty
	 * @return BackTransformed Data.
	 */
	public static double[] fourierBackTransformRealData(ComplexSpectrumBuffer cArray) {

		FourierTransform ft = new FourierTransform(cArray.real.length);
		ComplexSpectrumBuffer cArrayC = new ComplexSpectrumBuffer();

		// do not change fty_obj itself
		cArrayC.real = (double[]) cArray.real.clone();
		cArrayC.imag = (double[]) cArray.imag.clone();

		ft.inverse(cArrayC);

		// Only the real part is returned, which holds the whole signal when the spectrum is
		// conjugate-symmetric.
		return cArrayC.real;

	}

	
	
	/**
	 * 2D Fourier Transform
	 * 
	 * @param a
	 *            2D data, row by row
	 * @param rows
	 *            number of rows
	 * @param columns
	 *            number of columns
	 * @return Fourier Transformed 2D Array
	 */
	public static double[] fourierTransform2DArray(double[] a, int rows, int columns) {

		// **** Calculate first dimension ****

		int complexDimension = columns / 2 + 1;

		// Only columns/2+1 bins per row are kept, because a real row's spectrum is
		// conjugate-symmetric. The output has 2*rows rows of complexDimension values; a 4x8 input
		// gives 8 rows of 5.
		double[] b = new double[2*rows * complexDimension];

		// Create fty object
		FourierTransform ft = new FourierTransform(columns);
		// Create first part of fty_block (real part)
		ComplexSpectrumBuffer cArray = new ComplexSpectrumBuffer();
		cArray.real = new double[columns];
		cArray.imag = new double[cArray.real.length];
		
		// Create cArraies for reconstructTwoRealFFT (FTUtils)
		ComplexSpectrumBuffer fti1 = new ComplexSpectrumBuffer();
		ComplexSpectrumBuffer fti2 = new ComplexSpectrumBuffer();

		// Two real rows share one complex transform and are separated again. With an odd row count
		// the last input row is never read and its output rows stay zero.
		for (int i1 = 0; i1 < rows / 2; i1++) {

			// reuse memory
			System.arraycopy(a, (2 * i1) * columns, cArray.real, 0, columns);
			System.arraycopy(a, (2 * i1 + 1) * columns, cArray.imag, 0, columns);

			ft.forward(cArray);

			FTUtils.reconstructTwoRealFFT(cArray, fti1, fti2);

			System.arraycopy(fti1.real, 0, b, (4 * i1) * complexDimension, complexDimension);
			System.arraycopy(fti1.imag, 0, b, (4 * i1 + 1) * complexDimension, complexDimension);
			System.arraycopy(fti2.real, 0, b, (4 * i1 + 2) * complexDimension, complexDimension);
			System.arraycopy(fti2.imag, 0, b, (4 * i1 + 3) * complexDimension, complexDimension);

		}

		// **** Calculate second dimension ****

		double[] c = new double[2 * rows * complexDimension];
		// Create fty object
		ft = new FourierTransform(rows);
		cArray.real = new double[rows];
		cArray.imag = new double[cArray.real.length];

		// for column on b (adjacent to c column)
		for (int i1 = 0; i1 < complexDimension; i1++) {
			// Fill fty numbers (column of b is one row of cArray.real)
			for (int i2 = 0; i2 < rows; i2++) {
				// Second pass: each kept column bin is gathered down all rows as complex values,
				// transformed in full, and written back in the same interleaved layout.
				cArray.real[i2] = (double) b[i1 + (2 * i2) * complexDimension];
				cArray.imag[i2] = (double) b[i1 + (2 * i2 + 1) * complexDimension];

			}

			ft.forward(cArray);

			// Fill result in c
			for (int i2 = 0; i2 < rows; i2++) {
				c[i1 + (2 * i2) * complexDimension] = cArray.real[i2];
				c[i1 + (2 * i2 + 1) * complexDimension] = cArray.imag[i2];
			}

		}

		return c;
	}

	/**
	 * 2D Fourier Back Transform - Complete back transform not only half.
	 * 
	 * @param a2Array
	 * @param rows
	 * @param columns
	 * @return 2D-Array
	 */
	public static double[] fourierReverseTransform2DArray(double[] a2Array, int rows, int columns) {
		// rows counts interleaved real and imaginary rows, and columns the kept bins. A 4x8
		// original is passed as rows=8, columns=5 and gives 4 rows of 8.
		double[] b = new double[rows * columns];
		double[] c;

		// **** Calculate second dimension
		int hightdimension = rows / 2;
		int workingDimension = 2 * (columns - 1);

		// Create fty object
		FourierTransform ft = new FourierTransform(hightdimension);
		ComplexSpectrumBuffer cArray = new ComplexSpectrumBuffer();
		cArray.real = new double[hightdimension];
		cArray.imag = new double[cArray.real.length];
		// for every column
		for (int i1 = 0; i1 < columns; i1++) {
			// Fill fty numbers
			for (int i2 = 0; i2 < hightdimension; i2++) {
				// Columns are inverse-transformed first, while every bin is still complex.
				cArray.real[i2] = a2Array[i1 + 2 * i2 * columns];
				cArray.imag[i2] = a2Array[i1 + (2 * i2 + 1) * columns];
			}
			ft.inverse(cArray);
			// Fill result
			for (int i2 = 0; i2 < hightdimension; i2++) {
				b[i1 + 2 * i2 * columns] = cArray.real[i2];
				b[i1 + (2 * i2 + 1) * columns] = cArray.imag[i2];
			}
		}

		// **** Calculate first dimension
		c = new double[hightdimension * workingDimension];

		// Create fty object
		ft = new FourierTransform(workingDimension);
		cArray = new ComplexSpectrumBuffer();
		cArray.real = new double[workingDimension];
		cArray.imag = new double[cArray.real.length];

		// Each step reads one real and one imaginary row. The row spectrum is rebuilt to full
		// length by conjugate mirroring so the inverse yields a real row, and only its real part
		// is kept.
		for (int i1 = 0; i1 < rows; i1 += 2) {

			// fill the numbers of b
			cArray.real[0] = b[(i1) * columns];
			cArray.imag[0] = b[(i1 + 1) * columns];
			// fill the symetric frequencys
			for (int i2 = 1; i2 < columns; i2++) {
				// fill the positive frequencys first
				cArray.real[i2] = b[(i1) * columns + i2];
				cArray.imag[i2] = b[(i1 + 1) * columns + i2];
				// fill the negative frequencys
				cArray.real[workingDimension - i2] = b[(i1) * columns + i2];
				cArray.imag[workingDimension - i2] = -b[(i1 + 1) * columns + i2];

			}

			ft.inverse(cArray);

			// Fill result
			System.arraycopy(cArray.real, 0, c, i1 / 2 * workingDimension, workingDimension);

		}

		// One scaling by 1/(rows/2 * workingDimension) covers both inverse passes; for the 4x8
		// example that is 1/32.
		MathUtils.scaleVectorI(c, 0, workingDimension * hightdimension, 1.0 / (double) (workingDimension * hightdimension));

		return c;
	}

	
}
