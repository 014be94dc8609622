/*
 * Holds one predicted NMR peak: its nucleus, a chemical shift with an error, an optional second
 * shift, the atom and diastereo IDs it covers, a heavy-atom ID per atom, couplings, an integral
 * and a pattern. Unset shifts and the integral stay at negative infinity. isMassive reads that
 * sentinel to decide whether the peak spans a range between the two shifts. getCenter and the
 * limit getters build on isMassive, and the two range tests build on those getters. Peaks are
 * ordered by chemical shift alone, and join merges another peak's atoms into this one.
 */
package org.obvobex.hook.nemo.nmr;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.obvobex.hook.math.functions.ScalarFunction;

public class PeakPrediction implements  Comparable
{
  /* Private data */
  private double              chemicalShift            = Double.NEGATIVE_INFINITY;
  /**
   * Negative infinity marks the value as unset; isMassive and getCenter treat any other value as
   * the far end of a shift range.
   */
  private double              secondChemicalShift      = Double.NEGATIVE_INFINITY;
  /**
   * Half-width used by getLowerLimit and getUpperLimit for a peak that is not massive; massive
   * peaks ignore it.
   */
  private double              error                    = 0.01;
  private TreeSet             atomIDs                  = null;
  private TreeSet             diastereoIDs             = null;
  /**
   * Maps an atom ID to its heavy-atom ID; getHeavyAtomID answers -1 for atoms that have no entry.
   */
  private TreeMap             heavyAtomIDs             = null;
  private double              integral                 = Double.NEGATIVE_INFINITY;
  private String              peakPattern              = null;
  /**
   * Stays null until setNucleus is called; until then toString prints "null" and getPredictionLine
   * cannot call toString on it.
   */
  private Nucleus             nucleus                  = null;
  private Vector              couplings;
  private ScalarFunction      analyticSignal           = null;
  private int                 symRank                  = -1;

  /* Constructors and initialisation */
  public PeakPrediction()
  {
    /* Init collections */
    couplings = new Vector();
    diastereoIDs = new TreeSet();
    atomIDs = new TreeSet();
    heavyAtomIDs = new TreeMap();
  }

  /* Chemical shift methods */
  public double getChemicalShift()
  {
    return chemicalShift;
  }

  public void setChemicalShift(double cs)
  {
    chemicalShift = cs;
  }

  public double getSecondChemicalShift()
  {
    return secondChemicalShift;
  }

  public void setSecondChemicalShift(double cs)
  {
    secondChemicalShift = cs;
  }

  public double getError()
  {
    return error;
  }

  public void setError(double err)
  {
    error = err;
  }

  public Iterator getIDIterator()
  {
    return atomIDs.iterator();
  }

  public void addAtomID(int id)
  {
    atomIDs.add(id);
  }

  public void addDiastereoID(String sid)
  {
    diastereoIDs.add(sid);
  }

  /* 
   * returns the number of atom ids belonging to this peak 
   */
  public int getAtoms()
  {
    return atomIDs.size();
  }

  
  /**
   * 
   * @return TreeSet<Integer>
   */
  public TreeSet getAtomIDs()
  {
    // The live set is returned, so adding to it changes this peak's atoms and the count from
    // getAtoms.
    return atomIDs;
  }

  public TreeSet getDiastereoIDs()
  {
    return diastereoIDs;
  }

  public String getPeakPattern()
  {
    return peakPattern;
  }

  public void setPeakPattern(String ppattern)
  {
    peakPattern = ppattern;
  }

  public Nucleus getNucleus()
  {
    return nucleus;
  }

  public void setNucleus(Nucleus nuc)
  {
    nucleus = nuc;
  }

  public int getCouplings()
  {
    return couplings.size();
  }

  public Coupling getCoupling(int k)
  {
    return (Coupling) couplings.get(k);
  }

  public void addCoupling(Coupling c)
  {
    couplings.add(c);
  }

  public double getIntegral()
  {
    return integral;
  }

  public void setIntegral(double i)
  {
    integral = i;
  }

  /* Compare method */
  public int compareTo(PeakPrediction p)
  {
    // Orders by chemicalShift only. Peaks with equal shifts compare as 0, so they collapse into
    // one entry in a sorted set. A NaN shift also compares as 0 against everything, because both
    // tests fail.
    if (chemicalShift > p.chemicalShift)
    {
      return 1;
    }
    else
    {
      if (chemicalShift < p.chemicalShift)
      {
        return - 1;
      }
      else
      {
        return 0;
      }
    }
  }

  /**
   * 
   * @return boolean true if this is a massive peak
   */
  public boolean isMassive()
  {

    // With no pattern, a set second shift alone makes the peak massive. With a pattern, the
    // pattern must also be "m", so pattern "d" with second shift 3.2 gives false.
    if (peakPattern == null)
    {
      if (secondChemicalShift == Double.NEGATIVE_INFINITY)
      {
        return false;
      }

      return true;

    }

    if ((peakPattern.equals("m") == true) && (secondChemicalShift != Double.NEGATIVE_INFINITY))
    {
      return true;
    }

    return false;
  }

  @Override
  public String toString()
  {
    /* Prepare atomIDs */
    String atomidString = "";
    // Atom IDs come out comma-separated in ascending order, e.g. "3,4,5". Each coupling is then
    // appended as its constant directly followed by its multiplicity.
    Iterator it = atomIDs.iterator();
    while (it.hasNext() == true)
    {
      atomidString = atomidString + it.next();
      if (it.hasNext() == true)
      {
        atomidString = atomidString + ",";
      }
    }

    /* Prepare diastereoIDs */
    String diastereoIDString = "";
    it = diastereoIDs.iterator();
    while (it.hasNext() == true)
    {
      diastereoIDString = diastereoIDString + ((String) it.next());
      if (it.hasNext() == true)
      {
        diastereoIDString = diastereoIDString + ",";
      }
    }

    /* Return prediction */

    String res = nucleus + " atomId: " + atomidString + "  diastereoId: " + diastereoIDString + " " + chemicalShift + "+-" + error + " - " + secondChemicalShift
        + " integral: " + integral + " peakPattern: " + peakPattern;
    Coupling coup;
    for (Iterator<Coupling> iter = couplings.iterator(); iter.hasNext();)
    {
      coup = iter.next();
      res += (" " + coup.getCouplingConstant() + coup.getMultiplicity());
    }
    return res;
  }

  /**
   * Builds one tab-separated row: atom IDs, nucleus, shift, the second shift (written only when
   * the pattern is "m", otherwise an empty column), pattern, integral, and then a multiplicity and
   * constant pair for each coupling. Both nucleus and peakPattern must be set, since methods are
   * called on them.
   */
  public String getPredictionLine()
  {

    /* Prepare atomIDs */
    String atomidString = "";
    Iterator it = atomIDs.iterator();
    while (it.hasNext() == true)
    {
      atomidString = atomidString + it.next();
      if (it.hasNext() == true)
      {
        atomidString = atomidString + ",";
      }
    }

    /* Return prediction */
    String res = atomidString;

    res += ("\t" + nucleus.toString());
    res += ("\t" + chemicalShift);

    res += ("\t");
    if (this.getPeakPattern().equals("m"))
      res += (this.secondChemicalShift);

    res += ("\t" + peakPattern);
    res += ("\t" + integral);
    /* Get couplings if any */
    Coupling coup;
    for (Iterator<Coupling> iter = couplings.iterator(); iter.hasNext();)
    {
      coup = iter.next();
      res += "\t" + coup.getMultiplicity();
      res += "\t" + coup.getCouplingConstant();
    }

    return res;
  }

  public void setHeavyAtomIDs(TreeMap heavyAtomIDs2)
  {
    // Stores the caller's map itself, so later join calls write into that same map.
    heavyAtomIDs = heavyAtomIDs2;

  }

  public int getHeavyAtomID(int id)
  {
    Integer hID = (Integer) heavyAtomIDs.get(id);
    if ( hID == null)
    {
      return - 1;
    }
    return hID;
  }

  public int getFirstAtomId()
  {
    // IDs are kept in ascending order, so this gives the smallest ID, as getLastAtomID gives the
    // largest; -1 means the peak has no atoms.
    if (atomIDs.isEmpty() == true)
    {
      return - 1;
    }

    return (Integer) atomIDs.first();
  }

  public int getLastAtomID()
  {
    if (atomIDs.isEmpty() == true)
    {
      return - 1;
    }

    return (Integer) atomIDs.last();
  }

  public double getCenter()
  {
    // A massive peak's center is the midpoint of its two shifts, e.g. 1.2 and 1.6 give 1.4;
    // otherwise the center is the shift itself.
    if (this.isMassive() == true)
      return (chemicalShift + secondChemicalShift) / 2;
    return chemicalShift;
  }

  public double getLowerLimit()
  {
    // A massive peak's bounds are its two shifts in either order. Otherwise the bounds are the
    // shift minus and plus the error, e.g. 7.26 with error 0.01 gives 7.25 and 7.27; min and max
    // keep them ordered even if the error is negative.
    if (this.isMassive() == true)
      return Math.min(chemicalShift, secondChemicalShift);
    return Math.min(chemicalShift + error, chemicalShift - error);
  }

  public double getUpperLimit()
  {
    if (this.isMassive() == true)
      return Math.max(chemicalShift, secondChemicalShift);
    return Math.max(chemicalShift + error, chemicalShift - error);
  }

  public boolean isCenterInRange(double a, double b)
  {
    double x = this.getCenter();
    // The bounds may be given in either order and are inclusive.
    if ((Math.min(a, b) <= x) && (x <= Math.max(a, b)))
      return true;
    else
      return false;
  }

  public boolean isFullyInRange(double a, double b)
  {
    double high = this.getUpperLimit();
    double low = this.getLowerLimit();

    double amin = Math.min(a, b);
    double amax = Math.max(a, b);

    // Since low <= high, the four tests reduce to amin <= low and high <= amax. For example, the
    // range 7.0 to 7.3 fully holds a peak spanning 7.25 to 7.27, but a massive peak from 6.9 to
    // 7.1 is only center-in-range.
    if ((amin <= low) && (amax >= low) && (amin <= high) && (amax >= high))
      return true;
    else
      return false;
  }

  // joins this peak with another peak p
  //          note: the error of this peak remains
  public void join(PeakPrediction p)
  {
    // Adds p's atom IDs and copies any heavy-atom mapping p has for them; this peak's shifts,
    // couplings, diastereo IDs and integral are left unchanged.
    Iterator it = p.getIDIterator();
    int id;
    int heterid;
    while (it.hasNext())
    {
      id = (Integer) it.next();
      this.addAtomID(id);

      heterid = p.getHeavyAtomID(id);

      if (heterid != - 1)
        heavyAtomIDs.put(id, heterid);

    }
  }

  /**
   * @return the analyticSignal
   */
  public ScalarFunction getAnalyticSignal()
  {
    return analyticSignal;
  }

  /**
   * @param analyticSignal
   *          the analyticSignal to set
   */
  public void setAnalyticSignal(ScalarFunction analyticSignal)
  {
    this.analyticSignal = analyticSignal;
  }

  /**
   * @return the symRank
   */
  public int getSymRank()
  {
    return symRank;
  }

  /**
   * @param symRank
   *          the symRank to set
   */
  public void setSymRank(int symRank)
  {
    this.symRank = symRank;
  }

@Override
public int compareTo(Object obj) {
	// The cast throws ClassCastException when obj is not a PeakPrediction.
	return compareTo((PeakPrediction)obj);
}
}
