/*
 * Builds a simulated spectrum into an empty SpectraData. The table, frequency, x range, linewidth
 * and scale go to SpectrumSimulator with a fixed method argument of 0 and the maximum cluster
 * size. Defaults are then refreshed for element 1 and element 0, and an OK entry is appended to
 * jsonResult when that array is set. Unlike SimulateSpectrumFilter, the scripting command includes
 * maxClusterSize as a seventh argument.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.SpectrumSimulator;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class SimulateExactSpectrumFilter extends AbstractSpectraFilter {
	private String table;
	private double frequency; // in Hz
	private double from;
	private double to;
	private double linewidth;
	private String scale;
	private int maxClusterSize;	

	public SimulateExactSpectrumFilter(String table, double frequency, double rangeStart, double rangeEnd, double linewidth,
			String scale, int maxClusterSize ) {
		this.frequency = frequency;
		this.from = rangeStart;
		this.to = rangeEnd;
		this.linewidth = linewidth;
		// Stored unescaped. setTable does not unescape, and getScriptingCommand escapes on output.
		this.table = unescape(table);
		this.scale = scale;
		this.maxClusterSize = maxClusterSize;

	}

	@Override
	public void apply(SpectraData spectraData) {
		// The fixed 0 in the seventh position is the only argument that differs from the call
		// SimulateSpectrumFilter makes.
		SpectrumSimulator spectrumSimulator = new SpectrumSimulator(table,
				frequency, from, to, linewidth, scale, 0, maxClusterSize);
		spectrumSimulator.setSpectra(spectraData);
		spectrumSimulator.initSpectra();
		spectrumSimulator.runSimulation();
		// Ending with element 0 leaves it active after both elements have had their defaults
		// refreshed.
		spectraData.setActiveElement(1);
		spectraData.updateDefaults();
		spectraData.setActiveElement(0);
		spectraData.updateDefaults();
		if (jsonResult != null) {
			JSONObject newMessage = new JSONObject();
			try {
				newMessage.put("filter", getScriptingCommand());
				newMessage.put("status", "OK");
				newMessage.put("value",0);
				jsonResult.put(jsonResult.length(),newMessage);
			} catch (JSONException e) {
				e.printStackTrace();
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

	@Override
	public FilterType getFilterType() {
		return FilterType.SIMULATOR;
		
	}
	
	@Override
	public String getScriptingCommand() {
		// For example, table t at 4.0E8 Hz over 0 to 10 with linewidth 1 in ppm and cluster size 9
		// writes ('t',4.0E8,0.0,10.0,1.0,'ppm',9);
		return (getCommandName() + "('"+escape(table) + "'," + frequency + "," + from + "," + to +"," + linewidth +",'"+scale+"',"+maxClusterSize+");\r\n");
	}

	@Override
	public boolean isApplicable(SpectraData spectraData)
	{
		/*
		 *  when should I apply it
		 *  1) without spectrum was loaded
		 */
		if(spectraData == null)
			return true;
		
		// Zero subspectra counts as nothing loaded, so the simulation may fill the data.
		if(spectraData.getNbSubSpectra() == 0)
			return true;
		
		return false;
	}
	

	
	@Override
	public void undo(SpectraData spectraData) {}
}
