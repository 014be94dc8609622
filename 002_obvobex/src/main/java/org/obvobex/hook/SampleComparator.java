/*
 * Orders Sample objects by their value field, ascending, for comparator-based sorting; the order
 * field is ignored.
 */
package org.obvobex.hook;

import java.util.Comparator;

/** Orders samples by ascending value. */

public final class SampleComparator implements Comparator {

  @Override
  public int compare(final Object oFirstSample, final Object oSecondSample) {
    // Either argument that is not a Sample throws ClassCastException.
    Sample firstSample = (Sample) oFirstSample;
    Sample secondSample = (Sample) oSecondSample;
    if (firstSample.value > secondSample.value) {
      return 1;
    }
    if (firstSample.value == secondSample.value) {
      return 0;
    } else {
      return -1;
    }
  }
} /* end of class SampleComparator */
