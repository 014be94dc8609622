/*
 * Builds a simulated NMR spectrum from a peak list held as a JSON array, and only on a null or
 * empty spectrum. The list comes from an escaped JSON string, a ready array or the "table" key of
 * a settings object. apply turns each entry into an NMRSignal1D, collapses signals that share a
 * diastereotopic ID into one averaged line, sets the observe frequency and hands the signals to
 * NmrSimulator. Each failure or success is appended to jsonResult when one is set, and the
 * processed signals stay available through getPeakPicking.
 */
package org.obvobex.hook.nemo.filters;

import java.util.Arrays;
import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.NmrSimulator;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.hook.nemo.signal.Peak1D;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This filter generates a spectrum based on a peak list
 */
public class ResurrectNMRSpectrumFilter extends SpectraFilter {
	private double from, to;

	private double frequency;
	private double linewidth;
	private JSONArray peakList = null;
	private NMRSignal1D[] peakPicking = null;

	private int nbPoints;

	public ResurrectNMRSpectrumFilter(String table, double frequency,
			double from, double to, double linewidth, int nbPoints) {
		super();
		this.frequency = frequency;
		this.from = from;
		this.to = to;
		this.linewidth = linewidth;
		try {
			// A table that is not valid JSON leaves peakList null, which apply reports as an empty
			// peak list.
			peakList = new JSONArray(unescape(table));
		} catch (JSONException ex) {
			peakList = null;
		}
		this.nbPoints = nbPoints;
	}

	public ResurrectNMRSpectrumFilter(JSONArray pL, double frequency,
			double from, double to, double linewidth, int nbPoints) {
		super();
		this.frequency = frequency;
		this.from = from;
		this.to = to;
		this.linewidth = linewidth;
		this.peakList = pL;
		this.nbPoints = nbPoints;
	}

	public ResurrectNMRSpectrumFilter(JSONObject filterData) {
		super();
		if (filterData == null) {
			filterData = new JSONObject();
		}
		// Missing keys fall back to defaults: frequency 0 (later taken from the first signal),
		// range 0 to 10, line width 1 and 32768 points.
		peakList = filterData.optJSONArray("table");
		frequency = filterData.optDouble("frequency", 0);
		from = filterData.optDouble("from", 0);
		to = filterData.optDouble("to", 10);
		linewidth = filterData.optDouble("linewidth", 1);
		nbPoints = filterData.optInt("nbPoints", 32768);
	}

	@Override
	public void apply(SpectraData spectra) {
		JSONObject o1 = null;
		if (jsonResult != null) {
			o1 = new JSONObject();
		}
		if ((peakList == null) && (jsonResult != null)) {
			try {
				o1.put("filter", getScriptingCommand());
				o1.put("status", "FAIL");
				o1.put("value", "Empty peak list");
				jsonResult.put(jsonResult.length(), o1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (peakList == null) {
			return;
		}

		NmrSimulator sim = new NmrSimulator();
		sim.setLineWidth(linewidth);
		// from is passed as the simulator's upper x bound and to as its lower one.
		sim.setUpperX(from);
		sim.setLowerX(to);
		sim.setNbPoints(this.nbPoints);

		peakPicking = new NMRSignal1D[peakList.length()];
		int top = peakPicking.length - 1;

		try {
			// Entries may already be NMRSignal1D objects, JSON objects or JSON strings; any other
			// type, or a JSONException part way through the descending loop, leaves slots null and
			// triggers the invalid-list failure below.
			for (int i = top; i >= 0; i--) {
				Object clusterData = peakList.get(i);
				if (clusterData instanceof NMRSignal1D) {
					peakPicking[i] = (NMRSignal1D) clusterData;
				}

				if (clusterData instanceof JSONObject) {
					peakPicking[i] = new NMRSignal1D((JSONObject) clusterData);
				}
				if (clusterData instanceof String) {
					peakPicking[i] = new NMRSignal1D(new JSONObject(
							(String) clusterData));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (peakPicking.length == 0 || Arrays.asList(peakPicking).contains(null)) {
			if (jsonResult != null) {
				try {
					o1.put("filter", getScriptingCommand());
					o1.put("status", "FAIL");
					o1.put("value", "Invalid peak list");
					jsonResult.put(jsonResult.length(), o1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return;
		}

		// Collapsing runs only when the first signal carries a diastereotopic ID.
		boolean topEquiv = !peakPicking[0].getDiaIDs().isEmpty();
		int count, i3, i4;
		String diaID, otherID;

		// Equivalent signals (same diastereotopic ID) are collapsed to their mean shift
		if (topEquiv) {
			boolean usedPeak[] = new boolean[peakPicking.length];
			Arrays.fill(usedPeak, false);

			// Signals are scanned from last to first, and each unused one with an ID gathers every
			// lower-indexed signal sharing its first ID, marking them used so they are not
			// regrouped; for example two signals with the same ID at 1.2 and 1.4 give count 2 and
			// mean 1.3.
			for (int i1 = peakPicking.length - 1; i1 >= 0; i1--) {
				if (usedPeak[i1])
					continue;
				usedPeak[i1] = true;
				diaID = peakPicking[i1].getDiaIDs().isEmpty() ? null : (String) peakPicking[i1].getDiaIDs().first();
				if (diaID == null)
					continue;

				count = 1;
				double equivShift = peakPicking[i1].getShift();
				for (i4 = i1 - 1; i4 >= 0; i4--) {
					otherID = peakPicking[i4].getDiaIDs().isEmpty() ? null : (String) peakPicking[i4].getDiaIDs().first();
					if (diaID.equals(otherID)) {
						usedPeak[i4] = true;
						count++;
						equivShift = equivShift + peakPicking[i4].getShift();
					}
				}

				if (count <= 1)
					continue;

				equivShift = equivShift / count;
				Vector<Peak1D> peakEquiv = new Vector<Peak1D>();
				peakEquiv.add(new Peak1D(equivShift, 1));
				// Every matching signal gets the same single-peak Vector, with intensity 1 at the
				// mean shift, and its start and end x are set to that mean.
				for (i3 = peakPicking.length - 1; i3 >= 0; i3--) {
					otherID = peakPicking[i3].getDiaIDs().isEmpty() ? null : (String) peakPicking[i3].getDiaIDs().first();
					if (diaID.equals(otherID)) {
						peakPicking[i3].setPeaks(peakEquiv);
						peakPicking[i3].setStartX(equivShift);
						peakPicking[i3].setEndX(equivShift);
					}
				}
			}
		}
		// The resolved frequency stays in the field, so later scripting commands show it; it is
		// stored as the parameter divided by 1e6, so 400e6 becomes 400.
		if (this.frequency == 0) {
			this.frequency = peakPicking[0].getObserve();
		}

		if (frequency > 0) {
			spectra.setParamDouble("observeFrequency", this.frequency / 1.0e6);
		}
		// peakPicking is replaced by what the simulator returns, which is what getPeakPicking
		// later exposes.
		peakPicking = sim.simulate(peakPicking, spectra);

		if (jsonResult != null) {
			try {
				o1.put("filter", getScriptingCommand());
				o1.put("status", "OK");
				o1.put("value", "Resurrection completed");
				jsonResult.put(jsonResult.length(), o1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public String getScriptingCommand() {
		StringBuilder sb = new StringBuilder();
		sb.append(getCommandName());
		sb.append("('");
		// String.valueOf writes "null" for a missing list, so the command is still built.
		sb.append(escape(String.valueOf(peakList)));
		sb.append("',");
		sb.append(frequency);
		sb.append(",");
		sb.append(from);
		sb.append(",");
		sb.append(to);
		sb.append(",");
		sb.append(linewidth);
		sb.append(",");
		sb.append(nbPoints);
		sb.append(");\r\n");
		return sb.toString();
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.SIMULATOR;
	}

	/**
	 * Applicable only to a null spectrum or one with no sub-spectra.
	 */
	@Override
	public boolean isApplicable(SpectraData spectra) {
		if (spectra == null)
			return true;
		if (spectra.getNbSubSpectra() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public JSONArray getPeakList() {
		return peakList;
	}

	public void setPeakList(JSONArray peakList) {
		this.peakList = peakList;
	}

	public NMRSignal1D[] getPeakPicking() {
		return peakPicking;
	}
}
