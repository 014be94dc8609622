/*
 * Turns a list of NMR signals into a simulated spectrum written into empty spectra data, and
 * records the outcome in the shared report array when one is set. The signals are held as a
 * JSONArray (built from an escaped string, taken as is, or read from a parameter object) and are
 * converted to NMRSignal1D objects only in apply. Before simulating, apply gives signals that
 * share a first diastereotopic ID a single common peak at their mean shift. NmrResurrector then
 * simulates with this filter's line width, x range and point count, and its returned signals
 * replace peakPicking, which getPeakPicking exposes to callers such as SimulateNMRSpectrumFilter.
 */
package org.obvobex.hook.nemo.filters;

import java.util.Arrays;
import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.nmr.NmrResurrector;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.hook.nemo.signal.Peak1D;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResurrectNMRSpectrumFilter extends SpectraFilter{
    /**
     * Raw spectrometer frequency, divided by 1e6 before being stored as observeFrequency; 0 means
     * apply reads it from the first signal's observe value.
     */
    private double frequency;

    private double from;
    private double to;
    private double lineWidth;
    static final boolean DEBUG = false;
    /**
     * Null when the escaped table could not be parsed; apply then records a FAIL report and stops.
     */
    private JSONArray peakList=null;
    /**
     * Built from peakList in apply, then replaced by the signals NmrResurrector.simulate returns;
     * it stays null until apply gets that far.
     */
    private NMRSignal1D[] peakPicking=null;
    private int nbPoints=0;

    /**
     * The table comes in escaped form ("|" for commas, "\r" and "\n" written out), so it is
     * unescaped before parsing; a JSONException leaves peakList null instead of throwing.
     */
    public ResurrectNMRSpectrumFilter(String table,double frequency, double from,
            double to, double lineWidth, int nbPoints) {
        this.frequency = frequency;
        this.from = from;
        this.to = to;
        this.lineWidth = lineWidth;
        try {
            this.peakList = new JSONArray(unescape(table));
        }catch (JSONException e){
            this.peakList = null;
        }

        this.nbPoints = nbPoints;
    }

    public ResurrectNMRSpectrumFilter(JSONArray jsonTable,double frequency, double from,
            double to, double lineWidth, int nbPoints) {
        this.frequency = frequency;
        this.from = from;
        this.to = to;
        this.lineWidth = lineWidth;
        // The caller's JSONArray is kept by reference, so later changes to it are seen by apply.
        this.peakList = jsonTable;
        this.nbPoints = nbPoints;
    }

    /**
     * A null params object gives all defaults: no table, frequency 0, range 0 to 10, line width 1
     * and 32768 points.
     */
    public ResurrectNMRSpectrumFilter(JSONObject params){
        if (params==null){
            params = new JSONObject();
        }
        this.peakList = params.optJSONArray("table");
        this.frequency = params.optDouble("frequency", 0);
        this.from = params.optDouble("from", 0);
        this.to = params.optDouble("to", 10);
        this.lineWidth = params.optDouble("linewidth", 1);
        this.nbPoints = params.optInt("nbPoints", 32768);
    }


    @Override
    public String getScriptingCommand() {
        // The table is escaped so that its commas do not read as argument separators inside the
        // single-quoted first argument; the constructor taking a string undoes this.
        return getCommandName()+"('"+escape(String.valueOf(this.peakList))+"',"+frequency+","+from
        +","+to+","+lineWidth+","+nbPoints+");\r\n";
    }
    public FilterType getFilterType(){
        return FilterType.SIMULATOR;
    }
    @Override
    public void apply(SpectraData data) {
        JSONObject filterReport = null;
        if(this.jsonResult!=null)
            filterReport= new JSONObject();
        // A FAIL report is recorded when the peak list is missing or empty and reporting is on.
        if((peakList ==null || peakList.length()==0) && this.jsonResult!=null) {
            try {
                filterReport.put("filter", getScriptingCommand());
                filterReport.put("status", "FAIL");
                filterReport.put("value", "Empty peak list");
                this.jsonResult.put(this.jsonResult.length(),filterReport);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (peakList ==null || peakList.length()==0) return;

        // The resurrector's resolution is the line width, its x axis runs from "from" to "to", and
        // it samples nbPoints points.
        NmrResurrector nmris = new NmrResurrector();
        nmris.setResolution(lineWidth);
        nmris.setFirstX(from);
        nmris.setLastX(to);
        nmris.setNbPoints(nbPoints);
        this.peakPicking = new NMRSignal1D[this.peakList.length()];
        try {
            // Entries can be NMRSignal1D objects, JSON objects or JSON strings. Any other entry
            // type leaves its slot null and a JSONException stops the loop; either stops the
            // filter.
            for (int i = this.peakList.length() - 1; i >= 0 ; i--) {
                Object cur=this.peakList.get(i);
                if (cur instanceof NMRSignal1D)
                    this.peakPicking[i] = (NMRSignal1D)cur;
                if (cur instanceof JSONObject)
                    this.peakPicking[i] = new NMRSignal1D((JSONObject) cur);
                if (cur instanceof String)
                    this.peakPicking[i]=new NMRSignal1D(new JSONObject((String)cur));
            }
        }catch(JSONException e){
            e.printStackTrace();
            return;
        }
        // A slot left null by an entry of another type stops the filter here with no report added.
        if (Arrays.asList(this.peakPicking).contains(null)) return;


        // signals sharing the same diastereotopic ID are merged to their mean shift
        boolean hasDiaIds=!this.peakPicking[0].getDiaIDs().isEmpty();
        if (hasDiaIds){
            String diaID, diaID2;
            // Marks signals already merged or visited, so that each ID group is averaged once,
            // from its highest index downward.
            boolean[] computed = new boolean[this.peakPicking.length];
            Arrays.fill(computed, false);
            for (int i = this.peakPicking.length-1; i>=0; i--){
                if (!computed[i]) {
                    computed[i]=true;
                    diaID = this.peakPicking[i].getDiaIDs().isEmpty() ? null : this.peakPicking[i].getDiaIDs().first();
                    if (diaID!=null){
                        double shiftSum=this.peakPicking[i].getShift();
                        int nbSignals=1;
                        for (int j = i-1; j >=0; j--){
                            diaID2 = this.peakPicking[j].getDiaIDs().isEmpty() ? null : this.peakPicking[j].getDiaIDs().first();
                            if (diaID.equals(diaID2)){
                                computed[j]=true;
                                shiftSum+=(this.peakPicking[j].getShift());
                                nbSignals++;
                            }
                        }
                        if (nbSignals>1){
                            double shift=shiftSum/nbSignals;
                            // One Vector instance is handed to every signal in the group, so all
                            // of them share the same peak list object.
                            Vector<Peak1D> peaks=new Vector();
                            peaks.add(new Peak1D(shift, 1));
                            for (int j = this.peakPicking.length-1; j >=0; j--){
                                diaID2 = this.peakPicking[j].getDiaIDs().isEmpty() ? null : this.peakPicking[j].getDiaIDs().first();
                                if (diaID.equals(diaID2)){
                                    this.peakPicking[j].setPeaks(peaks);
                                    this.peakPicking[j].setStartX(shift);
                                    this.peakPicking[j].setEndX(shift);
                                }
                            }
                        }

                    }
                }
            }

        }

        // This overwrites the field, so a later getScriptingCommand shows the frequency taken from
        // the signal, not 0.
        if (frequency==0)
            frequency = this.peakPicking[0].getObserve();
        if (frequency>0){
            // For example, 400e6 is stored as 400; a frequency still 0 or negative here sets no
            // observe frequency.
            data.setParamDouble("observeFrequency",frequency/1e6);
        }
        this.peakPicking=nmris.simulate(this.peakPicking, data);

        if (this.jsonResult!=null) {
            try {
                filterReport.put("filter", getScriptingCommand());
                filterReport.put("status", "OK");
                filterReport.put("value", "Resurrection completed");
                this.jsonResult.put(this.jsonResult.length(),filterReport);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
    }


    @Override
    public boolean isApplicable(SpectraData data) {
        // Only null data or data with no sub-spectra can receive the simulation.
        if (data==null) return true;
        if (data.getNbSubSpectra()==0) return true;
        return false;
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
