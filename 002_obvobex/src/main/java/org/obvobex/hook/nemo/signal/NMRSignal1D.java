package org.obvobex.hook.nemo.signal;

import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

import org.obvobex.hook.Coupling;
import org.obvobex.hook.SmartPeakPicking;
import org.obvobex.hook.nemo.nmr.IntegralData;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A one-dimensional signal (multiplet): a range startX..endX, its peaks, the couplings towards
 * other atoms, the integral, the multiplicity, and sets of atom IDs and diaIDs.
 */
public class NMRSignal1D implements Comparable {

	/**
	 * A bound that is not known, as NmrResurrector tests it.
	 */
	private static final double UNKNOWN = -99999;
	/**
	 * Allowed deviation, in Hz, of a peak from its mirror image, and allowed relative deviation of
	 * its intensity: SmartPeakPicking's resolution and tolerance.
	 */
	private static final double RESOLUTION = 1.1;
	private static final double TOLERANCE = 0.3;

	private Vector<Peak1D> peaks = new Vector<Peak1D>();
	private Vector<J> j = new Vector<J>();
	private Vector<String> atomIDs = new Vector<String>();
	private TreeSet<String> diaIDs = new TreeSet<String>();
	private Nucleus nucleus = Nucleus.UNDEF;
	private double startX = UNKNOWN;
	private double endX = UNKNOWN;
	private double observe = 0;
	private String units = "PPM";
	private int referenceAtomID = -1;
	private IntegralData integralData = null;
	private String multiplicity = "";
	private String publicationAssignment = "";
	/**
	 * Eight pattern slots, the multiplicities right-aligned, e.g. {1,1,1,1,1,1,2,3} for dt.
	 */
	private int[] type = new int[8];
	private boolean asymmetric = false;

	/***************************************************************************
	 * Creates a signal covering startX..endX
	 **************************************************************************/
	public NMRSignal1D(double startX, double endX) {
		this.startX = startX;
		this.endX = endX;
	}

	/***************************************************************************
	 * Creates a signal covering startX..endX observed at the given frequency
	 **************************************************************************/
	public NMRSignal1D(double startX, double endX, double observe, String units) {
		this.startX = startX;
		this.endX = endX;
		this.observe = observe;
		this.units = units;
	}

	/***************************************************************************
	 * Creates a signal at one chemical shift
	 **************************************************************************/
	public NMRSignal1D(double shift, Nucleus nucleus, double observe, String units) {
		this.startX = shift;
		this.endX = shift;
		this.nucleus = nucleus;
		this.observe = observe;
		this.units = units;
	}

	/***************************************************************************
	 * Creates a signal from its JSON (the keys written by toJSON). A signal given by delta1 alone
	 * covers delta1..delta1.
	 **************************************************************************/
	public NMRSignal1D(JSONObject signal) throws JSONException {
		double delta = signal.optDouble("delta1", UNKNOWN);
		startX = signal.optDouble("startX", delta);
		endX = signal.optDouble("stopX", delta);
		nucleus = Nucleus.determineNucleus(signal.optString("nucleus", ""));
		observe = signal.optDouble("observe", 0);
		units = signal.optString("units", "PPM");
		multiplicity = signal.optString("multiplicity", "");
		publicationAssignment = signal.optString("assignment", "");
		referenceAtomID = signal.optInt("referenceAtomID", -1);
		if (signal.has("integralData"))
			integralData = new IntegralData(signal.getJSONObject("integralData"));
		JSONArray array = signal.optJSONArray("peaks");
		if (array != null)
			for (int i = 0; i < array.length(); i++)
				peaks.add(new Peak1D(array.getJSONObject(i)));
		array = signal.optJSONArray("j");
		if (array != null)
			for (int i = 0; i < array.length(); i++)
				j.add(new J(array.getJSONObject(i)));
		array = signal.optJSONArray("atomIDs");
		if (array != null)
			for (int i = 0; i < array.length(); i++)
				atomIDs.add(array.getString(i));
		array = signal.optJSONArray("diaIDs");
		if (array != null)
			for (int i = 0; i < array.length(); i++)
				diaIDs.add(array.getString(i));
	}

	/***************************************************************************
	 * Returns the JSON representation of this signal
	 **************************************************************************/
	public JSONObject toJSON() {
		JSONObject result = new JSONObject();
		try {
			result.put("nucleus", nucleus.toString());
			result.put("delta1", getShift());
			result.put("startX", startX);
			result.put("stopX", endX);
			result.put("observe", observe);
			result.put("units", units);
			result.put("multiplicity", multiplicity);
			result.put("assignment", publicationAssignment);
			if (referenceAtomID != -1)
				result.put("referenceAtomID", referenceAtomID);
			if (integralData != null)
				result.put("integralData", integralData.toJSON());
			JSONArray array = new JSONArray();
			for (Peak1D peak : peaks)
				array.put(peak.toJSON());
			if (array.length() > 0)
				result.put("peaks", array);
			array = new JSONArray();
			for (J coupling : j)
				array.put(coupling.toJSON());
			if (array.length() > 0)
				result.put("j", array);
			if (atomIDs.size() > 0)
				result.put("atomIDs", new JSONArray(atomIDs));
			if (diaIDs.size() > 0)
				result.put("diaIDs", new JSONArray(diaIDs));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}

	/***************************************************************************
	 * The chemical shift: the intensity-weighted mean of the peaks, or the middle of the range
	 * when there is no peak (or the intensities sum to 0).
	 **************************************************************************/
	public double getShift() {
		double sum = 0;
		double intensity = 0;
		for (Peak1D peak : peaks) {
			sum += peak.getX() * peak.getIntensity();
			intensity += peak.getIntensity();
		}
		if (intensity != 0)
			return sum / intensity;
		return (startX + endX) / 2;
	}

	/***************************************************************************
	 * Orders by ascending shift
	 **************************************************************************/
	public int compareTo(Object o) {
		return Double.compare(getShift(), ((NMRSignal1D) o).getShift());
	}

	/***************************************************************************
	 * Joins a signal to this one: the range covers both (keeping this signal's direction), the
	 * peaks, IDs and integrals are added.
	 **************************************************************************/
	public void joinWith(NMRSignal1D second) {
		if (startX >= endX) {
			startX = Math.max(startX, Math.max(second.startX, second.endX));
			endX = Math.min(endX, Math.min(second.startX, second.endX));
		} else {
			startX = Math.min(startX, Math.min(second.startX, second.endX));
			endX = Math.max(endX, Math.max(second.startX, second.endX));
		}
		peaks.addAll(second.peaks);
		for (String atomID : second.atomIDs)
			if (!atomIDs.contains(atomID))
				atomIDs.add(atomID);
		diaIDs.addAll(second.diaIDs);
		if (second.integralData != null) {
			double value = second.integralData.getValue();
			if (integralData != null)
				value += integralData.getValue();
			integralData = new IntegralData(startX, endX, value);
		} else if (integralData != null) {
			integralData = new IntegralData(startX, endX, integralData.getValue());
		}
	}

	/***************************************************************************
	 * Analyses the multiplet with SmartPeakPicking.analyze, which keeps the first pattern that fits;
	 * an asymmetric signal, or one that no pattern fits, is a massif "m".
	 **************************************************************************/
	public void compute() {
		sortPeaks();
		if (peaks.size() == 0)
			return;
		if (peaks.size() == 1) {
			type = new int[] { 1, 1, 1, 1, 1, 1, 1, 1 };
			multiplicity = "s";
			return;
		}
		// analyze cannot list the patterns of more than eight factors (512 peaks and more)
		if (!isAsymemtric() && peaks.size() < 512) {
			SmartPeakPicking picking = picking();
			picking.analyze();
			if (picking.getPattern()[7] != 0) {
				type = picking.getPattern();
				readBack(picking, type);
				return;
			}
		}
		type = new int[8];
		multiplicity = "m";
	}

	/***************************************************************************
	 * Checks the peaks against a first-order pattern (multiplicities right-aligned in the slots, a 0
	 * counting as 1) with SmartPeakPicking.checkPattern: guess skips the intensities. When it fits,
	 * the multiplicity is set from the pattern and, if this signal has no coupling yet, the couplings
	 * read are stored (without assignment).
	 **************************************************************************/
	public boolean verifyPatternEx(int[] pattern, boolean guess) {
		sortPeaks();
		int size = 1;
		int[] slots = new int[pattern.length];
		for (int q = 0; q < pattern.length; q++) {
			slots[q] = Math.max(pattern[q], 1);
			size *= slots[q];
		}
		if (peaks.size() == 0 || size != peaks.size())
			return false;
		SmartPeakPicking picking = picking();
		// checkPattern compares two peaks' intensities, so a single peak is taken as it is
		if (peaks.size() > 1 && !picking.checkPattern(slots, guess))
			return false;
		readBack(picking, slots);
		return true;
	}

	/**
	 * The peaks, in this signal's order, for SmartPeakPicking at this signal's Hz per unit.
	 */
	private SmartPeakPicking picking() {
		SmartPeakPicking picking = new SmartPeakPicking(startX, endX, hzPerUnit(), "");
		for (Peak1D peak : peaks)
			picking.addPeak(peak.getX(), peak.getIntensity());
		return picking;
	}

	/**
	 * Takes the multiplicity of the pattern picking matched and, if this signal has no coupling yet,
	 * its couplings: checkPattern stores the last slot's at index length - 1, then each earlier
	 * slot's after it, so slot q's is at index 2 * length - 2 - q.
	 */
	private void readBack(SmartPeakPicking picking, int[] pattern) {
		picking.setPattern(pattern);
		multiplicity = picking.describePattern();
		if (j.isEmpty())
			for (int q = 0; q < pattern.length; q++)
				if (pattern[q] > 1)
					j.add(new J(((Coupling) picking.getCouplings().get(2 * pattern.length - 2 - q)).getValue(), null));
	}

	/**
	 * Hz per unit of x: the observe frequency in MHz for ppm (given in Hz or in MHz), 1 for Hz.
	 */
	private double hzPerUnit() {
		if (units != null && units.toUpperCase().startsWith("HZ"))
			return 1;
		if (observe > 1e5)
			return observe / 1e6;
		return observe;
	}

	/**
	 * Sorts the peaks by descending position (the natural order of Peak1D).
	 */
	private void sortPeaks() {
		Peak1D[] a = peaks.toArray(new Peak1D[peaks.size()]);
		Arrays.sort(a);
		peaks.clear();
		peaks.addAll(Arrays.asList(a));
	}

	/***************************************************************************
	 * Marks the signal as asymmetric, so compute() makes it a massif
	 **************************************************************************/
	public void forceAssymetric() {
		asymmetric = true;
	}

	/***************************************************************************
	 * True when forced, or when the peaks are not mirrored (position within the resolution and
	 * intensity within the tolerance) around their middle.
	 **************************************************************************/
	public boolean isAsymemtric() {
		if (asymmetric)
			return true;
		sortPeaks();
		int n = peaks.size();
		if (n < 2)
			return false;
		double hz = hzPerUnit();
		double middle = (peaks.get(0).getX() + peaks.get(n - 1).getX()) / 2;
		for (int i = 0; i < n / 2; i++) {
			Peak1D a = peaks.get(i);
			Peak1D b = peaks.get(n - 1 - i);
			if (Math.abs((a.getX() - middle) + (b.getX() - middle)) * hz > RESOLUTION)
				return true;
			double big = Math.max(Math.abs(a.getIntensity()), Math.abs(b.getIntensity()));
			if (big > 0 && Math.abs(a.getIntensity() - b.getIntensity()) > TOLERANCE * big)
				return true;
		}
		return false;
	}

	public void addPeak(double x, double intensity) {
		peaks.add(new Peak1D(x, intensity));
	}

	public void addPeak(Peak1D peak) {
		peaks.add(peak);
	}

	public void setPeaks(Vector<Peak1D> peaks) {
		this.peaks = peaks;
	}

	public Vector<Peak1D> getPeaks() {
		return peaks;
	}

	public int getNbPeaks() {
		return peaks.size();
	}

	public Vector<J> getJ() {
		return j;
	}

	public void setJ(Vector<J> j) {
		this.j = j;
	}

	public Vector<String> getAtomIDs() {
		return atomIDs;
	}

	public void setAtomIDs(Vector<String> atomIDs) {
		this.atomIDs = atomIDs;
	}

	public void addAtomID(String atomID) {
		atomIDs.add(atomID);
	}

	public SortedSet<String> getDiaIDs() {
		return diaIDs;
	}

	/**
	 * A null diaID (an atom without one) is not stored.
	 */
	public void addDiaID(String diaID) {
		if (diaID != null)
			diaIDs.add(diaID);
	}

	public Iterator<String> getdiaIDIterator() {
		return diaIDs.iterator();
	}

	/**
	 * The integral value, 0 when the signal has no integral.
	 */
	public double getIntegral() {
		if (integralData == null)
			return 0;
		return integralData.getValue();
	}

	public IntegralData getIntegralData() {
		return integralData;
	}

	public void setIntegralData(IntegralData integralData) {
		this.integralData = integralData;
	}

	public double getStartX() {
		return startX;
	}

	public void setStartX(double startX) {
		this.startX = startX;
	}

	public double getEndX() {
		return endX;
	}

	public void setEndX(double endX) {
		this.endX = endX;
	}

	public Nucleus getNucleus() {
		return nucleus;
	}

	public void setNucleus(Nucleus nucleus) {
		this.nucleus = nucleus;
	}

	public double getObserve() {
		return observe;
	}

	public void setObserve(double observe) {
		this.observe = observe;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public int getReferenceAtomID() {
		return referenceAtomID;
	}

	public void setReferenceAtomID(int referenceAtomID) {
		this.referenceAtomID = referenceAtomID;
	}

	public String getMultiplicity() {
		return multiplicity;
	}

	public void setMultiplicity(String multiplicity) {
		this.multiplicity = multiplicity;
	}

	public String getPublicationAssignment() {
		return publicationAssignment;
	}

	public void setPublicationAssignment(String publicationAssignment) {
		this.publicationAssignment = publicationAssignment;
	}

	public void setType(int[] type) {
		this.type = type;
	}
}
