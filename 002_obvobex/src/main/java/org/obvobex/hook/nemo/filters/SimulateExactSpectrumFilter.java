/*
 * Simulates an NMR spectrum into empty data with SpectraSimulator, using simulation method 0. The
 * signal table is kept as an unescaped JSON string and is parsed again on every apply, so setTable
 * changes the next run. After simulating, element 1 and then element 0 get updateDefaults, which
 * leaves element 0 active. A report entry is appended when a report array is set.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.simulation.SpectraSimulator;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simulates a spectrum into empty data from a table of signals (a JSON array) with the exact
 * solution.
 */
public class SimulateExactSpectrumFilter extends SpectraFilter{
	private String table;
	private double frequency;
	private double from;
	private double to;
	private double linewidth;
	private String scale;
	static final boolean DEBUG = false;
	private int maxClusterSize;

	public SimulateExactSpectrumFilter(String table,double frequency,
			double from, double to, double linewidth,String scale,int maxClusterSize) {
		this.frequency = frequency;
		this.from = from;
		this.to = to;
		this.linewidth = linewidth;
		// The table is stored unescaped; getScriptingCommand escapes it again, so the command it
		// writes can be fed back into this constructor.
		this.table = unescape(table);
		this.scale=scale;
		this.maxClusterSize=maxClusterSize;

	}

	@Override
	public void undo(SpectraData data) {

	}

	@Override
	public void apply(SpectraData data) {

		// The simulator receives the signals of the table and method 0. It gets the target data
		// through setSpectraData before preparing.
		JSONArray signals = new JSONArray(table);
		NMRSignal1D[] peakPicking = new NMRSignal1D[signals.length()];
		for (int i = 0; i < peakPicking.length; i++)
			peakPicking[i] = new NMRSignal1D(signals.getJSONObject(i));
		SpectraSimulator sim = new SpectraSimulator(peakPicking, frequency, from, to, linewidth,
				scale,0, maxClusterSize);
		
		// The simulator gets the target data before prepareSimulation and simulateSpectrum, which
		// run in that order.
		sim.setSpectraData(data);
		
		sim.prepareSimulation();
		sim.simulateSpectrum();

		// Defaults are refreshed for element 1 before element 0, so element 0 is left active for
		// callers.
		data.setActiveElement(1);
		data.updateDefaults();
		data.setActiveElement(0);
		data.updateDefaults();

		JSONObject filterReport = null;
		if(this.jsonResult!=null)
			filterReport= new JSONObject();
		if(this.jsonResult!=null) {
			try {
				filterReport.put("filter", this.getScriptingCommand());
				filterReport.put("status", "OK");
				filterReport.put("value", 0);
				this.jsonResult.put(this.jsonResult.length(),filterReport);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}
	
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

	  public FilterType getFilterType(){
		  return FilterType.SIMULATOR;
	  }

	@Override
	 public String getScriptingCommand() {
		return getCommandName()+"('"+escape(this.table)+"',"+frequency+","+from
				+","+to+","+linewidth+",'"+scale+"',"+this.maxClusterSize+");\r\n";
	}

	@Override
	public boolean isApplicable(SpectraData data) {
		// Only null data or data with no sub-spectra can receive a simulated spectrum.
		if (data==null) return true;
		if (data.getNbSubSpectra()==0) return true;
		return false;
	}
}
