/*
 * A Colt cell function that zeroes the lower triangle and small entries and passes other values
 * through unchanged.
 */
package org.obvobex.hook.math.util;

import cern.colt.function.IntIntDoubleFunction;

final class ThresholdFilter implements IntIntDoubleFunction {
    private final double threshold;

    ThresholdFilter(MyMatrix matrix, double threshold) {
        this.threshold = threshold;
    }

    // keeps upper-triangle entries whose square exceeds the threshold
    @Override
    public final double apply(int row, int column, double value) {
        if (row > column) {
            return 0.0;
        }
        // The threshold is in squared units; 0.25 zeroes any value with magnitude up to 0.5. The
        // diagonal passes the row check.
        if (value * value <= threshold) {
            return 0.0;
        }
        return value;
    }
}
