package org.obvobex.hook;

/** A value paired with an index. */

public final class Sample {
  /** value used for ordering. */
  public double value;
  /** index location of sample. */
  public int order;

  /**
   * order keeps the sample's index when samples are reordered by value.
   */
  public Sample(final double value, final int order) {
    this.order = order;
    this.value = value;
  }
} /* end of class Sample */
