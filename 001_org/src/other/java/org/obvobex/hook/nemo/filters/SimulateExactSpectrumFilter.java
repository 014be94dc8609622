/*
 * Builds a simulated spectrum in an empty SpectraData from a JSON array of signal objects. The
 * constructor stores the table unescaped, and apply parses it into NMRSignal1D objects. It then
 * passes them with the frequency, range, linewidth, scale and point count to SpectrumSimulation,
 * runs it, and appends an OK entry to jsonResult when that list is set. getScriptingCommand writes
 * the same parameters back in constructor order.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.cluster.SpectrumSimulation;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This filter generates a spectrum based on a peak list
 */
public class SimulateExactSpectrumFilter extends SpectraFilter {
	private double from, to;

	private double frequency;
	private double linewidth;
	private String table;
	private String scale;
	private int nbPoints;

	/**
	 * The table is stored unescaped, and escape is applied again when it is written back into the
	 * scripting command.
	 */
	public SimulateExactSpectrumFilter(String table, double frequency,
			double from, double to, double linewidth, String scale, int nbPoints) {
		super();
		this.frequency = frequency;
		this.from = from;
		this.to = to;
		this.linewidth = linewidth;
		this.table = unescape(table);
		this.scale = scale;
		this.nbPoints = nbPoints;
	}

	@Override
	public void apply(SpectraData spectra) {
		// The peak table is passed to the simulation.
		JSONArray signals = new JSONArray(table);
		NMRSignal1D[] peaks = new NMRSignal1D[signals.length()];
		for (int i = 0; i < peaks.length; i++)
			peaks[i] = new NMRSignal1D(signals.getJSONObject(i));
		// The 0 is passed in the position where SimulateNMRSpectrumFilter passes its method.
		SpectrumSimulation sim = new SpectrumSimulation(peaks, frequency, from,
				to, linewidth, scale, 0, nbPoints);
		sim.setSpectra(spectra);
		sim.prepareMatrix();
		sim.run();
		// Sub-spectrum 1 is refreshed before sub-spectrum 0, so the filter ends with element 0
		// active.
		spectra.setActiveElement(1);
		spectra.updateDefaults();
		spectra.setActiveElement(0);
		spectra.updateDefaults();

		JSONObject o1;
		if (jsonResult != null) {
			o1 = new JSONObject();
			try {
				o1.put("filter", getScriptingCommand());
				o1.put("status", "OK");
				o1.put("value", 0);
				jsonResult.put(jsonResult.length(), o1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns the unescaped table that apply parses.
	 */
	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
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

	/**
	 * Arguments follow the constructor order, with the table re-escaped and scale quoted as a
	 * string, so the command can rebuild an equal filter.
	 */
	@Override
	public String getScriptingCommand() {
		StringBuilder sb = new StringBuilder();
		sb.append(getCommandName());
		sb.append("('");
		sb.append(escape(table));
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
		sb.append(nbPoints);
		sb.append(");\r\n");
		return sb.toString();
	}

	/**
	 * Only a null spectrum or one with zero sub-spectra is accepted.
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

	/**
	 * No state is kept to restore, so undo leaves the spectrum unchanged.
	 */
	@Override
	public void undo(SpectraData spectra) {

	}

}
