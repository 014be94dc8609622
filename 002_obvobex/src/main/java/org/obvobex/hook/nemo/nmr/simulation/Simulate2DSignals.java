package org.obvobex.hook.nemo.nmr.simulation;

import java.util.Vector;

import org.obvobex.hook.JsFunctionBase;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.hook.nemo.signal.NMRSignal2D;
import org.obvobex.hook.nemo.signal.Peak2D;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds 2D signals ( @see {@link NMRSignal2D} ) from two lists of 1D signals
 * and the correlations between them. The 1D signals may be given as
 * {@link NMRSignal1D}, JSONObject or JSON string.
 */
public class Simulate2DSignals extends JsFunctionBase {

	/*
	 * Generate a list of 2D signals from the X and Y 1D signals and the
	 * correlations between them. Duplicate correlations are removed.
	 */
	public NMRSignal2D[] getSignals(JSONArray freeInductionDecay1, JSONArray freeInductionDecay2, JSONArray correlations) {
		JSONArray xSignals = new JSONArray();
		JSONArray ySignals = new JSONArray();

		try {
			// Iterating backwards reverses the order. buildSignal2D also scans from the end, so
			// the earliest input signal wins a match. Entries of any other type are skipped.
			for (int i = freeInductionDecay1.length() - 1; i >= 0; i--) {
				Object o = freeInductionDecay1.get(i);
				if (o instanceof NMRSignal1D) {
					NMRSignal1D signal = (NMRSignal1D) o;
					xSignals.put(signal.toJSON());
				} else if (o instanceof JSONObject)
					xSignals.put((JSONObject) o);
				else if (o instanceof String)
					xSignals.put(new JSONObject((String) o));
			}
			for (int i = freeInductionDecay2.length() - 1; i >= 0; i--) {
				Object o = freeInductionDecay2.get(i);
				if (o instanceof NMRSignal1D) {
					NMRSignal1D signal = (NMRSignal1D) o;
					ySignals.put(signal.toJSON());
				} else if (o instanceof JSONObject)
					ySignals.put((JSONObject) o);
				else if (o instanceof String)
					ySignals.put(new JSONObject((String) o));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		String unorderedSignals = null;
		String orderedSignals = null;
		try {
			// Only the nucleus of the first stored signal (the last input) is read, to check both
			// lists are usable. An empty list throws here and null is returned.
			unorderedSignals = ((JSONObject) xSignals.get(0)).getString("nucleus");
			orderedSignals = ((JSONObject) ySignals.get(0)).getString("nucleus");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (unorderedSignals == null || orderedSignals == null
				|| unorderedSignals.length() == 0 || orderedSignals.length() == 0)
			return null;
		Vector<NMRSignal2D> v = new Vector<NMRSignal2D>();
		try {
			JSONObject d1;
			// Later correlations with the same diaID1 and diaID2, in that order, are removed in
			// place, so the caller's array shrinks; A-B and B-A are both kept. j runs downward so
			// removals never shift unvisited indices. A correlation without both diaIDs is not
			// used for this removal.
			for (int i = 0; i < correlations.length(); i++) {
				d1 = (JSONObject) correlations.get(i);
				String diaID1 = d1.optString("diaID1", null);
				String diaID2 = d1.optString("diaID2", null);
				if (diaID1 == null || diaID2 == null)
					continue;
				for (int j = correlations.length() - 1; j > i; j--) {
					d1 = (JSONObject) correlations.get(j);
					if (d1.optString("diaID1").compareTo(diaID1) == 0 && d1.optString("diaID2").compareTo(diaID2) == 0)
						correlations.remove(j);
				}
			}
			// Correlations whose signals are not found, or whose atom numbers are invalid, are dropped.
			for (int i = correlations.length() - 1; i >= 0; i--) {
				d1 = (JSONObject) correlations.get(i);
				NMRSignal2D m;
				try {
					if ((m = Simulate2DSignals.buildSignal2D(xSignals, ySignals, d1)) != null)
						v.add(m);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return v.toArray(new NMRSignal2D[v.size()]);
	}

	/**
	 * Throws when atom1 or atom2 is missing or not an integer. Returns null unless both sides
	 * match a signal.
	 */
	private static NMRSignal2D buildSignal2D(JSONArray xSignals, JSONArray ySignals, JSONObject d2) throws JSONException {
		String diaID1 = null;
		String diaID2 = null;
		String atom1 = "" + d2.getInt("atom1");
		String atom2 = "" + d2.getInt("atom2");
		JSONObject object;

		// diaIDs are used only when both are present; otherwise signals are matched by their
		// assignment against the atom number.
		if (d2.has("diaID1") && d2.has("diaID2")) {
			diaID1 = d2.getString("diaID1");
			diaID2 = d2.getString("diaID2");
		}
		double x = -1.0;
		Nucleus symbolX = null;
		boolean score1 = false;
		for (int j = xSignals.length() - 1; j >= 0; --j) {
			object = (JSONObject) xSignals.get(j);
			// Only the first diaID of a signal is compared; a signal without diaIDs falls back to
			// the assignment test.
			if (diaID1 != null && object.has("diaIDs")) {
				JSONArray array = object.getJSONArray("diaIDs");
				if (array.getString(0).compareTo(diaID1) == 0) {
					score1 = true;
					x = object.getDouble("delta1");
					symbolX = Nucleus.determineNucleus(object.getString("nucleus"));

					break;
				}
			} else {
				if (object.getString("assignment").compareTo(atom1) == 0) {
					score1 = true;
					x = object.getDouble("delta1");
					symbolX = Nucleus.determineNucleus(object.getString("nucleus"));
					break;
				}
			}
		}
		if (score1 == false)
			return null;
		double y = 0.0;
		Nucleus symbolY = null;
		boolean score2 = false;
		for (int j = ySignals.length() - 1; j >= 0; --j) {
			object = (JSONObject) ySignals.get(j);
			if (diaID2 != null && object.has("diaIDs")) {
				JSONArray array = object.getJSONArray("diaIDs");
				if (array.getString(0).compareTo(diaID2) == 0) {
					score2 = true;
					y = object.getDouble("delta1");
					symbolY = Nucleus.determineNucleus(object.getString("nucleus"));
					break;
				}
			} else {
				if (object.getString("assignment").compareTo(atom2) == 0) {
					score2 = true;
					y = object.getDouble("delta1");
					symbolY = Nucleus.determineNucleus(object.getString("nucleus"));
					break;
				}
			}
		}
		if (score2 == false)
			return null;
		NMRSignal2D m = new NMRSignal2D(new Peak2D(x, y, 1.0));
		m.addAtomID(atom1, true);
		m.addAtomID(atom2, false);
		// optString gives "" when a diaID is absent.
		m.addDiaID(d2.optString("diaID1"));
		m.addDiaID(d2.optString("diaID2"));
		m.setNucleusX(symbolX);
		m.setNucleusY(symbolY);
		// The distance value becomes the intensity, or 0 when absent.
		m.setIntensity(d2.optDouble("distance", 0.0));
		return m;
	}
}
