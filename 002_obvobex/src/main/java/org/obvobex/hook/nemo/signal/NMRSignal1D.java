package org.obvobex.hook.nemo.signal;

import java.util.Arrays;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;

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
	 * Allowed deviation, in Hz, of a line from its place in a pattern, and allowed relative
	 * deviation of its intensity.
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
	 * Analyses the multiplet: tries the patterns whose multiplicities multiply to the number of
	 * peaks and keeps the first that fits; an asymmetric signal, or one that no pattern fits, is
	 * a massif "m".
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
		if (!isAsymemtric()) {
			Vector<int[]> patterns = new Vector<int[]>();
			int[] start = { 1, 1, 1, 1, 1, 1, 1, 1 };
			generatePatterns(patterns, 1, start, peaks.size());
			for (int[] pattern : patterns) {
				if (verifyPatternEx(pattern, false)) {
					type = pattern;
					return;
				}
			}
		}
		type = new int[8];
		multiplicity = "m";
	}

	/**
	 * Fills the slots from the end with factors of no, largest first: 4 peaks give {..,1,4} then
	 * {..,2,2}.
	 */
	private static void generatePatterns(Vector<int[]> list, int degree, int[] current, int no) {
		for (int i = 10; i > 1; i--) {
			if (no % i == 0 && degree <= current.length) {
				int[] pattern = current.clone();
				pattern[pattern.length - degree] = i;
				if (no / i == 1)
					list.add(pattern);
				else
					generatePatterns(list, degree + 1, pattern, no / i);
			}
		}
	}

	/***************************************************************************
	 * Checks the peaks against a first-order pattern (multiplicities right-aligned in the slots):
	 * the couplings are read from the distances to the first peak, level by level from the last
	 * slot, then every line must meet one peak within the resolution and, unless guess, with the
	 * binomial intensity. When it fits, the multiplicity is set from the pattern and, if this
	 * signal has no coupling yet, the couplings read are stored (without assignment).
	 **************************************************************************/
	public boolean verifyPatternEx(int[] pattern, boolean guess) {
		sortPeaks();
		int size = 1;
		for (int m : pattern)
			size *= Math.max(m, 1);
		if (peaks.size() == 0 || size != peaks.size())
			return false;
		double hz = hzPerUnit();
		double[] offsets = new double[peaks.size()];
		for (int i = 0; i < offsets.length; i++)
			offsets[i] = Math.abs(peaks.get(0).getX() - peaks.get(i).getX()) * hz;
		double[] couplings = new double[pattern.length];
		// lines of the pattern known so far: offset from the first peak and relative intensity
		double[] lineOffsets = { 0 };
		double[] lineIntensities = { 1 };
		for (int q = pattern.length - 1; q >= 0; q--) {
			int m = pattern[q];
			if (m <= 1)
				continue;
			// the first peak not explained by the lines so far starts the next copy
			int free = firstFree(match(lineOffsets, offsets));
			if (free < 0)
				return false;
			couplings[q] = offsets[free];
			double[] newOffsets = new double[lineOffsets.length * m];
			double[] newIntensities = new double[lineOffsets.length * m];
			long c = 1;
			for (int k = 0; k < m; k++) {
				for (int l = 0; l < lineOffsets.length; l++) {
					newOffsets[k * lineOffsets.length + l] = lineOffsets[l] + k * couplings[q];
					newIntensities[k * lineOffsets.length + l] = lineIntensities[l] * c;
				}
				c = c * (m - 1 - k) / (k + 1);
			}
			lineOffsets = newOffsets;
			lineIntensities = newIntensities;
		}
		int[] matched = match(lineOffsets, offsets);
		for (int l = 0; l < matched.length; l++)
			if (matched[l] < 0)
				return false;
		if (!guess) {
			double sumPeaks = 0, sumLines = 0;
			for (int i = 0; i < peaks.size(); i++)
				sumPeaks += peaks.get(i).getIntensity();
			for (double intensity : lineIntensities)
				sumLines += intensity;
			for (int l = 0; l < matched.length; l++) {
				double relative = peaks.get(matched[l]).getIntensity() / sumPeaks * sumLines;
				if (relative < lineIntensities[l] * (1 - TOLERANCE) || relative > lineIntensities[l] * (1 + TOLERANCE))
					return false;
			}
		}
		multiplicity = describePattern(pattern);
		if (j.isEmpty())
			for (int q = 0; q < pattern.length; q++)
				if (pattern[q] > 1)
					j.add(new J(couplings[q], null));
		return true;
	}

	/**
	 * For each line, the index of the free peak within the resolution of it, or -1.
	 */
	private static int[] match(double[] lineOffsets, double[] offsets) {
		boolean[] taken = new boolean[offsets.length];
		int[] result = new int[lineOffsets.length];
		for (int l = 0; l < lineOffsets.length; l++) {
			result[l] = -1;
			for (int i = 0; i < offsets.length; i++) {
				if (!taken[i] && Math.abs(offsets[i] - lineOffsets[l]) <= RESOLUTION) {
					taken[i] = true;
					result[l] = i;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * The first peak index that no line took, -1 when all are taken.
	 */
	private int firstFree(int[] matched) {
		boolean[] taken = new boolean[peaks.size()];
		for (int i : matched)
			if (i >= 0)
				taken[i] = true;
		for (int i = 0; i < taken.length; i++)
			if (!taken[i])
				return i;
		return -1;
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

	private static String describePattern(int[] pattern) {
		String label = "";
		for (int m : pattern) {
			switch (m) {
			case 2: label += "d"; break;
			case 3: label += "t"; break;
			case 4: label += "q"; break;
			case 5: label += " quint "; break;
			case 6: label += "h"; break;
			case 7: label += " hept "; break;
			case 8: label += "o"; break;
			case 9: label += "n"; break;
			case 10: label += " deca "; break;
			}
		}
		label = label.trim();
		if (label.length() == 0)
			return "s";
		return label;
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
