package org.obvobex.hook;

/**
 * Sorts by descending center.
 */
public final class Peak2 implements Comparable {
  private double intensity, low, high, position;

  public Peak2(double position, double intensity) {
    this.position = position;
    this.intensity = intensity;
    // low and high start at position, so the center equals the position until setHigh moves high.
    low = position;
    high = position;
  }

  protected final void shift(double xOffset) {
    position -= xOffset;
    low -= xOffset;
    high -= xOffset;
  }

  public final double getIntensity() {
    return intensity;
  }

  public final void setIntensity(double intensity) {
    this.intensity = intensity;
  }

  public final double getPosition() {
    return position;
  }

  public final double getLow() {
    return low;
  }

  public final double getHigh() {
    return high;
  }

  public final void setHigh(double high) {
    this.high = high;
  }

  public final double getCenter() {
    return (low + high) / 2.;
  }

  /**
   * compares two peaks by their center
   * @param o an object
   * @return 0 if it's the same peak, -1 if it's a peak more to the right, +1 if it's more left
   */
  public final int compareTo(Object o) {
    Peak2 p2 = (Peak2) o;
    // A NaN center compares as 0 against any peak.
    if (p2.getCenter() < this.getCenter()) {
      return -1;
    } else if (p2.getCenter() > this.getCenter()) {
      return 1;
    } else {
      return 0;
    }
  }

}
