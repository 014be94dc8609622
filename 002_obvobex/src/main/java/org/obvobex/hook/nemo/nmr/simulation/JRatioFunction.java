package org.obvobex.hook.nemo.nmr.simulation;

import cern.colt.function.IntIntDoubleFunction;

/**
 * Coupling measure of a spin pair relative to the difference of their linearScalar values.
 */
final class JRatioFunction implements IntIntDoubleFunction {
    private SpinSystem spinSystem;

    JRatioFunction(SpinSystem s) {
        spinSystem=s;
    }

    // ratio between the coupling and the shift difference of the two spins
    @Override
    public final double apply(int x, int y, double coupling) {
        // The explicit branch returns infinity for equal values even when coupling is 0, where the
        // division would give NaN.
        if ((spinSystem.linearScalar[x]-spinSystem.linearScalar[y])!=0) {
            return Math.abs(coupling/(spinSystem.linearScalar[x]-spinSystem.linearScalar[y]));
        } else {
            return Double.POSITIVE_INFINITY;
        }
    }
}
