/*
 * Holds one coupling: a constant, a multiplicity letter and a sorted set of atom IDs. The
 * no-argument constructor starts the constant at NaN and the multiplicity at an empty string.
 */
package org.obvobex.hook.nemo.nmr;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * This class represents a coupling value. It has the size of the coupling
 * constant and the multiplicity.
 * 
 */
public class Coupling {

	private double couplingConstant;
	private String multiplicity;
	/**
	 * A TreeSet of boxed Integers, so the IDs stay in ascending order and duplicates collapse;
	 * first and last are the smallest and largest ID.
	 */
	private TreeSet atomIDs = null;

	/**
	 * Creates a coupling object assigning an empty String to multiplicty.
	 */
	public Coupling() {
		couplingConstant = Double.NaN;
		multiplicity = "";
		atomIDs = new TreeSet();
	}

	public Coupling(double coupingConstant, String multiplicity) {
		this();
		this.couplingConstant = coupingConstant;
		this.multiplicity = multiplicity;
	}

	public double getCouplingConstant() {
		return couplingConstant;
	}

	public String getMultiplicity() {
		return multiplicity;
	}

	public int getMultiplicityAsInt() {
		// Any value other than q, t or d, including the empty default, maps to 1; a null set
		// through setMultiplicity would throw here.
		if (this.multiplicity.equals("q"))
			return 4;
		else if (this.multiplicity.equals("t"))
			return 3;
		else if (this.multiplicity.equals("d"))
			return 2;
		else
			return 1;
	}

	public void setCouplingConstant(double couplingConstant) {
		this.couplingConstant = couplingConstant;
	}

	public void addCouplingConstant(double couplingConstant) {
		// Adding to the default NaN constant keeps it NaN, so setCouplingConstant must come first.
		this.couplingConstant += couplingConstant;
	}

	public void setMultiplicity(String multiplicitiy) {
		this.multiplicity = multiplicitiy;
	}

	public Iterator getIDIterator() {
		return (this.atomIDs.iterator());
	}

	public void addAtomID(int id) {
		this.atomIDs.add(id);
	}

	public int getFirstAtomId() {
		// Returns -1 for an empty set, which is never a real ID returned from the set.
		if (this.atomIDs.isEmpty())
			return -1;

		return ((Integer) this.atomIDs.first()).intValue();
	}

	public int getLastAtomID() {

		if (this.atomIDs.isEmpty())
			return -1;

		return ((Integer) this.atomIDs.last()).intValue();
	}

	public String toString() {
		return "Coupling: " + this.multiplicity + " - "
				+ this.couplingConstant;
	}

}
