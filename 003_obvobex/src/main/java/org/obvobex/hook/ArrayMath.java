package org.obvobex.hook;

import java.util.Arrays;

import cern.colt.function.IntIntDoubleFunction;
import org.obvobex.hook.math.util.MyMatrix;

/**
 * Numerical array mathematics.
 * Provides statistics, normalization, circular filtering and convolution on arrays.
 */
public class ArrayMath implements IntIntDoubleFunction {

    /**
     * apply compares this value with the square of the input, not its magnitude.
     */
    private double threshold = 0.0;

    /**
 * Creates an ArrayMath instance.
 */
public ArrayMath() {

    }

    /**
     * kernelOwner is not stored; only the threshold is kept.
     */
    ArrayMath(final MyMatrix kernelOwner, final double thresholdValue) {
        threshold = thresholdValue;
    }

    @Override
    public double apply(final int position, final int scale, final double value) {
        // Positions beyond scale are always zeroed. Any other value survives only if its square
        // exceeds threshold, so threshold 4 zeroes every |value| <= 2.
        if (position > scale) {
            return 0.0;
        }
        return value * value <= this.threshold ? 0 : value;
    }

    /**
     * Calculates mean and robust sigma (median absolute deviation from the mean divided by 0.6745) of the data array.
     *
     * @param data The input datas
     * @param start Not used; the data are read from index 0
     * @param size The number of elements to use
     * @return The [mean, sigma] calculated with the data in the data array
     */
    public static double[] meanAndRobustSigma(final double[] data, final int start, final int size) {

        double[] result = new double[2];

        double mean = 0.0;
        double sigma = 0.0;
        // Only data[0..size-1] is read. size 0 throws on the median lookup below.
        double[] absDiff = new double[size];

        for (int i = 0; i < size; i++) {
            mean += data[i];
        }
        mean = mean / size;

        for (int i = 0; i < size; i++) {
            absDiff[i] = Math.abs(data[i] - mean);
        }
        Arrays.sort(absDiff);
        // sigma is the median absolute deviation from the mean. Dividing by 0.6745 matches the
        // standard deviation for normally distributed data. Example: [1, 2, 3, 10] has mean 4,
        // sorted deviations [1, 2, 3, 6], median 2.5 and sigma about 3.71.
        if (size % 2 == 1) {
            sigma = absDiff[(size - 1) / 2] / 0.6745;
        } else {
            sigma = 0.5 * (absDiff[size / 2] + absDiff[size / 2 - 1]) / 0.6745;
        }

        result[0] = mean;
        result[1] = sigma;
        return result;
    }

    /**
     * Calculates mean and variance of the data array.
     *
     * @param data The input datas
     * @param start Not used; the data are read from index 0
     * @param size The number of elements to use
     * @return The [mean, variance] calculated with the data in the data array
     */
    public static double[] meanAndVariance(final double[] data, final int start, final int size) {

        // This is a single pass: variance is the mean of squares minus the squared mean, divided
        // by size, not size - 1. Example: [1, 2, 3] gives mean 2 and 14/3 - 4 = 0.667. size 0
        // gives NaN.
        double mean = 0.0;
        double variance = 0.0;
        for (int i = 0; i < size; i++) {
            mean += data[i];
            variance += data[i] * data[i];
        }
        mean = mean / size;
        variance = variance / size - mean * mean;
        final double[] result = new double[2];
        result[0] = mean;
        result[1] = variance;
        return result;
    }

    /**
     * Integrates the data using the trapezoid method.
     *
     * @param data The data to intergate
     * @param scale The scale value
     * @param start The first index in the data array to use for integration
     * @param length The size of the part in the data array to be used for integration
     * @return The area of the data
     */
    public static double trapezoidArea(final double[] data, final double scale, final int start, final int length) {
        // Unit spacing is assumed, and scale does not enter the result. Example: [1, 3, 5] with
        // length 3 gives (4 + 8) / 2 = 6. length 0 or 1 gives 0.
        double trapz = 0.0;
        final int stop = length - 1;
        for (int i = 0; i < stop; i++) {
            trapz += data[start + i + 1] + data[start + i];
        }
        trapz *= 0.5;
        return trapz;
    }

    /**
     * Gets the min and max value of the input array.
     *
     * @param array The array which will be analized
     * @return Min and Max element in the array as array of double values (min at the first position, max at the second).
     */
    public static double[] minMax(final double[] array) {
        final double[] result = new double[2];
        // An empty array returns these sentinels unchanged. NaN elements never win a comparison,
        // so they are skipped.
        result[0] = Double.MAX_VALUE;
        result[1] = -Double.MAX_VALUE;

        for (int i = 0; i < array.length; i++) {
            if (array[i] < result[0]) {
                result[0] = array[i];
            }
            if (array[i] > result[1]) {
                result[1] = array[i];
            }
        }

        return result;
    }

    /**
     * Scales values to the interval [0 1] without changing the relative values.
     *
     * @param data The input and output data for scaling
     */
    public static void normalizeToUnit(final double[] data) {
        final double[] scaled = new double[data.length];
        final double[] minMax = ArrayMath.minMax(data);
        // realMax is the range. Example: [2, 4, 6] becomes [0, 0.5, 1]. If all values are equal,
        // the range is 0 and every entry becomes NaN.
        final double realMax = minMax[1] - minMax[0];
        final double realMin = minMax[0];

        for (int i = 0; i < data.length; i++) {
            scaled[i] = (data[i] - realMin) / realMax;
        }

        System.arraycopy(scaled, 0, data, 0, data.length);
    }

    /**
     * Filter circular, using a mask with repeat values 1/sqrt(N) at the start and repeat values -1/sqrt(N) at the end,
     * with N=repeat*2. That is filtering, but also differentiating once...
     *
     * @param data The data to filterize
     * @param repeat The repeat value
     * @return The filtered data
     */
    public static double[] filterCircular(final double[] data, final int repeat) {
        final double[] localBlackman = new double[data.length];

        for (int i = 0; i < localBlackman.length; i++) {
            localBlackman[i] = 0.0;
        }
        // r = 1/sqrt(2*repeat) makes the squares of the 2*repeat nonzero entries sum to 1.
        // Example: repeat 2 gives r = 0.5 and the mask [0.5, 0.5, 0, ..., 0, -0.5, -0.5]. If
        // 2*repeat exceeds data.length, the two ends overlap and the -r writes win.
        final double r = 1.0 / (Math.sqrt(repeat) * Math.sqrt(2.0));
        for (int i = 0; i < repeat; i++) {
            localBlackman[i] = r;
            localBlackman[localBlackman.length - i - 1] = -r;
        }

        // Pack the data (real part) and the kernel (imaginary part) in one buffer
        final ComplexSpectrumBuffer fbuffer = new ComplexSpectrumBuffer();
        // Round the kernel size up to an even number
        int kernelSize = localBlackman.length;
        if (kernelSize % 2 == 1) {
            kernelSize = kernelSize + 1;
        }
        // Padding by at least the mask length stops the circular FFT product from wrapping the
        // data onto itself.
        fbuffer.real = new double[data.length + kernelSize];
        System.arraycopy(data, 0, fbuffer.real, 0, data.length);

        // Zerofill to the appropriate size for discrete convolution
        for (int i = data.length; i < fbuffer.real.length; i++) {
            fbuffer.real[i] = 0.0;
        }

        final double[] KernelPadded = new double[fbuffer.real.length];

        for (int i = 0; i < KernelPadded.length; i++) {
            KernelPadded[i] = 0.0;
        }

        // Mask index 0 stays at the start and its last kernelWidth entries move to the end of the
        // padded buffer, so negative offsets wrap around. Mask entries from kernelWidth + 1 to
        // length - kernelWidth - 1 are not copied.
        final int kernelWidth = (localBlackman.length - 1) / 2;
        KernelPadded[0] = localBlackman[0];
        for (int i = 1; i <= kernelWidth; i++) {
            KernelPadded[i] = localBlackman[i];
            KernelPadded[KernelPadded.length - i] = localBlackman[localBlackman.length - i];
        }
        fbuffer.imag = KernelPadded;

        // Compute FFT
        final FourierTransform fft = new FourierTransform(fbuffer.real.length);
        // The data sit in the real part and the mask in the imaginary part, so one complex FFT
        // covers both. separateHermitian gets the combined spectrum and fills buffer1 and buffer2,
        // which are multiplied element-wise below.
        fft.forward(fbuffer);

        final ComplexSpectrumBuffer buffer1 = new ComplexSpectrumBuffer();
        final ComplexSpectrumBuffer buffer2 = new ComplexSpectrumBuffer();
        ImageRegion.separateHermitian(fbuffer, buffer1, buffer2);

        // multiply fftData by fftKernel
        final ComplexSpectrumBuffer result = new ComplexSpectrumBuffer();
        result.real = new double[buffer1.real.length];
        result.imag = new double[buffer1.imag.length];
        for (int i = 0; i < buffer1.real.length; i++) {
            result.real[i] = buffer1.real[i] * buffer2.real[i] - buffer1.imag[i] * buffer2.imag[i];
            result.imag[i] = buffer1.real[i] * buffer2.imag[i] + buffer1.imag[i] * buffer2.real[i];
        }

        // Compute the inverse FFT to get the result in place
        fft.inverse(result);

        // Copy the result to the output buffer
        final double[] filtered = new double[data.length];
        // Only the first data.length samples are kept; the padded tail is dropped.
        System.arraycopy(result.real, 0, filtered, 0, filtered.length);

        // Scale the output
        ArrayMath.scaleRange(filtered, 0, filtered.length, 1.0 / filtered.length);

        return filtered;
    }

    /**
     * Filters the array with the circular mask of half-width max, applying the filter in the frequency domain
     * as many times as defined by repeat.
     *
     * @param array The array for the operation
     * @param max Number of mask values at each end
     * @param repeat The number of repeat
     * @return The result of the convolution
     */
    public static double[] convolveRepeated(final double[] array, final int max, final int repeat) {
        final int size = array.length;
        final double[] padded = new double[size];
        java.util.Arrays.fill(padded, 0);

        // This is the same mask as in filterCircular but without zero padding, so the convolution
        // wraps around over array.length.
        final double r = 1.0 / (Math.sqrt(max) * Math.sqrt(2.0));
        for (int i = 0; i < max; i++) {
            padded[i] = r;
            padded[size - i - 1] = -r;
        }
        // Compute FFT of the data and the kernel together
        final ComplexSpectrumBuffer kernelFFT = new ComplexSpectrumBuffer();
        kernelFFT.real = array.clone();
        kernelFFT.imag = padded;
        final FourierTransform fft = new FourierTransform(size);

        fft.forward(kernelFFT);

        final org.obvobex.hook.ComplexSpectrumBuffer buffer1 = new ComplexSpectrumBuffer();
        final org.obvobex.hook.ComplexSpectrumBuffer buffer2 = new ComplexSpectrumBuffer();
        ImageRegion.separateHermitian(kernelFFT, buffer1, buffer2);
        // Multiplying by buffer2 repeat times applies the mask repeat times, and repeat 0
        // transforms the data back on their own. The result is not rescaled here, unlike in
        // filterCircular.
        for (int i = 0; i < repeat; i++) {
            for (int j = 0; j < size; j++) {
                final double re = buffer1.real[j] * buffer2.real[j] - buffer1.imag[j] * buffer2.imag[j];
                final double im = buffer1.imag[j] * buffer2.real[j] + buffer1.real[j] * buffer2.imag[j];
                buffer1.real[j] = re;
                buffer1.imag[j] = im;
            }
        }
        fft.inverse(buffer1);

        return buffer1.real;
    }

    /**
     * Finds the position of the max value between the given indexes.
     *
     * @param data The data to be searched for max
     * @param start The first index of the data to be searched
     * @param end The end index of the data to be searched
     * @return The index of the max value
     */
    public static int indexOfMax(final double[] data, final int start, final int end) {
        int j = -1;
        // The search starts from negative infinity, so any value above it can be chosen.
        // The result is -1 when no value qualifies or start >= end. Ties keep the first index.
        double max = Double.NEGATIVE_INFINITY;
        for (int i = start; i < end; i++) {
            if (data[i] > max) {
                max = data[i];
                j = i;
            }
        }
        return j;
    }

    /**
     * Scales values in specified range to scale multiplier.
     *
     * @param dest Array to scale
     * @param startDest Index to begin scaling
     * @param destCount Number of values to scale
     * @param scale Value to scale each specified element
     */
    public static void scaleRange(final double[] dest, final int startDest, final int destCount, final double scale) {
        for (int i = 0; i < destCount; i++) {
            dest[startDest + i] *= scale;
        }
    }

    /**
     * Return row n of the Pascal triangle (0-based)
     *
     * @param row the row number in Pascal's triangle
     * @return array of integers for the requested row
     */
    public static int[] pascalRow(final int row)
    {
        if (row < 0) {
            return null;
        }
        int[] ret = new int[row+1];
        ret[0] = 1;
        // ret[k-1]*(row-k+1) equals k*C(row, k), so the division is exact. Example, row 4: 1, 4,
        // 6, 4, 1, with 4*3/2 = 6. The int product stays exact up to row 29 and overflows from row
        // 30.
        for (int k = 1; k < row+1; ++k)
            ret[k] = ret[k-1] * (row-k+1) / k;

        return ret;
    }
}
