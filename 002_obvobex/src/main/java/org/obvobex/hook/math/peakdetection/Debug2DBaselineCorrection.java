/*
 * Fills a 32×32 grid with random values in [1, 2), estimates a background by Whittaker smoothing
 * row pairs and then column pairs with all-ones masks, so no point is treated as a peak, and
 * writes row, column, input, input minus estimate and estimate per point to 2d.dat.
 */
package org.obvobex.hook.math.peakdetection;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;

import org.obvobex.hook.ComplexSpectrumBuffer;
import org.obvobex.hook.TridiagonalSolver;

public class Debug2DBaselineCorrection {
	public static void main(String[] args) {
		final int nCol = 32;
		final int nLin = 32;
		final double lambda = 100;
		
		double[] s = new double[nCol*nLin];
		
		for(int i = 0; i < s.length; i++)
			s[i] = 1 + Math.random();
		
		double[] bl = haarWhittakerBaselineCorrection2DEven(s, nLin, nCol, lambda);
	
		double[] c = new double[nCol*nLin];
		
		for(int i = 0; i < c.length; i++) 
			c[i] = s[i] - bl[i];
		
		try {
			PrintStream p = new PrintStream("2d.dat");
			
			for(int i = 0; i < nLin; i++) {
				for(int j = 0; j < nCol; j++) {
					p.println(i + "\t" + j + "\t" + s[i*nCol+j] + "\t" + c[i*nCol+j] + "\t" + bl[i*nCol+j]);
				}
			}
			p.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 2D backGround correction using Whittaker smoothing on line pairs and 
	 * column pairs with fixed masks.  
	 * 
	 * @param signal
	 * @param nCol
	 * @param nLin
	 * @param lambda		regularization parameter
	 */
	public static double[] haarWhittakerBaselineCorrection2DEven(
		final double[] signal, 
		final int nLin, 
		final int nCol,
		final double lambda
	) {
		
		long t0 = System.currentTimeMillis();
		
		double[] res = new double[signal.length];
		
		ComplexSpectrumBuffer row = new ComplexSpectrumBuffer();
		row.real = new double[nCol];
		row.imag = new double[nCol];
		
		// These masks are filled once and shared by every row pair.
		int[] maskReal = new int[nCol];
		Arrays.fill(maskReal, 1);
		int[] maskImag = new int[nCol];
		Arrays.fill(maskImag, 1);
		
		// Rows go two at a time, even into real and odd into imag; with an odd nLin the last row
		// is skipped and its res entries stay 0 for the column pass.
		for(int l = 0; l < nLin/2; l++ ) {
			
			System.arraycopy(signal, 2*l*nCol, row.real, 0, nCol);
			System.arraycopy(signal, (2*l+1)*nCol, row.imag, 0, nCol);
			
			row.real = TridiagonalSolver.solveTridiagonal(row.real, maskReal, lambda);
			row.imag = TridiagonalSolver.solveTridiagonal(row.imag, maskImag, lambda);
			
			for(int c = 0; c < nCol; c++ ) {
				// res now holds each row's residual, the signal minus its row-wise smooth curve.
				res[ 2*l*nCol + c] = signal[ 2*l*nCol + c] - row.real[c];
				res[ (2*l+1)*nCol + c] = signal[ (2*l+1)*nCol + c] - row.imag[c];
			}
		}
		
		/*
		 * correct with respect to the columns
		 */
		int[] colMaskReal = new int[nLin];
		int[] colMaskImag = new int[nLin];
		Arrays.fill(colMaskReal, 1);
		Arrays.fill(colMaskImag, 1);

		ComplexSpectrumBuffer col = new ComplexSpectrumBuffer();
		col.real = new double[nLin];
		col.imag = new double[nLin];
		
		// Columns are paired the same way; with an odd nCol the last column keeps only its row
		// residual.
		for(int c = 0; c < nCol/2; c++ ) {
			for(int l=0; l < nLin; l++) {
				col.real[l] = res[2*c+l*nCol];
				col.imag[l] = res[(2*c+1)+l*nCol];
			}	
			
			col.real = TridiagonalSolver.solveTridiagonal(col.real, colMaskReal, lambda);
			col.imag = TridiagonalSolver.solveTridiagonal(col.imag, colMaskImag, lambda);
			
			for(int l = 0; l < nLin; l++ ) {
				// signal − (residual − column smooth) equals row smooth plus column smooth; signal
				// 3, row smooth 2 (residual 1) and column smooth 0.25 give 2.25.
				res[2*c+l*nCol] = signal[2*c+l*nCol] - (res[2*c+l*nCol] - col.real[l]);
				res[(2*c+1)+l*nCol] = signal[(2*c+1)+l*nCol] - (res[(2*c+1)+l*nCol] - col.imag[l]);
			}
		}
			
		long t1 = System.currentTimeMillis();
		
		System.out.println("elapsed = " + (t1-t0)/1000.0 + " ms");
		
		return res;
	}
	
	
}
