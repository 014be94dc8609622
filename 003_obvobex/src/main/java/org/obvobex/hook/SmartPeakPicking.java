/*
 * Holds one spectral range with its peaks and tries to explain them as a first-order multiplet.
 * analyze sorts the peaks by descending center, lists the ordered factorizations of the peak
 * count, and hands each candidate to checkPattern until one fits. checkPattern builds the expected
 * line intensities and the innermost coupling, then matchLevel assigns peaks recursively, tagging
 * each used peak and measuring further couplings as it goes. Couplings accumulate in the shared
 * couplings vector, which analyze clears after each rejected candidate. The kept pattern then sets
 * status through describePattern.
 */
package org.obvobex.hook;

import java.util.Arrays;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Description: Counts the peaks of a range and estimates the coupling values.</p>
 * <p>A list of possible patterns is generated from the number of peaks and the patterns are tried in turn.
 * The first matching pattern is taken.</p>
 */

public final class SmartPeakPicking implements Comparable {

  /**
   * resolution is a window in Hz, compared against peak spacings converted with frequency;
   * tolerance is relative, so 0.3 accepts intensities within ±30% of the expected value.
   */
  private double startX, stopX, frequency, resolution = 1.1, tolerance = 0.3, linewidth = 0;
  private Vector peaks, couplings;
  private PascalRowCache table = new PascalRowCache();
  private String name = "", atomID = "", label = "";
  // Status flags for multiplets:
  // 0 = NORMAL, 1 = FINISHED, 2 = NOT POSSIBLE BY OPTIMIZER, 3 = UNDETERMINED
  private int status, index = -1;
  private int pattern[] = new int[8]; // e.g. {2,3,0,0,0,0,0,0} for ddt..

  /**
   * Creates a new peak centrum.
   * @param start starting x-position (in ppm)
   * @param stop stop x-position (in ppm)
   * @param frequency NMR frequency of observed nucleus (in MHz)
   * @param label e.g. "d+d+d"
   */
  public SmartPeakPicking(double start, double stop, double frequency, String label) {
    // generatePatterns starts its factor search at table.getRowCount(), so the rows loaded here
    // bound the multiplicities it can propose.
    table.getRow(11); // stores pascal-table up to row 11
    startX = start;
    stopX = stop;
    this.frequency = frequency;
    this.label = label;
    status = 3; // peak not optimized
    peaks = new Vector();
    couplings = new Vector();
  }

  public final boolean isFinished() {
    if (status == 1) {
      return true;
    } else {
      return false;
    }
  }

  public final void finish() {
    status = 1;
  }

  public final int getPeakCount() {
    return peaks.size();
  }

  /**
   * Computes the weighted center (assuming that the integrations are OK) of a multiplet.
   * @return weighted center x position
   */
  public final double computeWeightedCenter() {
    double center, sumintensity;
    center = sumintensity = 0;
    // Weights each center by its intensity: centers 1.0 and 2.0 with intensities 1 and 3 give (1 +
    // 6) / 4 = 1.75; with no peaks the range midpoint is used.
    if (peaks.size() > 0) {
      for (int i = peaks.size() - 1; i >= 0; i--) {
        center += getPeak(i).getCenter() * getPeak(i).getIntensity();
        sumintensity += getPeak(i).getIntensity();
      }
      return center / sumintensity;
    } else {
      return (startX + stopX) / 2.;
    }
  }

  public final double getCenter() {
    return (startX + stopX) / 2;
  }

  /**
   * main-method of the smart-peak-picking.
   * After a bit of initializing the array of possible patterns is computed.
   * The first matching one is then taken.
   */
  public final void analyze() {
    // Sorting puts the highest center at index 0, which checkPattern and matchLevel use as the
    // reference for distances.
    sortPeaks();
    if (linewidth != 0) {
      // A set line width turns into a window of three line widths in Hz, e.g. 0.002 ppm at 400 MHz
      // gives 2.4 Hz.
      resolution = Math.abs(linewidth * frequency * 3);
    }
    System.out.println("Spectral Resolution: " + resolution);
    Vector patternList = new Vector();
    int currPattern[] = {
            1, 1, 1, 1, 1, 1, 1, 1
    };
    generatePatterns(patternList, 1, currPattern, peaks.size());
    for (int i = 0; i < patternList.size(); i++) {
      System.out.println("Pattern" + i + ": ");
      for (int j = 0; j < ((int[]) patternList.elementAt(i)).length; j++) {
        System.out.print(((int[]) patternList.elementAt(i))[j] + " ");
      }
      System.out.println("");
      // Candidates are tried in generation order and the first accepted one is kept; if none fits,
      // pattern keeps its earlier value, all zeros on a new object.
      if (checkPattern((int[]) patternList.elementAt(i), false)) {
        System.out.println("Good Pattern");
        pattern = (int[]) patternList.elementAt(i);
        break;
      }
      // checkPattern adds couplings even when it rejects a candidate, so they are cleared before
      // the next try.
      couplings.clear();
      System.out.println("After clean the J " + couplings.size());
    }
    // startX becomes the largest of the old stopX and every peak low, and stopX the smallest of
    // the old startX and every peak high.
    double largestX = this.stopX;
    double smallestX = this.startX;
    for (int i = 0; i < peaks.size(); i++) {
      if (getPeak(i).getLow() > largestX) {
        largestX = getPeak(i).getLow();
      }
      if (getPeak(i).getHigh() < smallestX) {
        smallestX = getPeak(i).getHigh();
      }
    }
    this.startX = largestX;
    this.stopX = smallestX;
    // Unless the range is finished, the label sets status: "m" gives 2, "s" gives 0, any named
    // multiplet gives 3.
    if (status != 1) {
      if (describePattern() == "m") {
        status = 2; // CANNOT BE FOUND BY OPTIMIZER...
      } else if (describePattern() == "s") {
        status = 0; //...these are ok.
        return;
      } else {
        status = 3; // UNKNOWN, NOT YET VALIDATED....
      }
    }
  }

  /**
   * Tries every divisor of no from table.getRowCount() down to 2, writes it into slot 8 - degree
   * so the last slot fills first, and recurses on the quotient; a quotient of 1 stores the
   * pattern. For 6 peaks, with getRowCount() at least 6, this yields {..,1,6}, {..,2,3}, {..,3,2}.
   * A count of 1 yields nothing, and 0 gives quotient 0 and only prints a message.
   */
  private void generatePatterns(Vector patternList, int degree, int[] currPattern, int no) {
    for (int i = table.getRowCount(); i > 1; i--) {
      if ((no % i) == 0) {
        int tmp1[] = new int[8]; //expand to the maximal size;
        int tmp2[] = currPattern;
        // Both callers pass length-8 arrays, so the copy runs and each branch writes into its own
        // array.
        if (tmp2.length == tmp1.length) {
          for (int k = 0; k < tmp2.length; k++) {
            tmp1[k] = tmp2[k];
          }
        }
        tmp1[tmp1.length - degree] = i;
        if (no / i == 1) {
          patternList.addElement(tmp1);
        } else {
          if (no / i > 1) {
            generatePatterns(patternList, degree + 1, tmp1, no / i);
          } else {
            System.out.println("Problem finding pattern. Nb peaks == 0 at Iteration " + degree);
          }
        }
      }
    }
  }

  /**
   * Tests one pattern against the sorted peaks: it builds the expected relative intensity of each
   * line, checks the ratio of the first two peaks unless guess is set, and records the innermost
   * coupling from peaks 0 and 1 before matchLevel assigns the rest. With guess set, only spacings
   * must fit.
   */
  public final boolean checkPattern(int[] pattern, boolean guess) {
    int size;
    int[] sizeof = pattern;
    size = 1;
    for (int l = 0; l < sizeof.length; l++) {
      size *= sizeof[l];
    }
    boolean[] tag;
    int[] sizeofi;
    double firstI, baseIntensity;
    int currSize = 0;
    int[] table;
    // theoretical relative intensities of all peaks of the pattern
    table = new int[size];
    table[0] = 1;
    // Expands the table from the last slot to the first: each pass repeats the current block once
    // per entry of row sizeof[q] - 1, scaled by that entry, so the last slot varies fastest. If
    // getRow(2) is 1,2,1 and getRow(1) is 1,1, a pattern ending 2,3 gives 1,2,1,1,2,1.
    for (int q = sizeof.length - 1; q >= 0; q--) {
      for (int r = 0; r < sizeof[q]; r++) {
        for (int s = 0; s <= currSize; s++) {
          table[(r * (currSize + 1)) + s] = table[s] * this.table.getRow(sizeof[q] - 1)[r];
        }
      }
      currSize = ((currSize + 1) * sizeof[q]) - 1;
    }
    // Patterns from generatePatterns have a product equal to the peak count, so tag holds one flag
    // per peak.
    tag = new boolean[table.length];
    double[] valueofCouplings = new double[sizeof.length];
    sizeofi = new int[sizeof.length];
    if (frequency == 0) {
      System.out.println("Observe frequency not set!!");
    }
    sortPeaks();
    System.out.println("Spectral Resolution: " + resolution);
    for (int p = 0; p < peaks.size(); p++) {
      System.out.println("peak " + p + ": " + getPeak(p).getCenter() + " --- " + ((getPeak(p).getCenter() - getPeak(0).getCenter()) * frequency));
    }
    for (int i = 0; i < sizeof.length; i++) {
      System.out.print("pattern: " + sizeof[i] + " ");
    }
    System.out.println("");
    if (guess != true) {
      // Needs a second peak. Its ratio to peak 0 must lie within tolerance of the second entry of
      // the last slot's row: with 2 there, ratios from 1.4 to 2.6 pass.
      double relintensity = getPeak(1).getIntensity() / getPeak(0).getIntensity();
      double theoric = this.table.getRow(sizeof[sizeof.length - 1] - 1)[1];
      if ((relintensity < (theoric * (1 - tolerance)))
              || (relintensity > (theoric * (1 + tolerance)))) {
        System.out.println("Intensities 0 & 1 do not match");
        System.out.println("Rel I: " + relintensity + ", theoric: " + theoric);
        return false;
      } else {
        System.out.println("Intesities 0 & 1 match");
        System.out.println("Rel I: " + relintensity + ", theoric: " + theoric);
      }
    } // For multiplets, the first two peaks 0 & 1 might not match in intensity...

    if (this.peaks.size() > 1) {
      // Descending order makes this positive, and ppm times MHz is Hz: 2.010 and 2.000 ppm at 400
      // MHz give 4 Hz.
      valueofCouplings[sizeof.length - 1] = (getPeak(0).getCenter() - getPeak(1).getCenter()) * frequency;
    }
    System.out.println("--------------J[" + (sizeof.length - 1) + "]: " + valueofCouplings[sizeof.length - 1] + " Hz");
    firstI = getPeak(0).getIntensity();
    baseIntensity = (firstI + getPeak(this.peaks.size() - 1).getIntensity()) / 2;
    // On an empty couplings vector addCoupling pads with zeros, so this coupling lands at index
    // sizeof.length - 1.
    this.addCoupling(sizeof.length - 1, new Coupling(this, valueofCouplings[sizeof.length - 1], ""));
    return matchLevel(sizeof, table, tag, valueofCouplings, baseIntensity, sizeofi, 0, guess);

  }

  /**
   * Acts as nested loops with one recursion level per slot, sizefori holding each slot's current
   * index. Only the innermost level assigns peaks: a block's first line is sought relative to peak
   * 0 at the summed offset, each further line one innermost coupling below the previous match.
   * Matched peaks are tagged and become refPeak; the first failure returns false up the chain.
   */
  private boolean matchLevel(int[] sizeof, int[] table, boolean[] tag, double[] valueofCouplings, double baseIntensity, int[] sizefori, int levelnum, boolean guess) {
    int i2;
    int i4;
    int i3;
    int i;
    int found;
    double coupling;
    int refPeak, pos;
    boolean matchlevel;
    double theoricJ;
    double relIntensity;
    int sizefor = 0;
    refPeak = 0;
    sizefori[levelnum] = 0;
    while (sizefori[levelnum] < sizeof[levelnum]) {
      System.out.println("level" + levelnum + ": " + sizefori[levelnum]);
      if (levelnum == sizeof.length - 1) {
        found = 0;
        pos = 0;
        // pos is the mixed-radix index of sizefori with the last slot fastest, matching the table
        // layout: slots 2,3 at indices 1,2 give 1·3 + 2 = 5.
        for (i3 = 0; i3 < sizeof.length; i3++) {
          sizefor = sizefori[i3];
          for (i4 = i3 + 1; i4 < sizeof.length; i4++) {
            sizefor *= sizeof[i4];
          }
          pos += sizefor;

        }
        System.out.println("Currently looking for peak: " + pos + "\nbaseIntensity: " + baseIntensity);
        if (sizefori[levelnum] == 0) {
          refPeak = findFirstFree(tag);
          for (i2 = refPeak; i2 < this.peaks.size(); i2++) {
            System.out.println("Examided peak: " + i2);

            // Distance from peak 0 must be within resolution of the sum of index times coupling,
            // bounds included: indices 1,0 with couplings 7 and 2 Hz target 7 Hz.
            theoricJ = (getPeak(0).getCenter() - getPeak(i2).getCenter()) * this.frequency;

            coupling = 0;
            for (i = 0; i < sizeof.length; i++) {
              coupling += sizefori[i] * valueofCouplings[i];
            }

            System.out.println("jCheck: " + theoricJ + " Hz, theoric: " + coupling);
            if ((theoricJ < (coupling - this.resolution) || theoricJ > (coupling + this.resolution))
                    || (tag[i2] == true)) {
              if (tag[i2] == true) {
                System.out.println("peak already taken");
              } else {
                System.out.println("J not OK. j: " + theoricJ + ", theoric: " + (coupling - this.resolution) + " - " + (coupling + this.resolution));
              }
              found = 0;

            } else {
              System.out.println("J OK: " + theoricJ + ", theoric: " + coupling);

              relIntensity = getPeak(i2).getIntensity() / baseIntensity;
              if ((guess != true) && ((relIntensity <= (table[pos] * (1 - tolerance)))
                      || (relIntensity >= (table[pos] * (1 + tolerance))))) {
                // I not OK...
                found = 0;
              } else {
                //I OK
                if (guess == true) {
                  System.out.println("I ignored");
                } else {
                  System.out.println("I OK");
                }
                if (tag[i2] == false) {
                  found = 1;
                  tag[i2] = true;
                  printTags(tag);
                  refPeak = i2;
                  break;
                }
              }
            }
          }
          if (found == 0) {
            return false;
          }
        } else {
          found = 0;
          System.out.println("reference: peak " + refPeak);
          for (i2 = 0; i2 < this.peaks.size(); i2++) {
            System.out.println("Examided peak: " + i2);

            // Here both window bounds are excluded, and the whole peak list is scanned.
            theoricJ = (getPeak(refPeak).getCenter() - getPeak(i2).getCenter()) * this.frequency;
            if ((theoricJ <= (valueofCouplings[sizeof.length - 1] - this.resolution)
                    || theoricJ >= (valueofCouplings[sizeof.length - 1] + this.resolution))
                    || (tag[i2] == true)) {
              if (tag[i2] == true) {
                System.out.println("peak already taken");

              } else {
                System.out.println("J not OK. j: " + theoricJ + ", theoric: " + (valueofCouplings[sizeof.length - 1] - this.resolution) + " - " + (valueofCouplings[sizeof.length - 1] + this.resolution));
              }
              found = 0;
            } else {
              System.out.println("J OK: " + theoricJ + ", theoric: " + (valueofCouplings[sizeof.length - 1] - this.resolution) + " - " + (valueofCouplings[sizeof.length - 1] + this.resolution));

              relIntensity = getPeak(i2).getIntensity() / baseIntensity;
              if ((guess != true) && ((relIntensity <= (table[pos] * (1 - tolerance)))
                      || (relIntensity >= (table[pos] * (1 + tolerance))))) {
                // J OK, I not OK
                System.out.println("I not OK. I: " + relIntensity + ", theoric: " + (table[pos] * (1 - tolerance)) + " - " + (table[pos] * (1 + tolerance)));
                found = 0;
              } else {
                if (guess == true) {
                  System.out.println("I Ignored");
                }
                found = 1; //Match....
                tag[i2] = true;
                refPeak = i2;
                printTags(tag);
                break;
              }
            }
          }

          if (found == 0) {
            return false;
          }
        }
      } else {
        matchlevel = matchLevel(sizeof, table, tag, valueofCouplings, baseIntensity, sizefori, levelnum + 1, guess);
        if (matchlevel == false) {
          return false;
        }					//if reach that point, things match!!
      }
      sizefori[levelnum]++;
    }
    // All outer indices being zero means the first block of the inner levels has just completed,
    // so the next untagged peak is taken as the first line shifted by the coupling of level
    // levelnum - 1, measured here before the outer level advances and needs it. In a dt, the peak
    // after the first three lines gives the doublet splitting; with every peak tagged nothing is
    // measured.
    int signLevel = 1;
    // Determine if the coupling value of the previous level can be read from the first free peak

    for (int i7 = 0; i7 < levelnum; i7++) {
      if (sizefori[i7] != 0) {
        signLevel = 0;
      }
    }
    //  this assumes that we are at the start of a series of couplings
    if ((signLevel == 1) && (findFirstFree(tag) != -1)) {
      System.out.println("level" + (levelnum - 1) + " enter");
      valueofCouplings[levelnum - 1] = (getPeak(0).getCenter() - getPeak(findFirstFree(tag)).getCenter()) * this.frequency;
      this.addCoupling(levelnum - 1, new Coupling(this, valueofCouplings[levelnum - 1], ""));
      System.out.println("J[" + (levelnum - 1) + "]: " + valueofCouplings[levelnum - 1]);

    }
    return true;
  }

  // Finds first "free" peak (not yet indexed) in the tag array
  private static int findFirstFree(boolean[] tag) {
    boolean foundfree = false;
    int i2 = -1;
    for (int i = 0; i < tag.length && !foundfree; i++) {
      if (tag[i] == false) {
        foundfree = true;
        i2 = i;
      }
    }
    return i2;
  }

  private static void printTags(boolean[] tag) {
    System.out.print("tags: ");
    for (int i = 0; i < tag.length; i++) {
      if (tag[i] == true) {
        System.out.print("1 ");
      } else {
        System.out.print("0 ");
      }
    }
    System.out.println("");
  }

  /**
   * Sorts peaks by descending center.
   */
  public final void sortPeaks() {
    // Peak2.compareTo ranks larger centers first, and Arrays.sort on objects is stable, so equal
    // centers keep insertion order.
    Object[] peaks2 = this.peaks.toArray();
    Arrays.sort(peaks2);
    this.peaks.clear();
    for (int i = 0; i < peaks2.length; i++) {
      peaks.add((Peak2) peaks2[i]);
    }
  }

  public final void addPeak(Peak2 peak) {
    peaks.add(peak);
  }

  public final Peak2 getPeak(int i) {
    if (peaks.size() > i) {
      return (Peak2) peaks.get(i);
    }
    return null;
  }

  public final void addPeak(double position, double intensity) {
    peaks.add(new Peak2(position, intensity));
  }

  /**
   * Pads with zero couplings while the vector is shorter than pos, so pos 7 on an empty vector
   * gives seven zeros and then J2 at index 7; with more than pos entries already, J2 is appended
   * at the end, not at pos.
   */
  private void addCoupling(int pos, Coupling J2) {
    int oldsize;
    int oldsize2;
    oldsize2 = oldsize = this.couplings.size();
    if (oldsize <= pos) {
      while (oldsize2++ < pos) {
        this.couplings.add(new Coupling(this, 0, ""));
      }
    }
    this.couplings.add(J2);
  }

  public final Vector getPeaks() {
    return peaks;
  }

  public final Vector getCouplings() {
    return couplings;
  }

  //getter & setter

  public final String getName() {
    return name;
  }

  public final void setName(String name) {
    this.name = name;
  }

  public final String getAtomID() {
    return atomID;
  }

  public final void setAtomID(String atomID) {
    this.atomID = atomID;
  }

  public final String getLabel() {
    return label;
  }

  public final void setLabel(String label) {
    this.label = label;
  }

  public final void setStatus(int status) {
    this.status = status;
  }

  public final void setLinewidth(double linewidth) {
    this.linewidth = linewidth;
  }

  public final void setPattern(int[] pattern) {
    this.pattern = pattern;
  }

  public final double getStartX() {
    return startX;
  }

  public final double getStopX() {
    return stopX;
  }

  public final int[] getPattern() {
    return pattern;
  }

  public final void clearPattern() {
    for (int i = 0; i < pattern.length; i++) {
      pattern[i] = 0;
    }
  }

  /**
   * A finished range or null pattern gives "m"; then one peak gives "s", and a last slot of 0, as
   * after clearPattern, gives "m". Otherwise each slot adds a letter or word for 2 to 10 and
   * nothing for 1, so {1,1,1,1,1,1,2,3} gives "dt", and trim removes outer spaces of words such as
   * " quint ".
   */
  public final String describePattern() {
    String label;
    if (status == 1 || pattern == null) {
      return "m";
    }
    if (peaks.size() == 1) {
      return "s";
    }
    if (pattern[pattern.length - 1] == 0) {
      return "m";
    }
    label = "";
    for (int i = 0; i < pattern.length; i++) {
      switch (pattern[i]) {
        case 2:
          label = label + "d";
          break;
        case 3:
          label = label + "t";
          break;
        case 4:
          label = label + "q";
          break;
        case 5:
          label = label + " quint ";
          break;
        case 6:
          label = label + "h";
          break;
        case 7:
          label = label + " hept ";
          break;
        case 8:
          label = label + "o";
          break;
        case 9:
          label = label + "n";
          break;
        case 10:
          label = label + " deca ";
          break;
      }
    }
    return label.trim();
  }

  public final double getFrequency() {
    return frequency;
  }

  public final void setFrequency(double frequency) {
    this.frequency = frequency;
  }

  @Override
  public final String toString() {
    return "SmartPeakPicking: " + this.startX + " - " + this.stopX + " - nb peaks: " + this.peaks.size();
  }

  /**
   * Centers and intensities are written in the current peak order, index-aligned; a JSONException
   * is printed and the object built so far is returned.
   */
  public final JSONObject toJSON() {
    JSONObject json = new JSONObject();
    try {
      json.put("atomID", atomID);
      json.put("startX", startX);
      json.put("stopX", stopX);
      // get the number of peaks
      json.put("nbPeaks", this.peaks.size());
      // get the peak centers
      double[] peaks = new double[this.peaks.size()];
      for (int i = 0; i < peaks.length; i++)
      {
        peaks[i] = this.getPeak(i).getCenter();
      }
      json.put("peaks", peaks);
      // get the peak intensities
      double[] intensities = new double[this.peaks.size()];
      for (int i = 0; i < intensities.length; i++)
      {
        intensities[i] = this.getPeak(i).getIntensity();
      }
      json.put("intensities", intensities);

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }

  /**
   * Needs at least one peak; startX takes the first peak's low and stopX the last peak's high.
   */
  public final void updateRange() {
    startX = getPeak(0).getLow();
    stopX = getPeak(this.peaks.size() - 1).getHigh();
  }

  public final void resetCouplings() {
    for (int i = 0; i < couplings.size(); i++) {
      ((Coupling) couplings.get(i)).value = 0;
      couplings.get(i);
    }
  }

  public final void shift(double offset) {
    startX -= offset;
    stopX -= offset;
    for (int i = peaks.size() - 1; i >= 0; i--) {
      getPeak(i).shift(offset);
    }
    this.sortPeaks();
  }

  /**
   * Positions are compared index by index, so the result depends on both lists being in matching
   * order; each difference may be at most tolerance.
   */
  public final boolean isSimilarTo(SmartPeakPicking range, double tolerance) {
    if (this.peaks.size() != range.peaks.size()) {
      return false;
    }
    for (int i = 0; i < peaks.size(); i++) {
      if (Math.abs(getPeak(i).getPosition() - range.getPeak(i).getPosition()) > tolerance) {
        return false;
      }
    }
    return true;
  }

  /**
   * An empty range is placed by its startX rather than its midpoint; Double.compareTo orders
   * ascending, so sorted ranges run by increasing center, unlike peaks.
   */
  public final int compareByCenter(SmartPeakPicking range2) {
    Double center1, center2;
    if (this.peaks.size() != 0) {
      center1 = new Double(this.computeWeightedCenter());
    } else {
      center1 = new Double(this.startX);
    }
    if (range2.peaks.size() != 0) {
      center2 = new Double(range2.computeWeightedCenter());
    } else {
      center2 = new Double(range2.startX);
    }
    return center1.compareTo(center2);
  }

  public final int getIndex() {
    return index;
  }

  public final void setIndex(int index) {
    this.index = index;
  }

  public final int compareTo(Object o) {
    return this.compareByCenter((SmartPeakPicking) o);
  }
}
