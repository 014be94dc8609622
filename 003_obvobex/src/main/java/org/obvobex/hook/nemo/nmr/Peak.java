/*
 * Holds one peak: a single shift with a tolerance, or a shift range, plus atom ids, diastereo ids,
 * couplings, integral and pattern. Unset doubles hold negative infinity as a marker. isRange uses
 * that marker and the pattern to decide whether getCenter, getMin and getMax work from shift to
 * shiftEnd or from shift plus or minus tolerance. compareTo orders peaks by shift alone.
 */
package org.obvobex.hook.nemo.nmr;

import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.obvobex.hook.Curve;

public final class Peak implements Comparable {
	private double shift;

	private double shiftEnd;

	private double tolerance;

	private TreeSet atomIds;

	private TreeSet diastereoIds;

	private TreeMap indexMap;

	private double integral;

	private String peakPattern;

	private Nucleus group;

	private Vector couplings;

	private int index;

	public Peak() {
		// Negative infinity means "not set"; isRange compares shiftEnd against it.
		shift = Double.NEGATIVE_INFINITY;
		shiftEnd = Double.NEGATIVE_INFINITY;
		tolerance = 0.01;
		atomIds = null;
		diastereoIds = null;
		indexMap = null;
		integral = Double.NEGATIVE_INFINITY;
		peakPattern = null;
		group = null;
		index = -1;
		couplings = new Vector();
		diastereoIds = new TreeSet();
		atomIds = new TreeSet();
		indexMap = new TreeMap();
	}

	public final double getShift() {
		return shift;
	}

	public final void setShift(double shift) {
		this.shift = shift;
	}

	public final double getShiftEnd() {
		return shiftEnd;
	}

	public final void setShiftEnd(double shiftEnd) {
		this.shiftEnd = shiftEnd;
	}

	public final double getTolerance() {
		return tolerance;
	}

	public final void setTolerance(double tolerance) {
		this.tolerance = tolerance;
	}

	/**
	 * atomIds is a TreeSet, so a repeated id is stored once and ids stay ascending, which is why
	 * getFirstAtomId returns the smallest.
	 */
	public final void addAtomId(int atomId) {
		atomIds.add(atomId);
	}

	public final void addDiastereoId(String diastereoId) {
		diastereoIds.add(diastereoId);
	}

	public final int getAtomIdCount() {
		return atomIds.size();
	}

	/**
	 * Returns the live set, not a copy, so changes made by the caller change this peak.
	 */
	public final TreeSet getAtomIds() {
		return atomIds;
	}

	public final TreeSet getDiastereoIds() {
		return diastereoIds;
	}

	public final String getPeakPattern() {
		return peakPattern;
	}

	public final void setPeakPattern(String peakPattern) {
		this.peakPattern = peakPattern;
	}

	public final Nucleus getGroup() {
		return group;
	}

	public final void setGroup(Nucleus group) {
		this.group = group;
	}

	public final int getCouplingCount() {
		return couplings.size();
	}

	public final PeakComponent getCoupling(int index) {
		return (PeakComponent) couplings.get(index);
	}

	public final void addCoupling(PeakComponent c) {
		couplings.add(c);
	}

	public final double getIntegral() {
		return integral;
	}

	public final void setIntegral(double integral) {
		this.integral = integral;
	}

	@Override
	public final String toString() {
		String atoms2 = "";

		// Joins atom ids in ascending order with commas, so ids {3, 7} print as "3,7".
		for (Iterator i = atomIds.iterator(); i.hasNext();) {
			int atomId = (Integer) i.next();
			atoms2 = atoms2 + atomId;

			if (i.hasNext()) {
				atoms2 = atoms2 + ",";
			}
		}

		String diastereo = "";

		for (Iterator i = diastereoIds.iterator(); i.hasNext();) {
			String diastereoId = (String) i.next();
			diastereo = diastereo + diastereoId;

			if (i.hasNext()) {
				diastereo = diastereo + ",";
			}
		}

		String s = group + " atomId: " + atoms2 + " " + " diastereoId: "
				+ diastereo + " " + shift + "+-" + tolerance + " - " + shiftEnd
				+ " integral: " + integral + " peakPattern: " + peakPattern;

		for (Iterator i = couplings.iterator(); i.hasNext();) {
			PeakComponent c = (PeakComponent) i.next();
			s = s + " " + c.getCouplingConstant() + c.getMultiplicity();
		}

		return s;
	}

	public final String toTabString() {
		String atoms2 = "";

		for (Iterator i = atomIds.iterator(); i.hasNext();) {
			int atomId = (Integer) i.next();
			atoms2 = atoms2 + atomId;

			if (i.hasNext()) {
				atoms2 = atoms2 + ",";
			}
		}

		// group and peakPattern must both be set here: group.toString() and peakPattern.equals
		// throw NullPointerException when they are null.
		String s = atoms2 + "\t" + group.toString();
		s = s + "\t" + shift;
		s = s + "\t";

		// The end column is filled only for pattern "m"; for other patterns two tabs stay
		// adjacent, which keeps the column count fixed.
		if (peakPattern.equals("m")) {
			s = s + shiftEnd;
		}

		s = s + "\t" + peakPattern;
		s = s + "\t" + integral;

		// Each coupling adds two columns, multiplicity then constant, so the column count grows
		// with getCouplingCount.
		for (Iterator i = couplings.iterator(); i.hasNext();) {
			PeakComponent c = (PeakComponent) i.next();
			s = s + "\t" + c.getMultiplicity();
			s = s + "\t" + c.getCouplingConstant();
		}

		return s;
	}

	public final void setIndexMap(TreeMap indexMap) {
		this.indexMap = indexMap;
	}

	public final int getMappedIndex(int atomId) {
		// An atom id with no entry in indexMap yields -1 instead of throwing.
		Integer mappedId = (Integer) indexMap.get(atomId);

		if (mappedId == null) {
			return -1;
		}

		return mappedId;
	}

	public final int getFirstAtomId() {
		if (atomIds.isEmpty()) {
			return -1;
		}

		return (Integer) atomIds.first();
	}

	public final double getCenter() {
		if (isRange()) {
			// For a range from 2.0 to 3.0 the center is 2.5.
			return (shift + shiftEnd) / 2.0;
		}

		return shift;
	}

	public final double getMin() {
		if (isRange()) {
			return Math.min(shift, shiftEnd);
		}

		// Using min and max keeps the bounds ordered even for a negative tolerance; for shift 1.2
		// and tolerance 0.01 this gives 1.19.
		return Math.min(shift + tolerance, shift - tolerance);
	}

	public final double getMax() {
		if (isRange()) {
			return Math.max(shift, shiftEnd);
		}

		return Math.max(shift + tolerance, shift - tolerance);
	}

	public final void attach(Curve c) {
	}

	public final int getIndex() {
		return index;
	}

	public final void setIndex(int index) {
		this.index = index;
	}

	public final boolean isRange() {
		// With no pattern, any set shiftEnd makes a range; with a pattern, only "m" with a set
		// shiftEnd does.
		if (peakPattern == null) {
			if (shiftEnd == Double.NEGATIVE_INFINITY) {
				return false;
			}

			return true;
		}

		if (peakPattern.equals("m") && (shiftEnd != Double.NEGATIVE_INFINITY)) {
			return true;
		}

		return false;
	}

	/**
	 * Only shift is compared, so two peaks with equal shift compare as 0, and a sorted set of
	 * peaks keeps only one of them. A peak at 1.0 against one at 2.0 gives -1.
	 */
	public final int compareTo(Object arg0) {
		Peak pb = (Peak) arg0;
		Peak pa = this;

		if (pa.shift > pb.shift) {
			return 1;
		}

		if (pa.shift < pb.shift) {
			return -1;
		}

		return 0;
	}
}
