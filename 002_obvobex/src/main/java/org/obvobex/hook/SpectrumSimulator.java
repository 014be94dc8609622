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

/**
 * adds Gaussian noise to shifts, and for non-13C input to couplings, and writes one tab-separated
 * table per run
 */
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

  public SpectrumSimulator(String paramString1, String paramString2, String paramString3, double paramDouble1, double paramDouble2)
  {
    this.data = paramString1;
    this.shiftNoise = paramDouble1;
    this.couplingNoise = paramDouble2;
    this.shiftRandom = new Random(System.currentTimeMillis());
    // a different seed keeps the coupling noise from repeating the shift noise
    this.couplingRandom = new Random(System.currentTimeMillis() / 735512L);
    this.formatter = new DecimalFormat("###.###");
    this.nucleusType = paramString3;
    parseConnectivity(paramString2);
    parseData(this.data);
  }

  private void parseData(String paramString)
  {
    // arrays are sized by line count, then trimmed to the number of atom IDs; atom IDs get indices in order of
    // first appearance, either in column 0 or as a coupling partner, and lines with five or fewer
    // fields are skipped
    String[] arrayOfString1 = paramString.split("[\r\n]+");
    int i = arrayOfString1.length;
    this.atomIds = new Vector();
    this.couplings = DoubleFactory2D.sparse.make(i, i);
    this.shifts = new double[i];
    this.atomNumbers = new int[i];
    String[] localObject = arrayOfString1;
    int m = localObject.length;
    for (int n = 0; n < m; ++n) {
      String str1 = localObject[n];
      String[] arrayOfString2 = str1.split("[\t]", -1);
      if (arrayOfString2.length <= 5)
      {
        continue;
      }
      int j = indexOfOrAdd(this.atomIds, arrayOfString2[0]);
      // column 2 is the shift; column 1 becomes the atom number, or -1 when it is not an integer
      this.shifts[j] = Double.valueOf(arrayOfString2[2]).doubleValue();
      this.atomNumbers[j] = -1;
      try {
        this.atomNumbers[j] = Integer.parseInt(arrayOfString2[1]);
      }
      catch (Exception e) {
        this.atomNumbers[j] = -1;
      }

      // coupling entries come in groups of three: partner, unused column, value
      for (int k = 6; k < arrayOfString2.length - 2; ++k) {
        // k advances three times per group, and k < length - 2 keeps the value field in range;
        // fields 6, 7 and 8 give one coupling
        String str3 = arrayOfString2[(k++)];
        ++k;
        this.couplings.set(j, indexOfOrAdd(this.atomIds, str3), Double.parseDouble(arrayOfString2[k]));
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
    // only exactly equal doubles count as equivalent; the first atom of a group maps to itself,
    // the others to it, and unique atoms stay -1
    for (int n = 0; n < this.shifts.length; ++n)
      if (this.equivalence[n] == -1)
        for (int i1 = n + 1; i1 < this.shifts.length; ++i1)
          if ((this.equivalence[i1] == -1) && (this.shifts[n] == this.shifts[i1]))
          {
            this.equivalence[n] = n;
            this.equivalence[i1] = n;
          }
  }

  private static int indexOfOrAdd(Vector paramVector, String paramString)
  {
    int i = paramVector.indexOf(paramString);
    if (i == -1) {
      i = paramVector.size();
      paramVector.add(paramVector.size(), paramString);
    }
    return i;
  }

  private String formatOutput(DoubleMatrix2D paramMatrix2D, double[] paramArrayOfDouble, Vector paramVector)
  {
    StringBuffer localStringBuffer = new StringBuffer();
    int i = paramArrayOfDouble.length;
    int j;
    // 13C gives one line per atom and no couplings; any type other than 13C or 1H gives an empty
    // string
    if (this.nucleusType.toUpperCase().compareTo("13C") == 0) {
      for (j = 0; j < i; ++j) {
        localStringBuffer.append((String)paramVector.get(j) + "\t13C\t" + this.formatter.format(paramArrayOfDouble[j]) + "\t\t\t1\n");
      }

    }

    if (this.nucleusType.toUpperCase().compareTo("1H") == 0) {
      ArrayList localArrayList = new ArrayList();
      for (j = 0; j < i; ++j) {
        // atom IDs must parse as integers here, or NumberFormatException is thrown
        localArrayList.add(new IndexedValue(this, Integer.parseInt((String)paramVector.get(j)), j));
      }

      Collections.sort(localArrayList, new EntryComparator(this));
      for (j = 0; j < i; ++j) {
        int k = ((IndexedValue)localArrayList.get(j)).label;
        int l = ((IndexedValue)localArrayList.get(j)).index;
        localStringBuffer.append(k + "\t" + this.atomNumbers[l] + "\t" + this.formatter.format(paramArrayOfDouble[l]) + "\t" + "\t" + "\t" + 1);

        // only the upper triangle is read, so each coupling is printed once, as its absolute value
        for (int i1 = l; i1 < paramArrayOfDouble.length; ++i1) {
          int i2 = Integer.parseInt((String)paramVector.get(i1));
          if (paramMatrix2D.get(l, i1) > 0.0D) {
            localStringBuffer.append("\t" + i2 + "\td\t" + this.formatter.format(paramMatrix2D.get(l, i1)));
          }
          if (paramMatrix2D.get(l, i1) < 0.0D) {
            localStringBuffer.append("\t" + i2 + "\td\t" + this.formatter.format(-paramMatrix2D.get(l, i1)));
          }
        }
        localStringBuffer.append("\n");
      }
    }

    return localStringBuffer.toString();
  }

  /**
   * returns paramInt tables; for 13C the coupling matrix stays null and is never read
   */
  public final String[] simulate(int paramInt) {
    this.results = new String[paramInt];
    for (int i = 0; i < paramInt; ++i) {
      DoubleMatrix2D localMatrix2D = null;
      double[] arrayOfDouble = new double[this.shifts.length];
      if (this.nucleusType.toUpperCase().compareTo("13C") == 0) {
        for (int j = 0; j < this.shifts.length; ++j) {
          arrayOfDouble[j] = this.shifts[j] + this.shiftRandom.nextGaussian() * this.shiftNoise;
        }
      } else {
        localMatrix2D = this.couplings.copy();
        for (int j = 0; j < this.shifts.length; ++j) {
          arrayOfDouble[j] = this.shifts[j] + this.shiftRandom.nextGaussian() * this.shiftNoise;
        }
        IntArrayList rows = new IntArrayList();
        IntArrayList columns = new IntArrayList();
        DoubleArrayList values = new DoubleArrayList();
        this.couplings.getNonZeros(rows, columns, values);
        // only couplings non-zero in the input receive noise
        for (int j = 0; j < values.size(); ++j) {
          localMatrix2D.set(rows.get(j), columns.get(j), values.get(j) + this.couplingRandom.nextGaussian() * this.couplingNoise);
        }
        // make the noisy couplings symmetric again
        for (int j = 0; j < values.size(); ++j) {
          double avg = (localMatrix2D.get(rows.get(j), columns.get(j)) + localMatrix2D.get(columns.get(j), rows.get(j))) / 2.0D;
          localMatrix2D.set(rows.get(j), columns.get(j), avg);
          localMatrix2D.set(columns.get(j), rows.get(j), avg);
        }
      }
      int k = this.shifts.length;
      ArrayList localArrayList = new ArrayList();
      for (int j = 0; j < k; ++j) {
        localArrayList.add(new IndexedValue(this, Integer.parseInt((String)this.atomIds.get(j)), j));
      }
      Collections.sort(localArrayList, new EntryComparator(this));
      for (int j = 0; j < k; ++j) {
        int l = ((IndexedValue)localArrayList.get(j)).index;
        // equivalent atoms take the shift of the first one
        if ((this.equivalence[l] != l) && (this.equivalence[l] != -1)) {
          arrayOfDouble[l] = arrayOfDouble[this.equivalence[l]];
        }
      }
      this.results[i] = formatOutput(localMatrix2D, arrayOfDouble, this.atomIds);
    }
    return this.results;
  }

  /**
   * the first line with more than 10 space-separated fields gives the atom and bond counts; the
   * bond lines after the atom lines fill a symmetric 0/1 matrix from 1-based atom numbers, and
   * connectivity stays null when no such line exists
   */
  private void parseConnectivity(String paramString)
  {
    String[] arrayOfString1 = paramString.split("[\r\n]+");
    int i = 0;
    int j = 0;
    int k = 0;
    while (i == 0)
      if (k < arrayOfString1.length) {
        String[] arrayOfString2 = arrayOfString1[(k++)].trim().split("[ ]+");
        if (arrayOfString2.length > 10)
        {
          i = Integer.parseInt(arrayOfString2[0]);
          j = Integer.parseInt(arrayOfString2[1]); } 
      }
      else
        return;
    if (i > 0) {
      String[] arrayOfString3 = new String[i];
      for (int l = k; l < k + i; ++l) {
        String[] arrayOfString4 = arrayOfString1[l].trim().split("[ ]+");
        arrayOfString3[(l - k)] = arrayOfString4[3];
      }
      this.connectivity = DoubleFactory2D.sparse.make(i, i);
      for (int l = 0; l < j; ++l) {
        String[] arrayOfString5 = arrayOfString1[(k + i + l)].trim().split("[ ]+");
        this.connectivity.set(Integer.parseInt(arrayOfString5[1]) - 1, Integer.parseInt(arrayOfString5[0]) - 1, 1.0D);
        this.connectivity.set(Integer.parseInt(arrayOfString5[0]) - 1, Integer.parseInt(arrayOfString5[1]) - 1, 1.0D);
      }
    }
  }
}
