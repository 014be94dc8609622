/*
 * Fills an empty SpectraData with a simulated spectrum. The table, frequency, x range, linewidth,
 * scale, method, maximum cluster size and point count go to SpectrumSimulator. Defaults are then
 * refreshed for elements 1 and 0, and an OK entry is appended to jsonResult when that array is
 * set. Two constructors take every value directly, one of them fixing method to DEFAULT. A third
 * reads optional keys from a JSONObject over a set of defaults. The scripting command writes the
 * method only when it differs from DEFAULT.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.SpectrumSimulator;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class SimulateNMRSpectrumFilter extends AbstractSpectraFilter {
	private String table;
	private double frequency; // in Hz
	private double from;
	private double to;
	private double linewidth;
	private String scale;
	private int maxClusterSize;
	private int nbPoints;
	private int method;
	
	/**
	 * When method equals 3, getScriptingCommand leaves the method out; any other value adds a
	 * ninth argument.
	 */
	public final static int DEFAULT = 3; // default simulation method
	
	public SimulateNMRSpectrumFilter(String table, double frequency,
			double rangeStart, double rangeEnd, double linewidth,
			String scale, int maxClusterSize, int nbPoints) {
		this.frequency = frequency;
		this.from = rangeStart;
		this.to = rangeEnd;
		this.linewidth = linewidth;
		// Both direct constructors unescape the table; the JSON constructor stores its table as
		// read.
		this.table = unescape(table);
		this.scale = scale;
		this.maxClusterSize = maxClusterSize;
		this.nbPoints = nbPoints;
		this.method  = SimulateNMRSpectrumFilter.DEFAULT;
	}

	public SimulateNMRSpectrumFilter(String table, double frequency,
			double rangeStart, double rangeEnd, double linewidth,
			String scale, int maxClusterSize, int nbPoints, int method) {
		this.frequency = frequency;
		this.from = rangeStart;
		this.to = rangeEnd;
		this.linewidth = linewidth;
		this.table = unescape(table);
		this.scale = scale;
		this.maxClusterSize = maxClusterSize;
		this.nbPoints = nbPoints;
		this.method  = method;
	}

	/**
	 * Each field starts at a default and is replaced only when its key is present. For example,
	 * {"to":12} gives 0 to 12 ppm at 4.0E8 Hz with 65536 points and cluster size 9.
	 */
	public SimulateNMRSpectrumFilter(JSONObject parts) {
		this.frequency=400e6;
		this.from= 0;
		this.to=10;
		this.linewidth=1;
		this.table="";
		this.scale="ppm";
		this.maxClusterSize=9;
		this.nbPoints=65536;
		this.method  = SimulateNMRSpectrumFilter.DEFAULT;
		// A value of the wrong type makes its getter throw JSONException. The exception is
		// printed, keys read earlier keep their values, and every later key stays at its default.
		try {
			if(parts.has("frequency"))
				this.frequency=parts.getDouble("frequency");
			if(parts.has("from"))
				this.from = parts.getDouble("from");
			if(parts.has("to"))
				this.to = parts.getDouble("to");
			if(parts.has("linewidth"))
			this.linewidth = parts.getDouble("linewidth");
			if(parts.has("table"))
			this.table = parts.getString("table");
			if(parts.has("scale"))
			this.scale= parts.getString("scale");
			if(parts.has("maxClusterSize"))
				this.maxClusterSize= parts.getInt("maxClusterSize");
			if(parts.has("nbPoints"))
				this.nbPoints= parts.getInt("nbPoints");
			
			if(parts.has("method"))
				setMethod(parts.getInt("method"));
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	
	@Override
	public void apply(SpectraData spectraData) {
		// Unlike the other simulation filters, the method comes from a field and nbPoints is
		// passed as a ninth argument.
		SpectrumSimulator spectrumSimulator = new SpectrumSimulator(table,
				frequency, from, to, linewidth, scale, method, maxClusterSize, nbPoints);
		spectrumSimulator.setSpectra(spectraData);
		spectrumSimulator.initSpectra();
		spectrumSimulator.runSimulation();
		
		// Refreshing defaults for element 1 and then element 0 leaves element 0 active.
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
		spectraData.setActiveElement(0);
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
		// the method is only written when it is not the default one
		if(method == SimulateNMRSpectrumFilter.DEFAULT){
			// With the default method, a table t at 4.0E8 Hz, 0 to 10, linewidth 1 in ppm, cluster
			// size 9 and 65536 points writes ('t',4.0E8,0.0,10.0,1.0,'ppm',9,65536);
			return (getCommandName() + "('"+escape(table) + "'," + frequency + "," + from + "," + to +"," + linewidth +",'"+scale+"',"+maxClusterSize+","+nbPoints+");\r\n");
		}
		else{
			// Any non-default method is appended after nbPoints, giving nine arguments.
			return (getCommandName() + "('"+escape(table) + "'," + frequency + "," + from + "," + to +"," + linewidth +",'"+scale+"',"+maxClusterSize+","+nbPoints+","+method+");\r\n");
		}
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
		
		// Zero subspectra counts as no spectrum loaded, the same as null data.
		if(spectraData.getNbSubSpectra() == 0)
			return true;
		
		return false;
	}
	

	
	@Override
	public void undo(SpectraData spectraData) {}

	/**
	 * @param method the method to set
	 */
	public void setMethod(int method) {
		// No range check is made; any int is stored and later passed unchanged to
		// SpectrumSimulator.
		this.method = method;
	}

	/**
	 * @return the method
	 */
	public int getMethod() {
		return method;
	}
}
