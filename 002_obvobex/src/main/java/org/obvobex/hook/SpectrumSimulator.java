/*
 * makes noisy variants of a tab-separated table of shifts and couplings. The constructor reads the
 * molfile's counts, atom and bond lines into a symmetric connectivity matrix, then parses the
 * table into shifts, atom numbers and a sparse coupling matrix indexed by first-seen atom ID, and
 * groups atoms with equal shifts. Each simulate round adds Gaussian noise to the shifts and,
 * unless the nucleus is 13C, to the nonzero couplings, gives every equivalent atom its group's
 * first shift and formats a table; only 13C and 1H produce lines, other nuclei give empty strings.
 */
package org.obvobex.hook;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;

public final class SpectrumSimulator
{
  private DoubleMatrix2D couplings;
  private double[] shifts;
  private int[] atomNumbers;
  private Vector atomIds;
  private int[] equivalence;
  private String[] results;
  private double shiftNoise;
  private double couplingNoise;
  private String data;
  private Random shiftRandom;
  private Random couplingRandom;
  private DecimalFormat formatter;
  private DoubleMatrix2D connectivity;
  private String nucleusType;

  public SpectrumSimulator(String table, String molfile, String nucleus, double shiftNoise, double couplingNoise)
  {
    this.data = table;
    this.shiftNoise = shiftNoise;
    this.couplingNoise = couplingNoise;
    // both generators are seeded from the clock, so output varies between runs; dividing it gives
    // the coupling generator a seed distinct from the shift one.
    this.shiftRandom = new Random(System.currentTimeMillis());
    this.couplingRandom = new Random(System.currentTimeMillis() / 735512L);
    this.formatter = new DecimalFormat("###.###");
    this.nucleusType = nucleus;
    parseConnectivity(molfile);
    parseData(this.data);
  }

  private void parseData(String table)
  {
    // arrays are sized by line count, then trimmed to the number of atom IDs; atom IDs get indices in order of
    // first appearance, either in column 0 or as a coupling partner, and lines with five or fewer
    // fields are skipped
    String[] lines = table.split("[\r\n]+");
    int i = lines.length;
    this.atomIds = new Vector();
    this.couplings = DoubleFactory2D.sparse.make(i, i);
    this.shifts = new double[i];
    this.atomNumbers = new int[i];
    for (int n = 0; n < lines.length; ++n) {
      String[] fields = lines[n].split("[\t]", -1);
      if (fields.length <= 5)
      {
        continue;
      }
      int j = indexOfOrAdd(this.atomIds, fields[0]);
      // column 2 must parse as a double, else the NumberFormatException escapes the constructor; a
      // non-integer column 1 leaves atom number -1.
      this.shifts[j] = Double.valueOf(fields[2]).doubleValue();
      this.atomNumbers[j] = -1;
      try {
        this.atomNumbers[j] = Integer.parseInt(fields[1]);
      }
      catch (Exception e) {
        this.atomNumbers[j] = -1;
      }

      // coupling entries come in groups of three: partner, unused column, value
      for (int k = 6; k < fields.length - 2; ++k) {
        // k < fields.length - 2 keeps the value index k + 2 in range: with 12 fields the groups
        // start at 6 and 9.
        String partner = fields[(k++)];
        ++k;
        // only row j is set; the mirror entry comes from the partner's own line, if it lists this
        // coupling. A partner that never has its own line keeps shift 0.0.
        this.couplings.set(j, indexOfOrAdd(this.atomIds, partner), Double.parseDouble(fields[k]));
      }

    }
    int size = this.atomIds.size();
    this.shifts = Arrays.copyOf(this.shifts, size);
    this.atomNumbers = Arrays.copyOf(this.atomNumbers, size);
    this.couplings = this.couplings.viewPart(0, 0, size, size).copy();

    // atoms with identical shifts point to the first of them
    this.equivalence = new int[this.shifts.length];
    for (int n = 0; n < this.shifts.length; ++n) {
      this.equivalence[n] = -1;
    }
    // a unique shift keeps -1, and a group's first atom points to itself: shifts 1.2, 3.4, 1.2
    // give 0, -1, 0. The test is exact double equality.
    for (int n = 0; n < this.shifts.length; ++n)
      if (this.equivalence[n] == -1)
        for (int i1 = n + 1; i1 < this.shifts.length; ++i1)
          if ((this.equivalence[i1] == -1) && (this.shifts[n] == this.shifts[i1]))
          {
            this.equivalence[n] = n;
            this.equivalence[i1] = n;
          }
  }

  /**
   * ids are thus numbered in first-seen order; a new id gets the next index.
   */
  private static int indexOfOrAdd(Vector ids, String id)
  {
    int i = ids.indexOf(id);
    if (i == -1) {
      i = ids.size();
      ids.add(ids.size(), id);
    }
    return i;
  }

  private String formatOutput(DoubleMatrix2D noisyCouplings, double[] noisyShifts, Vector ids)
  {
    StringBuffer out = new StringBuffer();
    int i = noisyShifts.length;
    int j;
    if (this.nucleusType.toUpperCase().compareTo("13C") == 0) {
      for (j = 0; j < i; ++j) {
        out.append((String)ids.get(j) + "\t13C\t" + this.formatter.format(noisyShifts[j]) + "\t\t\t1\n");
      }

    }

    // 1H rows are written in ascending numeric atom ID, so every ID must parse as an int.
    if (this.nucleusType.toUpperCase().compareTo("1H") == 0) {
      ArrayList order = new ArrayList();
      for (j = 0; j < i; ++j) {
        order.add(new IndexedValue(this, Integer.parseInt((String)ids.get(j)), j));
      }

      Collections.sort(order, new EntryComparator(this));
      for (j = 0; j < i; ++j) {
        int k = ((IndexedValue)order.get(j)).label;
        int l = ((IndexedValue)order.get(j)).index;
        out.append(k + "\t" + this.atomNumbers[l] + "\t" + this.formatter.format(noisyShifts[l]) + "\t" + "\t" + "\t" + 1);

        // only partners at or after l in table order are listed, so each pair appears once, on the
        // line of whichever atom comes first in the table, as partner, 'd', magnitude triples like
        // those parseData reads.
        for (int i1 = l; i1 < noisyShifts.length; ++i1) {
          int i2 = Integer.parseInt((String)ids.get(i1));
          if (noisyCouplings.get(l, i1) > 0.0D) {
            out.append("\t" + i2 + "\td\t" + this.formatter.format(noisyCouplings.get(l, i1)));
          }
          if (noisyCouplings.get(l, i1) < 0.0D) {
            out.append("\t" + i2 + "\td\t" + this.formatter.format(-noisyCouplings.get(l, i1)));
          }
        }
        out.append("\n");
      }
    }

    return out.toString();
  }

  /**
   * returns count tables; for 13C the coupling matrix stays null and is never read
   */
  public final String[] simulate(int count) {
    this.results = new String[count];
    for (int i = 0; i < count; ++i) {
      DoubleMatrix2D noisyCouplings = null;
      double[] noisyShifts = new double[this.shifts.length];
      if (this.nucleusType.toUpperCase().compareTo("13C") == 0) {
        for (int j = 0; j < this.shifts.length; ++j) {
          noisyShifts[j] = this.shifts[j] + this.shiftRandom.nextGaussian() * this.shiftNoise;
        }
      } else {
        // the copy keeps zeros; noise goes only to entries that are nonzero in the original
        // matrix.
        noisyCouplings = this.couplings.copy();
        for (int j = 0; j < this.shifts.length; ++j) {
          noisyShifts[j] = this.shifts[j] + this.shiftRandom.nextGaussian() * this.shiftNoise;
        }
        IntArrayList rows = new IntArrayList();
        IntArrayList columns = new IntArrayList();
        DoubleArrayList values = new DoubleArrayList();
        this.couplings.getNonZeros(rows, columns, values);
        for (int j = 0; j < values.size(); ++j) {
          noisyCouplings.set(rows.get(j), columns.get(j), values.get(j) + this.couplingRandom.nextGaussian() * this.couplingNoise);
        }
        // make the noisy couplings symmetric again
        for (int j = 0; j < values.size(); ++j) {
          // e.g. 7.2 at (0,1) and 6.8 at (1,0) both become 7.0; the second visit of the pair
          // averages equal values and changes nothing, while an entry whose mirror is zero ends up
          // halved on both sides.
          double avg = (noisyCouplings.get(rows.get(j), columns.get(j)) + noisyCouplings.get(columns.get(j), rows.get(j))) / 2.0D;
          noisyCouplings.set(rows.get(j), columns.get(j), avg);
          noisyCouplings.set(columns.get(j), rows.get(j), avg);
        }
      }
      int k = this.shifts.length;
      ArrayList order = new ArrayList();
      for (int j = 0; j < k; ++j) {
        // atom IDs are parsed as ints here for every nucleus, so a non-numeric ID throws
        // NumberFormatException.
        order.add(new IndexedValue(this, Integer.parseInt((String)this.atomIds.get(j)), j));
      }
      Collections.sort(order, new EntryComparator(this));
      for (int j = 0; j < k; ++j) {
        int l = ((IndexedValue)order.get(j)).index;
        // equivalent atoms take the shift of the first one
        if ((this.equivalence[l] != l) && (this.equivalence[l] != -1)) {
          // the group's first atom keeps its own noisy shift, so all members end with that value
          // whatever the visiting order.
          noisyShifts[l] = noisyShifts[this.equivalence[l]];
        }
      }
      this.results[i] = formatOutput(noisyCouplings, noisyShifts, this.atomIds);
    }
    return this.results;
  }

  private void parseConnectivity(String molfile)
  {
    String[] lines = molfile.split("[\r\n]+");
    int i = 0;
    int j = 0;
    int k = 0;
    // scans for the first line with more than ten space-separated fields and a nonzero first
    // field, taken as atom and bond counts; with none, the method returns and connectivity stays
    // null.
    while (i == 0)
      if (k < lines.length) {
        String[] counts = lines[(k++)].trim().split("[ ]+");
        if (counts.length > 10)
        {
          i = Integer.parseInt(counts[0]);
          j = Integer.parseInt(counts[1]); } 
      }
      else
        return;
    if (i > 0) {
      String[] atomSymbols = new String[i];
      for (int l = k; l < k + i; ++l) {
        String[] atomFields = lines[l].trim().split("[ ]+");
        atomSymbols[(l - k)] = atomFields[3];
      }
      this.connectivity = DoubleFactory2D.sparse.make(i, i);
      for (int l = 0; l < j; ++l) {
        String[] bondFields = lines[(k + i + l)].trim().split("[ ]+");
        // bond lines give 1-based atom numbers in their first two fields; both directions are set
        // to 1.0 so the matrix stays symmetric.
        this.connectivity.set(Integer.parseInt(bondFields[1]) - 1, Integer.parseInt(bondFields[0]) - 1, 1.0D);
        this.connectivity.set(Integer.parseInt(bondFields[0]) - 1, Integer.parseInt(bondFields[1]) - 1, 1.0D);
      }
    }
  }
}
