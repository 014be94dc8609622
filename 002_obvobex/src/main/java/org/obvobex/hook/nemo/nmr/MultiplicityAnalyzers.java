package org.obvobex.hook.nemo.nmr;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Arrays;

import org.obvobex.hook.ComplexSpectrumBuffer;
import org.obvobex.hook.FourierTransform;
import org.obvobex.hook.math.fft.Convolution;
import org.obvobex.hook.math.util.MathUtils;

public class MultiplicityAnalyzers {

	public static final boolean isDebug = false;
	public static final int maxExtrema = 64;

	/**
	 * Applies the ACCA method on a local array,
	 * 'local' means that array is part of a larger spectrum defined by offset and width
	 * @param data double[]
	 * @param left int
	 * @param width int
	 * @param margin int
	 * @return null || int[] returns null if any of the steps failes e.g. if the golotvin backtracking algorithm does 
	 * 			             not find enough compatible combinations of intensities or js
	 * 			      int[] if all steps succeed the list of coupling constants in x coordinates are returned
	 */
	public static int[] accaMethod(double[] data, int left, int width, int margin) {
		
		double[] sym = new double[width];
		for (int i=0; i < sym.length; i++) {
			// This averages each point with its mirror, which forces the window to be symmetric
			// about its middle.
			sym[i] = 0.5 * (data[left + i] + data[left + width - 1 - i]);
		}
		double[] mavar = MathUtils.getAverageAndVariance(sym, 0, sym.length);
		
		try {
			// Writes the symmetrised window to symmetric.dat in the working directory on every
			// call.
			PrintStream pr = new PrintStream("symmetric.dat");
			for (int i=0; i < sym.length; i++) {
				pr.println(i + "\t" + sym[i]);
			}
			pr.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		double[] d = MathUtils.waveletDerivative(sym, 1, 2);
		
		int[] y = new int[width];
		int ext = 0;
		// Each run of negative derivative above the mean intensity yields one extremum, the
		// maximum between the run's start and end. There are fewer runs than width points.
		for (int i=1; i < width; i++) {
			if (d[i] < 0 && sym[i] > mavar[0]) {
				int start = i;
				while(i < width - 1) {
					i++;
					if (!(d[i] < 0)) {
						break;
					} 
				}
				y[ext++] = MathUtils.findGlobalMaximumIndex(sym, start, i);
			}
		}
		
		if (ext == 0) return null;
		
		int[] lows = new int[ext];
		int[] highs = new int[ext];

		for (int i = 0; i < ext; i++) {
			// Intensities are taken relative to the first extremum, so its own range is always
			// 1..1.
			double r = sym[y[i]]/sym[y[0]];
			// allowed range of the relative intensity: -15% to +15%
			lows[i] = (int)Math.round(r * 0.85);
			// Rounding keeps the range narrow. For r = 2.0, both 1.7 and 2.3 round to 2, so only 2
			// is tried.
			highs[i] = (int)Math.round(r * 1.15);
		}
		//intensities tried during backtracking
		int[] x = new int[ext]; 
		//positions of the extrema
		int[] z = new int[ext];
		System.arraycopy(y, 0, z, 0, ext);
		//o is null if no solution is found
		int[] o;
		// Only half of the positions are chosen, because each choice is mirrored. ext = 4 gives
		// maxDepth 1, and ext = 5 gives maxDepth 2, which includes the centre.
		if ((o=golotvinBacktrackIntensities(lows, highs, x, 0, ext%2 == 0 ? ext/2 - 1 : (ext-1)/2, z)) != null) {
			int[] couplings = o;
			Arrays.sort(couplings, 0, couplings.length);
			System.out.println("coupling constants: " + couplings.length);
            for (int i=0; i < couplings.length; i++) {
				System.out.println("J[" + i + "]=" + couplings[i]);
			}
            //operate on the normalized symmetric data
            double[] sym_tr = sym;
            MathUtils.normalizeDataI(sym_tr);
            //advanced J-doubling
            advancedJDoubling(sym_tr, couplings, margin);
            return couplings;
		}
		return o;
	}
	
	/**
	 * 
	 * private to this class, assists in finding a solution to the array of upper and lower limits for intensities
	 * 
	 * 
	 * @param low
	 * @param high
	 * @param articifialIntensity
	 * @param depth current index of the arrays for which a solutions has to be found
	 * @param maxDepth max value of depth
	 * @param positions helper int[] that contains the "positions" of extrema for Hoyes algorithm
	 * @return null if no solution was found int[] if solution was found
	 */
	private static int[] golotvinBacktrackIntensities (int[] low, int[] high, int[] articifialIntensity, int depth, int maxDepth, int[] positions) {
		//start at lower endpoint
		for (int i = low[depth]; i <= high[depth]; i++) {
			articifialIntensity[depth] = i;
			// The choice is mirrored to keep the intensity pattern symmetric.
			articifialIntensity[articifialIntensity.length - depth - 1] = articifialIntensity[depth];
			if (depth == maxDepth) {//a solution is found, if sum of intensities == 2^x, otherwise not 
				int sum = 0;
				for (int j=0; j < articifialIntensity.length; j++) {
					sum += articifialIntensity[j];
				}
				double e = Math.log(sum)/Math.log(2);
				int f = (int)Math.round(e);
				// A first-order multiplet of n couplings has 2^n lines in total. For example,
				// 1,3,3,1 sums to 8, which means 3 couplings.
				if (f >= 1 && Math.abs(f-e) < 1.0e-12) {
					int[] b;
					if ((b = hoyesAlgorithm(f, positions, articifialIntensity)) != null) {
						return b;
					}
				}
			} else {
				int[] b;
				//if b is null a solution is not found
				if ((b = golotvinBacktrackIntensities(low, high, articifialIntensity, depth + 1, maxDepth, positions)) != null) { 
					return b; 
				}
			} 
		}
		return null;
	}
	
	/**
	 * @param tmp int tmp is the number of coupling constants (2^tmp lines)
	 * @param b int[] array with single value for each singlet with positions (already sorted low to high)
	 * @param orig int[] array with intensities that were frozen from golotvinBacktrack...
	 * @return null || int[]
	 */
	public static int[] hoyesAlgorithm (int tmp, int[]  b, int[] orig) {

		int i, j, g, pk;
		// Expects tmp >= 1 and at least two positions. The intensities in orig must sum to exactly
		// 2^tmp, so obs is filled completely.
		int maxlines = (int)Math.pow(2, tmp);
		int[] obs = new int[maxlines];
		j = 0;
		for (i = 0; i < b.length; i++) {
			for (pk = 0; pk < orig[i]; pk++) {
				// obs lists one entry per line, giving the index of the extremum that line belongs
				// to.
				obs[j] = i;
				j++;
			}
		}
		
		int[] truLin = new int[maxlines];
		Arrays.fill(truLin, 0);
		// The first two lines, b[0] and b[0]+J1, are explained from the start.
		truLin[1] = 1;
		truLin[0] = 1;

		int u = 2;
		int genSum = 0;
		int k = 0;
		
		int[] pJ = new int[tmp];
		k++;
		pJ[0] = b[1] - b[0];

		while (k < tmp  && u < Math.pow(2, tmp)) {
			for (pk = 0; truLin[pk] == 1; pk++)
				;
			// The next J is the distance from b[0] to the first line not yet explained.
			pJ[k++] = b[obs[pk]] - b[0];
			truLin[pk] = 1;
			u++;
			// For each subset i of the earlier Js (as bits) plus the newest J, one free line at
			// that summed position is marked as explained.
			for (i = 1; i < (int) (Math.pow (2.0, k - 1)); i++) {
				genSum = pJ[k - 1];
				for (j = 0; j < k; j++) {
					g = 1;
					g <<= j;
					g = g & i;
					genSum += (g != 0 ? pJ[j] : 0);
				}
				genSum += b[0];
				for (j = 0; j < b.length; j++) {
					if (b[j] == genSum) {
						/* March forward to next free
						 * maximum, to mark it as well
						 */
						for (pk = 0; (pk < maxlines) && (obs[pk] != j); pk++)
							;
						for (; (pk < maxlines) && (obs[pk] == j); pk++)
							if (truLin[pk] == 0) {
								truLin[pk] = 1;
								u++;
								break;
							}
						break;
					}
				}
			}
		}
		// Returns null unless all tmp couplings were found.
		if (k != tmp) {
			return null;
		}
		return pJ;
	}
	
	/**
	 * Doubles Js by calculating NIT scores for each candidate
	 * 
	 * @param data
	 * @param jpt
	 * @param margin
	 */
	public static void advancedJDoubling (double[] data, int[] jpt, int margin) {
		//copy to be sorted jpt values original in jpt are in order of appearence of corresponding singlets
		int[] jptSort = (int[])jpt.clone();
		Arrays.sort(jptSort);
		//remove double values 
		int realJ = 1;
		// Removes duplicates from the sorted copy, and realJ counts the unique values. An empty
		// jpt throws at jptSort[0].
		for (int i=1; i < jpt.length; i++) {
			if (jptSort[i] != jptSort[realJ - 1]) {
				jptSort[realJ++] = jptSort[i];
			}
		}
			
		// Clamped to at least 1, because getWorkArrayLength divides by this value.
		int leftMostJ = Math.max(1, jptSort[0] - margin);
		int rightMostJ = jptSort[realJ - 1] + margin;
		
		int L = getWorkArrayLength(data.length, leftMostJ, rightMostJ);
		
		double[] work = new double[L];
		Arrays.fill(work, 0);
		
		System.arraycopy(data, 0, work, 0, data.length);
		
		recurseJDoubling(work, data.length, jptSort, realJ, margin);
		
	}
	
	/**
	 * The result is a power of two at least four times the covering length. For example, width
	 * 100, min 5 and max 20 give 105, then ceil(log2) = 7, plus 2, which is 512.
	 */
	private static int getWorkArrayLength(int width, int delFBinMin, int delFBinMax) {
		int C = 3*delFBinMax + 1;
		//estimate L from data width
		int L = (int)Math.ceil((double)width / (double)delFBinMin) + 1;
		L *= delFBinMin;
	    //if < 3*delFBinMin + 1 we set L equal to it
	    if (L < 3*delFBinMin + 1) {
	        L = 3*delFBinMin + 1;
	    }
	    //if L is < C  L is set to C
	    if (L < C) {
	        L = C;
	    }
	    //estimate L2
	    int L2 = (int)Math.ceil(Math.log(L)/Math.log(2));
	    //set L2 to be two power orders larger
	    L2 += 2;
	    return (int)Math.pow(2, L2);
	}
	
	/**
	 * @param shFreq margin around the largest coupling constant in which training windows are tried
	 */
	private static void recurseJDoubling(double[] work, int origwidth, int[] jpt, int jptLen, int shFreq) {
		
		if (jptLen == 0) {
			return;
		}
		
		int L = work.length;
		FourierTransform TI = new FourierTransform(L);
		ComplexSpectrumBuffer cWork = new ComplexSpectrumBuffer();
		cWork.real = (double[])work.clone();
		cWork.imag = new double[L];
		Arrays.fill(cWork.imag, 0);
		TI.forward(cWork);
		
		ComplexSpectrumBuffer cRead;
		cRead = new ComplexSpectrumBuffer();
		cRead.real = new double[L];
		cRead.imag = new double[L];
		
		//size of training window is changed
		int mnr = jpt[jptLen - 1];
		
		// The candidate spacings are mnr ± shFreq, never below 1.
		int ztrolebelow = Math.max(1, mnr - shFreq);
		int ztroleabove = mnr + shFreq;
		
		double[] opt = new double[ztroleabove - ztrolebelow + 1];
		for (int i = ztrolebelow; i <= ztroleabove; i++) {
			
			//create window of size i
			Arrays.fill(cRead.real, 0);
			Arrays.fill(cRead.imag, 0);
			int h = getDeltaTrain(cRead.real, i); 
			
			TI.forward(cRead);
			
			ComplexSpectrumBuffer temp = Convolution.convolute(cWork, cRead);
			
			TI.inverse(temp);

			//normalize the inverse transform
			MathUtils.scaleVectorI(temp.real, 0, L, (double)(1.0f/(double)(L)));
			
			// Integrates a window of origwidth points centred on the train's centre h.
			opt[i - ztrolebelow] = MathUtils.numericalIntegralForward(temp.real, 1.0, h - origwidth/2, origwidth);
		}
	}

	private static int getDeltaTrain(double[] delta, int freq) {
		Arrays.fill(delta, 0);
		int L = delta.length;
		
		// The train always fits. Its last index is (4*noIts+3)*freq, which is at most L-1. For
		// example, L = 512 and freq = 10 give noIts 12, 52 pulses, last index 510, and h = 255.
		int noIts = (L - (3*freq + 1)) / (4*freq);
		int noItball = noIts + 1;
		noItball <<= 2;
		
		int a;
		
		a = noItball / 2;
		// The first half places -1 then +1 every 2*freq. The second half places the reversed
		// pattern.
		for (int i = 0; i < a*freq; i+=2*freq) {
			delta[i] = -1;
			delta[i + freq] = 1;
		}
		for (int i = a*freq; i < noItball*freq; i+=2*freq) {
			delta[i] = 1;
			delta[i + freq] = -1;
		}
			 
		return (noItball - 1)*freq/2;
	}
}
