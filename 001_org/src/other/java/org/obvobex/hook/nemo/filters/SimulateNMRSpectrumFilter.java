/*
 * Generates a simulated NMR spectrum into an empty spectrum from a peak list whose couplings are
 * all assigned. The list comes from an escaped JSON string or a settings object. isApplicable
 * parses it into the peakPicking array, and apply must run that check first because
 * SpectrumSimulation is built from that array. When assign is set, apply then rebuilds peakPicking
 * by running ResurrectNMRSpectrumFilter on a scratch spectrum. Results are appended to jsonResult
 * when one is set.
 */
package org.obvobex.hook.nemo.filters;

import java.util.Iterator;
import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.cluster.SpectrumSimulation;
import org.obvobex.hook.nemo.signal.J;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.scripting.spectradata.SpectraDataExt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This filter generates a spectrum based on a peak list
 */
public class SimulateNMRSpectrumFilter extends SpectraFilter {
	private double from, to;

	private double frequency;
	private double linewidth;
	private JSONArray peakList = null;
	private NMRSignal1D[] peakPicking = null;
	private String scale;
	private int nbPoints;
	private int maxClusterSize;
	/**
	 * Method used by the string constructors; the settings-object constructor defaults to 4
	 * instead.
	 */
	public final static int DEFAULT = 3;

	private int method;
	/**
	 * Set only from the settings object; when true, apply replaces peakPicking with the signals
	 * processed by ResurrectNMRSpectrumFilter.
	 */
	private boolean assign = false;

	public SimulateNMRSpectrumFilter(String table, double frequency,
			double from, double to, double linewidth, String scale,
			int maxClusterSize, int nbPoints) {
		super();
		this.frequency = frequency;
		this.from = from;
		this.to = to;
		this.linewidth = linewidth;
		peakList = parseTable(table);
		this.scale = scale;
		this.maxClusterSize = maxClusterSize;
		this.nbPoints = nbPoints;
		this.method = DEFAULT;

	}

	public SimulateNMRSpectrumFilter(String table, double frequency,
			double from, double to, double linewidth, String scale,
			int maxClusterSize, int nbPoints, int method) {
		super();
		this.frequency = frequency;
		this.from = from;
		this.to = to;
		this.linewidth = linewidth;
		peakList = parseTable(table);
		this.scale = scale;
		this.maxClusterSize = maxClusterSize;
		this.nbPoints = nbPoints;
		this.method = method;

	}

	private static JSONArray parseTable(String table) {
		JSONArray oList = null;

		try {
			unescape(table).trim();
			// Unparsable JSON gives null, which apply reports as an empty peak list.
			oList = new JSONArray(unescape(table));
		} catch (JSONException ex) {
			oList = null;
		}
		return oList;
	}

	public SimulateNMRSpectrumFilter(JSONObject filterData) {
		super();
		peakList = filterData.optJSONArray("table");
		frequency = filterData.optDouble("frequency", 4000824.70657773e3);

		from = filterData.optDouble("from", 0);
		to = filterData.optDouble("to", 11);
		// Values under "linewidth" and "lineWidth" are added, so either spelling works: 0.5 under
		// one key and none under the other gives 0.5, and no value at all gives 1.
		linewidth = filterData.optDouble("linewidth", 0);

		linewidth += filterData.optDouble("lineWidth", 0);
		if (linewidth == 0) {
			linewidth = 1;
		}
		// Other defaults are scale PPM, clusters of up to 8, 16384 points and no assignment.
		scale = filterData.optString("scale", "PPM");
		maxClusterSize = filterData.optInt("maxClusterSize", 8);
		nbPoints = filterData.optInt("nbPoints", 16384);

		method = filterData.optInt("method", 4);
		assign = filterData.optBoolean("assign", false);

	}

	@Override
	public void apply(SpectraData spectra) {
		JSONObject o1 = null;
		if (jsonResult != null) {
			o1 = new JSONObject();
		}
		// A null list is recorded here, but apply still reaches isApplicable, which then returns
		// false and ends the call.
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
		// Besides gating, this call fills peakPicking; a failed check returns with nothing
		// appended to jsonResult unless the list was null.
		if (!isApplicable(spectra))
			return;

		SpectrumSimulation sim = new SpectrumSimulation(peakPicking, frequency,
				from, to, linewidth, scale, method, maxClusterSize, nbPoints);

		sim.setSpectra(spectra);
		sim.prepareMatrix();
		sim.run();
		// Defaults are refreshed for element 1 and then element 0, leaving element 0 active.
		spectra.setActiveElement(1);
		spectra.updateDefaults();
		spectra.setActiveElement(0);
		spectra.updateDefaults();

		if (jsonResult != null) {
			try {
				o1.put("filter", getScriptingCommand());
				o1.put("status", "OK");
				o1.put("value", 0);
				jsonResult.put(jsonResult.length(), o1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		spectra.setActiveElement(0);
		if (assign) {
			SpectraDataExt sData = new SpectraDataExt();
			// The scratch spectrum is separate from the one just simulated, so only the processed
			// signals are kept from it.
			ResurrectNMRSpectrumFilter initRs = new ResurrectNMRSpectrumFilter(
					peakList, frequency, from, to, linewidth, nbPoints);
			sData.setActiveElement(0);
			sData.applyFilter(initRs);
			peakPicking = initRs.getPeakPicking();
		}

	}

	public void setScale(String scale) {
		this.scale = scale;
	}

	public void setFrequency(double frequency) {
		this.frequency = frequency;
	}

	public void setFrom(double from) {
		this.from = from;
	}

	public void setTo(double to) {
		this.to = to;
	}

	public void setLinewidth(double linewidth) {
		this.linewidth = linewidth;
	}

	@Override
	public FilterType getFilterType() {
		return FilterType.SIMULATOR;
	}

	@Override
	public String getScriptingCommand() {
		// The assign flag is not part of the command.
		StringBuilder sb = new StringBuilder();
		sb.append(getCommandName());
		sb.append("('");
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
		sb.append("'");
		sb.append(scale);
		sb.append("',");
		sb.append(maxClusterSize);
		sb.append(",");
		sb.append(nbPoints);
		sb.append(",");
		sb.append(method);
		sb.append(");\r\n");
		return sb.toString();
	}

	@Override
	public boolean isApplicable(SpectraData spectra) {
		// A spectrum that already has sub-spectra is refused; null or empty spectra pass.
		if ((spectra != null) && (spectra.getNbSubSpectra() != 0)) {
			return false;
		}

		if (peakList == null) {
			return false;
		}
		peakPicking = new NMRSignal1D[peakList.length()];
		int top = peakPicking.length - 1;

		try {
			// Same conversion as in ResurrectNMRSpectrumFilter, except that a JSONException makes
			// the check fail.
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
			return false;
		}
		// An empty list passes without any coupling checks.
		if (peakPicking.length <= 0)
			return true;
		// Every coupling must be assigned for the simulation to be applicable
		for (NMRSignal1D peak : peakPicking) {
			Vector<J> j = peak.getJ();
			J b = null;
			for (Iterator<J> i = j.iterator(); i.hasNext();) {
				b = i.next();
				if ((b.getAssignment() == null)
						|| (b.getAssignment().length() == 0)) {
					return false;
				}
			}
		}
		return true;

	}

	/**
	 * undo leaves the spectrum unchanged.
	 */
	@Override
	public void undo(SpectraData spectra) {
		return;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	public int getMethod() {
		return method;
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

	public void setPeakPicking(NMRSignal1D[] peakPicking) {
		this.peakPicking = peakPicking;
	}
}
