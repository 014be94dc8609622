package org.obvobex.hook.math;

import org.obvobex.hook.math.util.MyMatrix;

 final class ThresholdFunction implements cern.colt.function.IntIntDoubleFunction {


   private final double threshold;


   /**
    * tensorOps is accepted but not stored.
    */
   ThresholdFunction(final MyMatrix tensorOps, final double threshold) {
    this.threshold = threshold;
  }

  @Override
  public final double apply(final int i, final int j, final double value) {
    // keeps the upper triangle, and only entries whose square exceeds the threshold
    if (i > j) {
      return 0;
    }
    // The square of the entry is compared, so threshold is on the squared scale. An entry whose
    // square equals it becomes 0.
    if ((value*value) <= threshold) {
      return 0;
    }

    return value;
  }

}
