package org.obvobex.hook.math.util;

import java.util.Arrays;

import org.obvobex.hook.FourierTransform;
import org.obvobex.hook.ComplexSpectrumBuffer;
import org.obvobex.hook.math.fft.Convolution;
import org.obvobex.hook.math.fft.FTUtils;

public class MathUtils {
	public MathUtils(){
		
	}
	
	/**
	 * Computes the factorial of an integer n.
	 * 
	 * Notes:
	 *     (i) we have that 0!=1, and a negative n gives -1
	 * 
	 * @param n The integer for which we need the factorial
	 * @return The value of n!
	 */
	public static int factorial(int n){
		// Results above 12! exceed int and wrap silently.
		int prod;
		int k;
		
		if(n<0) prod = -1;
		else if(n==0) prod = 1;
		else{
			prod = 1;
			for(k=2;k<=n;k++)
				prod *= k;
		}
		
		return prod;
	}
	
	/**
	 * Computes the factorial of a long n.
	 * 
	 * Notes:
	 *     (i) we have that 0!=1, and a negative n gives -1
	 * 
	 * @param n The integer for which we need the factorial
	 * @return The value of n!
	 */
	public static long factorial(long n){
		// Results above 20! exceed long and wrap silently.
		long prod;
		long k;
		if(n<0) prod = -1;
		else if(n==0) prod = 1;
		else{
			prod = 1;
			for(k=2;k<=n;k=k+1)
				prod = prod * k;
		}
		return prod;
	}
	
	/**
	 * Gets the mean and standard deviation of a sample.  The standard deviation
	 * is estimated robustly from the median absolute deviation from the mean.
	 * 
	 * @param sample An array containing the sample
	 * @param startIndex The index to start from
	 * @param nSamples The number of elements to operate over
	 * @return {mean,stddev}
	 */
	public static double[] getRobustMeanAndStddev(double[] sample,int startIndex,
		int nSamples)
	{
		int i;
		double mean = 0.0;
		double[] tmp = new double[nSamples];
		
		//get the mean
		for(i=0;i<nSamples;i++){
			mean += sample[startIndex+i];
		}
		// An nSamples of zero gives a NaN mean and then an index error when tmp is read.
		mean = mean/nSamples;
		
		//construct bias array
		for(i=0;i<nSamples;i++){
			tmp[i] = Math.abs( sample[startIndex+i] - mean );
		}
		Arrays.sort(tmp);
		
		//get the standard deviation, robustly
		double stddev = 0;
		if( (nSamples % 2) == 1){
			// The median absolute deviation from the mean is divided by 0.6745 so it estimates the
			// standard deviation of normally distributed data. For even counts the two middle
			// values are averaged: nSamples=4 uses tmp[1] and tmp[2].
			stddev = ((double)tmp[(nSamples-1)/2])/.6745;
		}
		else{
			stddev = ((double)(tmp[nSamples/2-1]+tmp[nSamples/2]))*.5/.6745;
		}
		
		return new double[]{mean,stddev};
	}
	
	/**
	 * Gets the mean and variance of a sample.
	 * 
	 * @param sample An array containing the sample
	 * @param startIndex The index to start from
	 * @param nSamples The number of elements to operate over
	 * @return An array containing these things, returned in the order:
	 * {mean, variance}
	 */
	public static double[] getAverageAndVariance(double[] sample,int startIndex,
		int nSamples)
	{
		int i;
		double ave = 0.0;
		double aveSquare = 0.0;
		
		for(i=startIndex;i<startIndex+nSamples;i=i+1){
			ave += sample[i];
			aveSquare += sample[i]*sample[i];
		}
		ave = ave/nSamples;
		aveSquare = aveSquare/nSamples;
		
		// This is the population variance, E[x^2] - mean^2. Rounding can leave it slightly
		// negative for nearly constant data.
		return new double[]{ave, aveSquare - ave*ave};
	}
	
	/**
	 * Gets the mean, standard deviation and skewness of a sample.
	 * 
	 * @param sample An array containing the sample
	 * @param startIndex The index to start from
	 * @param nSamples The number of elements to operate over
	 * @return An array containing these things, returned in the order:
	 * {mean, stddev, skewness}
	 */
	public static double[] getSeriesStats(double[] sample,int startIndex,int nSamples)
	{
		int i;
		double ave = 0.0;
		double aveSquare = 0.0;
		double aveCube = 0.0;
		
		for(i=startIndex;i<startIndex+nSamples;i=i+1){
			double cacheRan = sample[i];
			double cacheRanSquare = cacheRan*cacheRan;
			ave += cacheRan;
			aveSquare += cacheRanSquare;
			aveCube += cacheRan*cacheRanSquare;
		}
		ave = ave/nSamples;
		aveSquare = aveSquare/nSamples;
		aveCube = aveCube/nSamples;
		
		double[] rVal = new double[3];
		rVal[0] = ave;
		// The absolute value keeps the square root from returning NaN when rounding leaves the
		// difference just below zero.
		rVal[1] = Math.sqrt( Math.abs(aveSquare-ave*ave));
		// The numerator is the third central moment, E[x^3] - 3 E[x^2] mean + 2 mean^3.
		rVal[2] = (aveCube - 3*aveSquare*ave + 2*ave*ave*ave)/
			(rVal[1]*rVal[1]*rVal[1]);
		return rVal;
	}
	
	/**
	 * Calculates the numerical derivative from a uniformly spaced vector.
	 * 
	 * @param values The values to take derivative of
	 * @param stepSize The step size to use
	 * @return The derivative.
	 */
	public static double[] numericalDerivativeForward(double[] values,double stepSize)
	{
		// The result is one element shorter than the input. An empty input throws
		// NegativeArraySizeException.
		double[] rVal = new double[values.length-1];
		
		for(int i=0;i<rVal.length;i=i+1)
			rVal[i] = (values[i+1]-values[i])/stepSize;
		
		return rVal;
	}
	
	/**
	 * Calculates the numerical integral by summing each pair of adjacent
	 * values, scaled by 0.5*stepSize.
	 * 
	 * @param values The values to take integral over
	 * @param stepSize The step size between each value
	 * @param startIndex The index to use as a start point
	 * @param nValues The number of values to use
	 * @return the integral
	 */
	public static double numericalIntegralForward(double[] values,double stepSize,
		int startIndex,int nValues)
	{
		double cache = 0;
		
		// Each interior value is added twice and each end value once. An nValues of 0 or 1 gives
		// 0.
		for(int i=0;i<nValues-1;i=i+1)
			cache += (values[startIndex+i+1]+values[startIndex+i]);
		
		return cache * (.5*stepSize);
	}
	
	/**
	 * Will apply a linear transform onto an array of values.
	 * That is, the transformation being performed is:
	 * 
	 * rVal[i] = stretch*values[i] + rideAlongYAxis;
	 * 
	 * @param values The values to do transform with
	 * @param stretch The value to multiply each value by
	 * @param rideAlongYAxis The value to add
	 * @return the transform, returned in a new array of values
	 */
	public static double[] linearTransform(double[] values, double stretch,
		double rideAlongYAxis)
	{
		double[] rVal = new double[values.length];
		
		for(int i=0;i<values.length;i=i+1)
			rVal[i] = stretch*values[i] + rideAlongYAxis;
		
		return rVal;
	}
	
	/**
	 * Get the higest and lowest values in an array of values.
	 * 
	 * @param values The values to search through
	 * @return double[2], where the first value is the low, and second value is
	 * the high.
	 */
	public static double[] getMinMax(double[] values){
		double[] rVal = new double[2];
		// An empty input returns these sentinels unchanged. NaN entries are never picked because
		// every comparison with them is false.
		rVal[0] = Double.MAX_VALUE;
		rVal[1] = -Double.MAX_VALUE;
		
		for(int i=0;i<values.length;i=i+1){
			if(values[i] < rVal[0]) rVal[0] = values[i];
			if(values[i] > rVal[1]) rVal[1] = values[i];
		}
		
		return rVal;
	}
	
	/**
	 * Normalizes an array such that the values are converted to [0,1].  That
	 * is, we will have 0 <= n[i] <= 1
	 * 
	 * @param values The values to be normalized
	 * @returns the normalized array
	 */
	public static double[] normalizeData(double[] values){
		double[] rVal = new double[values.length];
		double[] minMax = getMinMax(values);
		// A constant array gives dist 0, so every result is NaN (0/0).
		double dist = minMax[1] - minMax[0];
		double z = minMax[0];
		
		for(int i=0;i<values.length;i=i+1)
			rVal[i] = (values[i]-z)/dist;
			
		return rVal;
	}
	
	/**
	 * Normalizes an array such that the values are converted to [0,1].  That
	 * is, we will have 0 <= n[i] <= 1
	 * @param values The values to be normalized, the technique will be done
	 * in place.
	 */
	public static void normalizeDataI(double[] values){
		System.arraycopy(normalizeData(values),0,values,0,values.length);
	}
	
	/**
	 * Uses a Haar wavelet to approximate a spectrum's derivative.
	 * 
	 * @param values The values to examine
	 * @param width The width of the wavelet
	 * @return The wavelet transformation along the original data
	 */
	public static double[] waveletDerivative(double[] values,int width){
		//construct wavelet
		int i;
		double[] wavelet = new double[values.length];
		for(i=0;i<wavelet.length;i++)
			wavelet[i] = 0.0;
		// c gives the kernel unit energy: 2*width entries of c^2 = 1/(2*width). For width 5, c is
		// about 0.316.
		double c = 1.0/(Math.sqrt(width) * Math.sqrt(2.0));
		for(i=0;i<width;i++){
			wavelet[i] = c;
			// The negative half is written at the tail, so under a wrapped convolution the kernel
			// is a step centred on index 0. If 2*width exceeds the length, the halves overlap and
			// later writes overwrite earlier ones. A width above the length throws.
			wavelet[wavelet.length-i-1] = -1.0*c;
		}
		
		//get non-periodic convolution
		return Convolution.convoluteNonPeriodic(values,wavelet);
	}
	
	/**
	 * Convolute a discrete vector with a Haar wavelete using an FFT.
	 * 
	 * @param values The vector we want to convolute
	 * @param width The width of the Haar wavelet
	 * @param numberOfIterations The number of times the wavelet spectrum is
	 * multiplied into the signal spectrum.
	 * @return The vector of the convolution results
	 */
	public static double[] waveletDerivative(double[] values,
		int width, int numberOfIterations)
	{
		//construct wavelet
		int i;
		int n = values.length;
		double[] wavelet = new double[n];
		Arrays.fill(wavelet, 0.0);
		double c = 1.0/(Math.sqrt(width) * Math.sqrt(2.0));
		for(i=0;i<width;i++){
			wavelet[i] = c;
			wavelet[n-i-1] = -1.0*c;
		}
		
		//put the data as real part and the wavelet as imaginary part in a
		//signal buffer, transform it once and separate the FFTs of the two
		//real inputs
		ComplexSpectrumBuffer dataBuffer = new ComplexSpectrumBuffer();
		dataBuffer.real = (double[])values.clone();
		// Both inputs are real, so one complex transform carries both spectra and
		// reconstructTwoRealFFT separates them.
		dataBuffer.imag = wavelet; //does not need to be cloned
		FourierTransform ft = new FourierTransform(n);
		ft.transform(dataBuffer);
		ComplexSpectrumBuffer realFFTA = new ComplexSpectrumBuffer();
		ComplexSpectrumBuffer realFFTB = new ComplexSpectrumBuffer();
		FTUtils.reconstructTwoRealFFT(dataBuffer, realFFTA, realFFTB);
		
		//now, do some complex multiplication
		double realCache;
		double imagCache;
		// Each pass multiplies the data spectrum by the wavelet spectrum once more. Zero passes
		// return the data after a forward and an inverse transform.
		for(int j=0;j<numberOfIterations;j=j+1){
			for(int k=0;k<n;k=k+1){
				realCache = realFFTA.real[k]*realFFTB.real[k] - 
					realFFTA.imag[k]*realFFTB.imag[k];
				imagCache = realFFTA.imag[k]*realFFTB.real[k] + 
					realFFTA.real[k]*realFFTB.imag[k];
				realFFTA.real[k] = realCache;
				realFFTA.imag[k] = imagCache;
			}
		}
		
		//get result
		ft.inverseTransform(realFFTA);
		return realFFTA.real;
	}
	
	/**
	 * Find the global maximum of a series of samples.
	 * 
	 * @param sample The sample to search in
	 * @param start The index of the sample to start at
	 * @param range The index to stop before
	 * @return The index of the greatest number
	 * @exception May throw an ArrayIndexOutOfBound if we try to access a region
	 * outside the boundary of the data.
	 */
	public static int findGlobalMaximumIndex(double[] sample,int start,int range){
		// range is an exclusive end index, not a count. Ties keep the first index. -1 is returned
		// when start >= range or when no value exceeds -Double.MAX_VALUE.
		double cache = -Double.MAX_VALUE;
		int indexCache = -1;
		int i;
		
		for(i=start;i<range;i=i+1){
			if(sample[i] > cache){
				cache = sample[i];
				indexCache = i;
			}
		}
		
		return indexCache;
	}
	
	/**
	 * Find the global minimum of a series of samples.
	 * 
	 * @param sample The sample to search in
	 * @param start The index of the sample to start at
	 * @param range The index to stop before
	 * @return The index of the smallest number
	 * @exception May throw an ArrayIndexOutOfBound if we try to access a region
	 * outside the boundary of the data.
	 */
	public static int findGlobalMinimumIndex(double[] sample,int start,int range){
		// As in the maximum search, ties keep the first index. -1 is returned when no value is
		// below Double.MAX_VALUE.
		double cache = Double.MAX_VALUE;
		int indexCache = -1;
		int i;
		
		for(i=start;i<range;i=i+1){
			if(sample[i] < cache){
				cache = sample[i];
				indexCache = i;
			}
		}
		
		return indexCache;
	}
	
	/**
	 * Will scale a give vector by a given factor.  This method
	 * copies the input array and returns a copy with the scale done.  To scale
	 * in place, use scaleVectorI().
	 * 
	 * @param vec A the vector we want to scale.
	 * @param offset The index of the first elmenet to start from.
	 * @param step The number of elements to scale
	 * @param factor The scale factor.
	 * @return The scaled vector
	 */
	public static double[] scaleVector(double[] vec, int offset, int step, double factor){
		// The whole array is copied, but only the step elements starting at offset are scaled.
		double[] rVal = (double[])vec.clone();
		
		scaleVectorI(rVal,offset,step,factor);
		
		return rVal;
	}
	
	/**
	 * Will scale the input array, IN PLACE, and by a given factor.
	 * 
	 * @param vec A the vector we want to scale.
	 * @param offset The index of the first elmenet to start from.
	 * @param step The number of elements to scale
	 * @param factor The scale factor.
	 */
	public static void scaleVectorI(double[] vec, int offset, int step, double factor){
		for(int i=0;i<step;i=i+1)
			vec[offset+i] = vec[offset+i]*factor;
	}
	
	/**
	 * Finds the greatest value in a range of an int array.
	 * 
	 * @param data The series to search in
	 * @param offset The index to start at
	 * @param range The number of values to search over
	 * @returns The greatest value in the range
	 */
	public static int findGlobalMaximum(int[] data,int offset,int range){
		// Here range is a count starting at offset. An empty range returns Integer.MIN_VALUE.
		int max = Integer.MIN_VALUE;
		int i;
		
		for(i=0;i<range;i++){
			if(data[offset+i] > max)
				max = data[offset+i];
		}
		
		return max;
	}
	
	/**
	 * Get's a given row of Pascal's Traingle.  The zeroth row is the row
	 * containing the single value 1.
	 * 
	 * @param row The row to get
	 * @return The row, or null if row is negative
	 */
	public static int[] getPascalsTriangleRow(int row){
		if(row < 0) return null;
		int rowEls = row + 1; //units of measure are different for row, rowEls
		int[] rVal = new int[rowEls];
		int i;
		
		rVal[0] = 1;
		// Multiplying before dividing keeps every step exact: row 4 gives 1, 4, 12/2=6, 12/3=4,
		// 4/4=1. The intermediate product overflows int before the entries themselves do.
		for(i=1;i<rowEls;i++)
			rVal[i] = rVal[i-1]*(rowEls - i)/i;
		
		return rVal;
	}
	
	
}
