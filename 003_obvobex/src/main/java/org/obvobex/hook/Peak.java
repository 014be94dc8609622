package org.obvobex.hook;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

/**
 * A peak object contains start stop information
 * furthermore it contains an number on peaks (sub peaks)
 */
public final class Peak implements Comparable {
  /** Start position. This starting point is integrated*/
  private double start;

  /** End position. This end point is integrated*/
  private double end;
  
  /** Minimal value */
  private double minValue;
  
  /** Maximal value */
  private double maxValue;

  /** Threshold */
  private double threshold;

  /** Vector including local maxima positions*/
  private Vector positions = null;

  /** Absolute integral */
  private double absIntegral;

  /**
   * Creates a peak.
   */
  public Peak() {
    // Numeric fields stay NaN until set, and positions starts empty.
    this.start = Double.NaN;
    this.end = Double.NaN;
    this.minValue=Double.NaN;
    this.maxValue=Double.NaN;
    this.threshold=Double.NaN;
    positions=new Vector();
    absIntegral=Double.NaN;
  }

  /** Returns the peak end. */
  public final double getEnd() {
     return this.end;
  }

  /** Returns the peak start. */
  public final double getStart() {
     return this.start;
  }

  
  public final void setThreshold(double threshold) {
    this.threshold=threshold;
  }

  /** Sets the peak end. */
  public final void setEnd(double end) {
     this.end = end;
  }

  /** Sets the peak start position. */
  public final void setStart(double start) {
     this.start = start;
  }

  /** Returns the number of subpeaks */
  public final int getPositionCount() {
    return this.positions.size();
  }

  /** Adds a possible local maxima */
  public final void addPosition(double freq) {
    positions.add(new Double(freq));
  }

  /** Returns the position of a local maxima */
  public final double getPosition(int freq)
  {  
    // The index is into the list of positions. An index outside 0..getPositionCount()-1 throws
    // from Vector.get.
    return ((Double)positions.get(freq)).doubleValue();
  }

  /** Returns the center */
  public final double getCenter() {
    return (start + end) / 2;
  }

  /** Returns the absolute integral */
  public final double getAbsIntegral() {
    return this.absIntegral;
  }

  /** Sets absolute integral */
  public final void setAbsIntegral(double absIntegral) {
    this.absIntegral = absIntegral;
  }
  
  /** Returns the minimal value (should be inside the peak)*/
  public final double getMinValue() {
    return this.minValue;
  }

  /** Sets the minimal value (should be inside the peak)*/
  public final void setMinValue(double value) {
    this.minValue=value;
  }
  
 
  /** Returns the maximal value (should be inside the peak)*/
  public final double getMaxValue() {
    return this.maxValue;
  }

  /** Sets the maximal value (should be inside the peak)*/
  public final void setMaxValue(double value) {
    this.maxValue=value;
  }

  /**
   * Widens this peak to cover both and keeps both position lists, sorted ascending. Threshold and
   * absIntegral stay those of this peak. Math.min and Math.max return NaN if either side is NaN,
   * so an unset bound stays unset.
   */
  public final void merge(Peak p) {
    // The start of the peak is the one with the smallest frequency
    this.start = Math.min(this.start, p.start);
    this.end = Math.max(this.end, p.end);
    this.minValue=Math.min(this.minValue,p.minValue);
    this.maxValue=Math.max(this.maxValue,p.maxValue);
    this.positions.addAll(p.positions);
    Collections.sort(this.positions);
  }

  public final String toString() {
    String toReturn="Asymmetric Peak: "+this.start+ " - "+this.end+". "+ "Threshold: " +this.threshold+" absIntegral: "+absIntegral + ". ";
    for (Iterator it = positions.iterator(); it.hasNext();) {
        Double position = (Double) it.next();
        toReturn += position.toString() + " ";
    }
    return toReturn;
  }

  /**
   * Orders by the absolute value of the centre, so start -3, end 1 sorts as 1. For negative
   * centres this differs from the order of getCenter. A non-Peak argument throws
   * ClassCastException.
   */
  public final int compareTo(Object peak) {
    Peak p = (Peak) peak;
    double x = Math.abs(this.end+this.start) * 0.5;
    double y = Math.abs(p.end+p.start) * 0.5;
    if (x > y) return 1;
    if (x < y) return -1;
    return 0;

  }



}
