package org.obvobex.hook.nemo.nmr;

import org.obvobex.hook.math.peakdetection.BaselineCorrection;
import org.obvobex.hook.math.SignalUtils;
import org.obvobex.hook.optimize.ScalarFunction;

/**
 * calculates the entropy of a spectrum (real and imaginary)
 *
 * additionally, the first order phase error is used to correct for linear phase
 * errors, and negative values of the phased signal are penalized.
 *
 * the entropy is defined as -Sum_i[ (S_i/sum_i(S_i)) * ln( (S_i/sum_i(S_i)) ) ], where i is an index of
 * the spectrum point and S is the intensity at this point
 */
public final class EntropyCost implements ScalarFunction {

    private int order = 1;
    private double tolerance = 0.00005;

    private int iterations = 1;

    private double[][] data = null;

    private double[] signal = null;

    private int[] mask = null;

    public final void setIterations(int iters) {
        this.iterations = iters;

    }

    static {
        double[] punisher = { 0, 2.7, 7.4, 20.1, 54.6, 148.4, 0, -148.4, -54.6,
        -20.1, -7.4, -2.7, 0 };
    }

    @Override
    public final double evaluate(double[] x) {
        double entropy = 0;
        double negativeSum = 0;
        int n = this.data[0].length;
        // x[0] is the zero-order phase and x[1] the first-order phase across the whole spectrum.
        // For example, x[1] = pi with n = 1000 advances each point by pi/1000.
        double phase = x[0];
        double dPhase = x[1] / n;

        // 2 sin^2(d/2) equals 1 - cos(d), which keeps precision when the per-point step d is
        // small.
        double tmp = 2 * Math.pow(Math.sin(dPhase / 2), 2);
        double deltaPhaseCosine = tmp;
        double deltaPhaseSine = Math.sin(dPhase);

        double phaseCosine = Math.cos(phase);
        double phaseSine = Math.sin(phase);

        // bring the signal to the absorb mode
        for (int i = 0; i < n; i++) {
            this.signal[i] = this.data[0][i] * phaseCosine
                    - this.data[1][i] * phaseSine;
            // penalty for negative values
            if (this.signal[i] < 0) {
                // Only masked points add to the penalty, as the squared negative intensity.
                negativeSum += this.signal[i] * this.signal[i] * this.mask[i];
            }

            // update the phase correction
            tmp = phaseCosine - (deltaPhaseCosine * phaseCosine + deltaPhaseSine * phaseSine);
            phaseSine = phaseSine
                    - (deltaPhaseCosine * phaseSine - deltaPhaseSine * phaseCosine);
            phaseCosine = tmp;
        }
        // Larger tolerance weighs negative intensity more against the entropy.
        negativeSum *= this.tolerance;

        double[] cost = SignalUtils.convolveFft(this.signal,
                this.iterations, this.order);
        double norm = 0d;
        for (int i = 0; i < n; i++) {
            cost[i] = Math.abs(cost[i]) * this.mask[i];
            norm += cost[i] * this.mask[i];
        }
        for (int i = 0; i < n; i++) {
            // After division the masked costs sum to 1. Zero entries are skipped in the entropy
            // because ln 0 is undefined.
            cost[i] /= norm;
            if ((this.mask[i] == 1) && (cost[i] > 0)) {
                entropy -= cost[i] * Math.log(cost[i]);
            }
        }
        return (entropy + negativeSum);
    }

    public final void setData(double[][] data) {
        this.data = data;
        this.signal = new double[this.data[0].length];
        if (this.data != null) {
            this.mask = new int[this.data[0].length];

            // remove the baseline from the real and imaginary parts
            double[] y = BaselineCorrection.haarWhittakerBaselineCorrection(this.data[0], 100, 10000.0);
            double[] z = BaselineCorrection.haarWhittakerBaselineCorrection(this.data[1], 100, 10000.0);
            for (int i = 0; i < y.length; i++) {
                y[i] = this.data[0][i] - y[i];
                z[i] = this.data[1][i] - z[i];
            }
            double[] ydev = SignalUtils.meanAndSigma(y, 0, y.length);
            double[] zdev = SignalUtils.meanAndSigma(z, 0, z.length);

            // A point is kept when its baseline-corrected real or imaginary value exceeds three
            // standard deviations.
            double n = 3;
            double yBound = ydev[1] * n;
            double zBound = zdev[1] * n;
            for (int i = 0; i < y.length; i++) {
                if ((y[i] > yBound) || (z[i] > zBound)) {
                    this.mask[i] = 1;
                } else {
                    this.mask[i] = 0;
                }
            }
            // exclude the edges of the spectrum
            double linearModelEdge = 0.1;
            // The first and last 10% of points are always excluded. For example, with 1000 points
            // that is indices 0-99 and 900-999.
            for (int i = 0; i < this.data[0].length * linearModelEdge; i++) {
                this.mask[i] = 0;
                this.mask[this.mask.length - i - 1] = 0;
            }
        }
    }

    public final void setOrder(int order) {
        this.order = order;
    }

    /**
     * this controls the tolerance against negative values of the spectrum.<br>
     * Larger values means lower tolerance
     *
     * @param tolerance the tolerance
     */
    public final void setTolerance(double tolerance) {
        this.tolerance = tolerance;
    }

    public final int[] getMask() {
        return (this.mask);
    }

    public final double[] getRange() {
        double[] range = new double[2];
        range[0] = Double.MAX_VALUE;
        range[1] = -Double.MAX_VALUE;
        // Returns min then max of the most recently phased signal; right after setData the signal
        // is all zeros.
        for (int i = this.signal.length - 1; i >= 0; i--) {
            if (range[0] > this.signal[i]) {
                range[0] = this.signal[i];
            }
            if (range[1] < this.signal[i]) {
                range[1] = this.signal[i];
            }
        }
        return (range);
    }
}
