/*
 * Simulates an NMR spectrum into empty data with SpectraSimulator from a JSON table of signals.
 * The table is parsed when the filter is built and kept as a JSONArray. isApplicable turns it into
 * NMRSignal1D objects in peakPicking, and apply needs that call first, because the simulator reads
 * peakPicking. After simulation, element 0 is left active. When assign is set, apply also runs
 * ResurrectNMRSpectrumFilter on the same peak list and keeps its resulting signals in peakPicking.
 */
package org.obvobex.hook.nemo.filters;

import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.simulation.SpectraSimulator;
import org.obvobex.hook.nemo.signal.J;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.scripting.spectradata.SpectraDataExt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimulateNMRSpectrumFilter extends SpectraFilter {
  private JSONArray peakList=null;
  /**
   * Filled by isApplicable and read by apply's simulator; after an assign run it holds
   * ResurrectNMRSpectrumFilter's output instead.
   */
  private NMRSignal1D[] peakPicking=null;
  private String scale;
  private double frequency;
  private double from;
  private double to;
  private double linewidth;

  static final boolean DEBUG = false;
  private int maxClusterSize;
  private int nbPoints;
  private int method;
  /**
   * Method passed to SpectraSimulator when a constructor is given none.
   */
  public final static int DEFAULT=3;
  /**
   * Only the JSONObject constructor can set this; the two string constructors leave it false.
   */
  private boolean assign=false;

  public SimulateNMRSpectrumFilter(String table,double frequency,double from,
      double to, double linewidth,String scale,int maxClusterSize, int nbPoints) {
    this.frequency = frequency;
    this.from = from;
    this.to = to;
    this.linewidth = linewidth;
    this.peakList=parserSignals(table);
    this.scale=scale;
    this.maxClusterSize=maxClusterSize;
    this.nbPoints=nbPoints;
    // This form uses DEFAULT as the simulation method.
    this.method=DEFAULT;
  }

  public SimulateNMRSpectrumFilter(String table,double frequency,double from,
      double to, double linewidth,String scale,int maxClusterSize, int nbPoints, int method) {
    this.frequency = frequency;
    this.from = from;
    this.to = to;
    this.linewidth = linewidth;
    this.peakList=parserSignals(table);
    this.scale=scale;
    this.maxClusterSize=maxClusterSize;
    this.nbPoints=nbPoints;
    this.method=method;
  }

  /**
   * Unescapes the table ("|" back to commas, written-out "\r" and "\n" back to line breaks) and
   * parses it; a parse error gives null, which apply reports as FAIL.
   */
  private JSONArray parserSignals(String table){
    JSONArray array;
    try{
      unescape(table).trim();
      array = new JSONArray(unescape(table));
    }catch (JSONException e){
      array = null;
    }
    return array;
  }

  /**
   * Missing keys default to 400e6 Hz, 0 to 10 in PPM, line width 1, clusters of at most 8, 16384
   * points, method DEFAULT and no assignment.
   */
  public SimulateNMRSpectrumFilter(JSONObject params) {
    this.peakList=params.optJSONArray("table");
    this.frequency=params.optDouble("frequency", 400e6);
    this.from=params.optDouble("from", 0);
    this.to=params.optDouble("to", 10);
    this.linewidth=params.optDouble("linewidth", 1);
    this.scale=params.optString("scale", "PPM");
    this.maxClusterSize=params.optInt("maxClusterSize", 8);
    this.nbPoints=params.optInt("nbPoints", 16384);
    this.method=params.optInt("method", DEFAULT);
    this.assign=params.optBoolean("assign", false);
  }

  @Override
  public String getScriptingCommand() {
    return getCommandName()+"('"+escape(String.valueOf(this.peakList))+"',"+frequency
        +","+from+","+to+","+linewidth+",'"+scale+"',"+this.maxClusterSize
        +","+this.nbPoints+","+this.method+");\r\n";
  }

  @Override
  public FilterType getFilterType(){
    return FilterType.SIMULATOR;
  }

  @Override
  public void apply(SpectraData data) {

    JSONObject filterReport = null;
    if(this.jsonResult!=null)
      filterReport= new JSONObject();

    // Only a null list gives FAIL here; an empty array continues to isApplicable.
    if(peakList==null) {
      if(this.jsonResult!=null) {
        try {
          filterReport.put("filter", this.getScriptingCommand());
          filterReport.put("status", "FAIL");
          filterReport.put("value", "Empty peak list");
          this.jsonResult.put(this.jsonResult.length(),filterReport);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      return;
    }

    // This call also rebuilds peakPicking; when it returns false, apply stops without adding a
    // report.
    if (!isApplicable(data)) return;

    // peakPicking, built by the isApplicable call just above, is what the simulator works on.
    SpectraSimulator sim = new SpectraSimulator(peakPicking, frequency, from, to, linewidth,
        scale,method, maxClusterSize,nbPoints);
    sim.setSpectraData(data);

    sim.prepareSimulation();
    sim.simulateSpectrum();

    data.setActiveElement(1);
    data.updateDefaults();
    data.setActiveElement(0);
    data.updateDefaults();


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
    // Element 0 is set active again after the report so that the data is left on the main element.
    data.setActiveElement(0);

    if (assign){
      // The resurrection runs on a new SpectraDataExt rather than on the data just simulated, and
      // only its returned signals are kept.
      SpectraDataExt sde = new SpectraDataExt();
      ResurrectNMRSpectrumFilter f=new ResurrectNMRSpectrumFilter(peakList, frequency, from, to, linewidth, nbPoints);
      sde.setActiveElement(0);
      sde.applyFilter(f);
      this.peakPicking=f.getPeakPicking();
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

  /**
   * Has a side effect: it rebuilds peakPicking. It returns false for a missing peak list, non-empty
   * data or a malformed entry.
   */
  @Override
  public boolean isApplicable(SpectraData data) {
    if (peakList==null) return false;
    if (data!=null && data.getNbSubSpectra()!=0) return false;
    this.peakPicking = new NMRSignal1D[peakList.length()];
    try {
      for (int i = this.peakList.length() - 1; i >= 0 ; i--) {
        Object cur=this.peakList.get(i);
        if (cur instanceof NMRSignal1D)
          this.peakPicking[i] = (NMRSignal1D)cur;
        if (cur instanceof JSONObject)
          this.peakPicking[i] = new NMRSignal1D((JSONObject) cur);
        if (cur instanceof String)
          this.peakPicking[i]=new NMRSignal1D(new JSONObject((String)cur));
      }

    }catch (JSONException e){
      e.printStackTrace();
      return false;
    }
    // every coupling needs an assignment for the simulation
    if (this.peakPicking.length>0){
      for (NMRSignal1D peak : this.peakPicking){
        Vector<J> coupling = peak.getJ();
          for (J j: coupling){
            // Example: a signal whose J list has one coupling with an empty assignment makes the
            // whole table inapplicable.
            if (j.getAssignment()==null || j.getAssignment().length()==0){
              return false;
            }
          }

      }
      return true;
    }
    return true;
  }

  @Override
  public void undo(SpectraData data) {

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
  public void setPeakPicking(NMRSignal1D [] peakPicking) {
    this.peakPicking = peakPicking;
  }

}
