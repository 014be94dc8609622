/*
 * Exposes spectrum processing, peak detection and JCAMP export on a SpectraData for scripts. Most
 * operations build a filter and pass it to the private applyFilter(filter, name), which runs the
 * inherited single-argument applyFilter and then logs the filter's first JSON result as an info
 * entry under that name. The held SD helper is shared by every method: it turns script option
 * objects into JSONObjects, collects info and error messages, and supplies the scripting instance
 * used for export. Detection methods that need a given dimensionality record an error and return
 * null otherwise, and their String variants pass that null through. Phase methods reuse an already
 * applied phase-correction filter, so later corrections are added to the same filter object.
 */
package org.obvobex.scripting.spectradata;

import org.obvobex.hook.math.peakdetection.PeakFinders;
import org.obvobex.hook.math.peakdetection.PeakFinders2D;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.filters.AddNoiseFilter;
import org.obvobex.hook.nemo.filters.AddSpectraDatasFilter;
import org.obvobex.hook.nemo.filters.ApodizationFilter;
import org.obvobex.hook.nemo.filters.ApodizationFilter.ApodizationFunction;
import org.obvobex.hook.nemo.filters.BaselineCorrectionHWFilter;
import org.obvobex.hook.nemo.filters.BaselineCorrectionWFilter;
import org.obvobex.hook.nemo.filters.BrukerSpectraFilter;
import org.obvobex.hook.nemo.filters.CorrelationFilter;
import org.obvobex.hook.nemo.filters.EchoAntiechoFilter;
import org.obvobex.hook.nemo.filters.EnergyNormalizationFilter;
import org.obvobex.hook.nemo.filters.FillWithFilter;
import org.obvobex.hook.nemo.filters.FilterType;
import org.obvobex.hook.nemo.filters.FourierTransformFilter;
import org.obvobex.hook.nemo.filters.GaussianFilter;
import org.obvobex.hook.nemo.filters.LogarithmFilter;
import org.obvobex.hook.nemo.filters.LorentzienFilter;
import org.obvobex.hook.nemo.filters.MinMaxFilter;
import org.obvobex.hook.nemo.filters.PhaseCorrectionFilter;
import org.obvobex.hook.nemo.filters.PostFourierTransformFilter;
import org.obvobex.hook.nemo.filters.PowerFilter;
import org.obvobex.hook.nemo.filters.SNVFilter;
import org.obvobex.hook.nemo.filters.ShiftFilter;
import org.obvobex.hook.nemo.filters.SimulateNMRSpectrumFilter;
import org.obvobex.hook.nemo.filters.SpectraFilter;
import org.obvobex.hook.nemo.filters.SuppressPeakFilter;
import org.obvobex.hook.nemo.filters.ZeroFillingFilter;
import org.obvobex.hook.nemo.jcamp.PeakPicker;
import org.obvobex.hook.nemo.functions.SpectraData2Jcamp;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.nmr.PhaseCorrectionByEntropy;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.hook.nemo.signal.NMRSignal2D;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpectraDataExt extends SpectraData {

    /**
     * Helper shared by all methods: parses option objects through checkParameter, receives
     * appendInfo and appendError messages, and provides the scripting instance handed to the JCAMP
     * converter.
     */
    private SD sd;
    
    /**
     * Uses the caller's SD, so messages from this spectrum go to the same log the caller reads.
     */
    public SpectraDataExt(SD sd) {
        super();
        this.sd = sd;
    }
    
    /**
     * Creates a fresh SD, so messages from this instance are kept apart from any other helper.
     */
    public SpectraDataExt() {
        super();
        this.sd = new SD();
    }
    
    public void addNoise(double noise) {
        this.applyFilter(new AddNoiseFilter(noise), "SD.addNoise");
    }
    
    public void shift(double delta){
        this.applyFilter(new ShiftFilter(delta),"SD.shift");
    }
    
    public void fillWith(double xleft, double xright, double value) {
        this.applyFilter(new FillWithFilter(xleft, xright, value), "SD.fillWith");
    }
    
    public void suppressZone(double x1, double x2){
        this.applyFilter(new SuppressPeakFilter(x1, x2), "SD.supressZone");
    }
    
    public void gaussian(int length, double sigma) {
        this.applyFilter(new GaussianFilter(length, sigma), "SD.gaussian");
    }
    
    /**
     * Apply a Gaussian convolution (w/ parameter sigma) over a spectra data 
     * publicly accessible from the script
     * @param data
     * @param sigma
     */
    public void gaussian(SpectraData data, double sigma) {
        // Unlike the (length, sigma) overload, the filter is built from an existing SpectraData
        // instead of a point count.
        this.applyFilter(new GaussianFilter(data, sigma), "SD.gaussian");
    }
    
    public void lorentzien(int length, double sigma) {
        this.applyFilter(new LorentzienFilter(length, sigma), "SD.lorentzien");
    }
    
    /**
     * Apply a Lorentzian convolution (w/ parameter sigma) over a spectra data
     * publicly accessible from the script
     * @param data
     * @param sigma
     */
    public void lorentzien(SpectraData data, double sigma) {
        this.applyFilter(new LorentzienFilter(data, sigma), "SD.lorentzien");
    }
    
    /**
     * Works only on 1D data: thresholds come from the options or, when absent, from
     * nucleus-specific defaults, and detection runs over points 0 to N of sub-spectrum 0; 2D data
     * yields an error entry and null.
     */
    public NMRSignal1D[] NMRPeakDetection(Object optionsObject){
        JSONObject options = sd.checkParameter(optionsObject);
        // N is read before the dimensionality check, but only the 1D branch uses it, as the end
        // index of the detection range.
        int N=this.getNbPoints();
        if(!this.is2D()){
            // Element 0 is made active before the nucleus is read, matching the sub-spectrum 0
            // passed to the detector.
            this.setActiveElement(0);
            Nucleus nuc=this.getNucleus();
            // Each key falls back on its own, so options {"nStddev": 5} use 5 for the threshold
            // but keep the nucleus default for baselineRejoin.
            double nstddev=options.optDouble("nStddev", PeakFinders.getNMRPeakThreshold(nuc));
            double baselineRejoinThreshold=options.optDouble("baselineRejoin", PeakFinders.getNMRBaselineRejoinThreshold(nuc));
            NMRSignal1D[] signals=PeakFinders.simpleThresholdedDetectionBSRRejoinWorker(this,this.getSubSpectraDataY(0),0,N,nstddev,baselineRejoinThreshold);
            // Signals are computed only when "compute" is true; without the key they are returned
            // as the detector produced them.
            if(options.optBoolean("compute", false)){
                for(NMRSignal1D signal:signals){
                    signal.compute();
                }
            }
            return signals;
        }else{
            this.sd.appendError("NMRPeakDetection", "Function applicable only to 1D spectraData");
            return null;            
        }
    }
    
    /**
     * Identify the peaks of 1D NMR spectrum. Specific to NMR.
     * @param options
     * @return JSON stringified object of NMRSignals
     */
    public String NMRPeakDetectionString(Object options){
        // A null from the 2D case is returned as null rather than as an empty JSON array.
        NMRSignal1D[] signals=NMRPeakDetection(options);
        if(signals==null){
            return null;
        }
        JSONArray jsonSignals=new JSONArray();
        for(NMRSignal1D signal:signals){
            jsonSignals.put(signal.toJSON());
        }
        return jsonSignals.toString();
    }
    
    public NMRSignal2D[] NMRPeakDetection2D(Object optionsObject){
        if(this.is2D()){
            JSONObject options=sd.checkParameter(optionsObject);
            // Default factor 1.0; if "thresholdFactor" exists but is not numeric, getDouble
            // throws, the trace is printed and 1.0 is kept.
            double threshold=1.0;
            if(options.has("thresholdFactor")){
                try {
                    threshold=options.getDouble("thresholdFactor");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return PeakFinders2D.findPeaks2DLoG(this, threshold);
        }else{
            sd.appendError("NMRPeakDetection2D", "Function applicable only to 2D spectraData");
            return null;
        }
    }
    
    
    public String NMRPeakDetection2DString(Object options){
        NMRSignal2D[] signals=NMRPeakDetection2D(options);
        if(signals==null){
            return null;
        }
        JSONArray jsonSignals=new JSONArray();
        for(NMRSignal2D signal:signals){
            jsonSignals.put(signal.toJSON());
        }
        return jsonSignals.toString();
    }
    
    public double[][] peakPicking(Object optionsObject) {
        // The raw options object goes straight to PeakPicker, so no SD parsing and no info entry
        // happen here.
        return new PeakPicker().pickPeaks(this, optionsObject);
    }

    public void autoBaseline() {
        // Same filter class as haarWhittakerBaselineCorrection, but with the filter's own default
        // scale and lambda.
        this.applyFilter(new BaselineCorrectionHWFilter(), "SD.autoBaseline");
    }
    
    /**
     * Apply a phase correction to the spectrum given the zero and first order
     * correction
     * @param ph0
     * @param ph1
     */
    public void phaseCorrection(double ph0, double ph1) {
        // Reusing the applied filter means calling phaseCorrection(0.1, 0) twice adds both
        // corrections to one filter instead of creating two.
        PhaseCorrectionFilter filter = (PhaseCorrectionFilter) getAppliedFilterByFilterType(FilterType.PHASE_CORRECTION);
        if (filter == null) filter = new PhaseCorrectionFilter();
        
        filter.addCorrection(ph0, ph1);
        
        this.applyFilter(filter, "SD.phaseCorrection");
    }
 
    /**
     * Apply a apodization function with the given parameters to the spectrum. 
     * Signal filter, aimed to improve peak shape or resolution.
     * @param function
     * @param lb
     */
    public void apodization(String function, double lb) {
        ApodizationFilter filter = new ApodizationFilter();
        
        ApodizationFunction apodizationFunction = ApodizationFunction.getTypeFromString(function);
        // When the name maps to NONE the method returns before applying anything, so no info entry
        // is logged either.
        if (apodizationFunction == ApodizationFunction.NONE) return;
        
        filter.setApodizationFunction(apodizationFunction);
        filter.setLineBroadening(lb);
        
        this.applyFilter(filter, "SD.apodization");
    }

    public void fourierTransform() {
        this.applyFilter(new FourierTransformFilter(), "SD.fourierTransform");
    }
    
    public void postFourierTransform(double ph1corr) {
        PostFourierTransformFilter filter = new PostFourierTransformFilter();
        filter.setPh1corr(ph1corr);
        this.applyFilter(filter, "SD.postFourierTransform");
    }
 
    public void zeroFilling(int zeroFillingX) {
        // Only the X size is set; Y keeps whatever default ZeroFillingFilter has.
        ZeroFillingFilter filter = new ZeroFillingFilter();
        filter.setZeroFillingX(zeroFillingX);
        this.applyFilter(filter, "SD.zeroFilling");
    }
    
    public void zeroFilling(int zeroFillingX, int zeroFillingY) {
        ZeroFillingFilter filter = new ZeroFillingFilter();
        filter.setZeroFillingX(zeroFillingX);
        filter.setZeroFillingY(zeroFillingY);
        this.applyFilter(filter, "SD.zeroFilling");
    }
    
    /**
     * Perform a baseline correction by using a combination of 
     * HAAR wavelet decomposition and Whittaker smoothing for 1D data.
     * 
     * @param waveletScale
     * @param whittakerLambda
     */
    public void haarWhittakerBaselineCorrection(int waveletScale, double whittakerLambda) {        
    	BaselineCorrectionHWFilter filter = new BaselineCorrectionHWFilter();
    	filter.setWaveletScale(waveletScale);
    	filter.setWhittakerLambda(whittakerLambda);
    	this.applyFilter(filter, "SD.haarWhittakerBaselineCorrection");
    }

    /**
     * Apply the Whittaker smoother to baseline correct the given spectrum using the 
     * global smoothing parameter and baseline type
     * @param lambda
     * @param baselineType
     */
    public void whittakerBaselineCorrection(double lambda, String baselineType) {
    	this.applyFilter(new BaselineCorrectionWFilter(lambda, baselineType), "SD.whittakerBaselineCorrection");
    }
    
    /**
     * Apply the Bruker spectra filter. Options parameter can have
     * the DECIM and DSPFVS properties and a zeroPadding property.
     * @param options
     */
    public void brukerSpectra(Object options){
        // Null options leave an empty object, so none of the keys below are found and the default
        // filter is used.
        JSONObject jsonOptions=new JSONObject();
        if(options!=null){
            jsonOptions=sd.checkParameter(options);
        }
        BrukerSpectraFilter filter=new BrukerSpectraFilter();
        // DECIM and DSPFVS are used only together; supplying just one of them keeps the default
        // constructor, and a non-integer value falls back to 0.
        if(jsonOptions.has("DECIM") && jsonOptions.has("DSPFVS")){
            filter=new BrukerSpectraFilter(jsonOptions.optInt("DECIM", 0), jsonOptions.optInt("DSPFVS", 0));
            
        }
        // Applied to whichever filter was chosen above, with or without DECIM/DSPFVS.
        if(jsonOptions.has("zeroPadding")){
            filter.setZeroPadding(jsonOptions.optDouble("zeroPadding"));
        }
        this.applyFilter(filter, "SD.brukerSpectra");
    }

    public void enhance2D() {
        this.applyFilter(new EnergyNormalizationFilter(), "SD.enhance2D");
    }
    
    public void echoAntiechoFilter() {
        this.applyFilter(new EchoAntiechoFilter(), "SD.echoAntiechoFilter");
    }

    public void SNVFilter() {
        this.applyFilter(new SNVFilter(), "SD.SNVFilter");
    }
    
    public void powerFilter(double exponent) {
        this.applyFilter(new PowerFilter(exponent), "SD.powerFilter");
    }
    
    public void logarithmFilter(double base) {
        this.applyFilter(new LogarithmFilter(base), "SD.logarithmFilter");
    }
    
    public void setMinMax(double min, double max) {
        this.applyFilter(new MinMaxFilter(min, max), "SD.setMinMax");
    }
    
    public void correlationFilter(double[] referenceSpectrum) {
        // Same as the two-argument form with useBaseCorrelation false.
        this.applyFilter(new CorrelationFilter(referenceSpectrum, false), "SD.correlationFilter");
    }
    
    public void correlationFilter(double[] referenceSpectrum, boolean useBaseCorrelation) {
        this.applyFilter(new CorrelationFilter(referenceSpectrum, useBaseCorrelation), "SD.correlationFilter");
    }

    /**
     * Starts from the applied phase filter if present; otherwise a new one is tried and the method
     * returns silently when it is not applicable to this spectrum.
     */
    public void automaticPhase() {
        PhaseCorrectionFilter filter = this.getPhaseCorrectionFilter();
        if (filter == null) {
            filter = new PhaseCorrectionFilter();
            if (!filter.isApplicable(this)) return; 
        }
        
        PhaseCorrectionByEntropy pc = new PhaseCorrectionByEntropy();
        pc.setNmrSpectrum(this);
        // The entropy search starts from ph0 = 0 and ph1 = 0 and returns the pair as [ph0, ph1],
        // which is added to the filter.
        double[] ph0ph1 = pc.getPhaseCorrection(0, 0);
        filter.addCorrection(ph0ph1[0], ph0ph1[1]);

        this.applyFilter(filter, "SD.automaticPhase");
    }
    
    /**
     * Returns null both when no phase filter is applied and when the applied one of that type is
     * not a PhaseCorrectionFilter.
     */
    public PhaseCorrectionFilter getPhaseCorrectionFilter() {
        SpectraFilter prevFilter = getAppliedFilterByFilterType(FilterType.PHASE_CORRECTION);
        if (prevFilter instanceof PhaseCorrectionFilter) {
            return (PhaseCorrectionFilter) prevFilter;
        }
        return null;
    }
    
    public void useBrukerPhase() {
        PhaseCorrectionFilter filter = this.getPhaseCorrectionFilter();
        if (filter == null) {
            filter = new PhaseCorrectionFilter();
            if (!filter.isApplicable(this)) return;
            // A new filter goes through the inherited applyFilter without logging, making it the
            // applied phase filter before the Bruker correction is added and it is applied again
            // with a log entry.
            this.applyFilter(filter);
        }
        
        // Missing $PHC0 or $PHC1 count as 0; a $PHC0 of 90 becomes about 1.5708 rad after the
        // conversion below.
        double ph0 = this.getParamDouble("$PHC0", 0.0);
        double ph1 = this.getParamDouble("$PHC1", 0.0);
        
        // degrees to radians
        filter.addCorrection(ph0 * 0.017453292519943295, ph1 * 0.017453292519943295);
        this.applyFilter(filter, "SD.useBrukerPhase");
    }
    
    public void addSpectraDatas(SpectraData newData, double factor, double offset, boolean oneY) {
        this.applyFilter(new AddSpectraDatasFilter(newData, factor, offset, oneY), "SD.addSpectraDatas");
    }
    
    /**
     * Convert the spectraData object in a jcamp using the specified options
     *
     * @param optionsObject Object that contains a possible encode method, yfactor. YFACTOR is set to 1 by default.
     * @return String 
     */
    public String toJcamp(Object optionsObject){
        // Null options leave an empty object, so encode "FIX", yfactor 1 and type "SIMPLE" are
        // used.
        JSONObject options=new JSONObject();
        if(optionsObject!=null){
            options=sd.checkParameter(optionsObject);
        }        
        String encodeParam=options.optString("encode","FIX");
        double yfactor=options.optDouble("yfactor", 1);
        String[] keep=null;
        String type=options.optString("type","SIMPLE");
        
        // A missing "keep" leaves keep null. A non-array "keep", or any entry that is not a String,
        // ends up in the catch.
        // Then keep is null, any partly filled array is dropped, and an error is appended.
        if(options.has("keep")){
            try{
                JSONArray jAKeep=options.getJSONArray("keep");
                keep=new String[jAKeep.length()];
                for(int i=0;i<jAKeep.length();i++){
                    keep[i]=(String) jAKeep.get(i);
                }
            }catch(Exception e){
                keep=null;
                sd.appendError("SD.toJcamp", "The parameters in 'keep' could not be casted to String[] "+e.toString());
            }
        }
        
        SpectraData2Jcamp sd2Jcamp=new SpectraData2Jcamp();    
        // The converter gets the same scripting instance as the SD helper.
        sd2Jcamp.setScriptingInstance(this.sd.getScriptingInstance());
        return sd2Jcamp.convert(this, encodeParam, yfactor,type, keep);
    }
    
    @Override
    public String toJcamp(){
        // Delegates with null, so export uses every default listed in toJcamp(Object).
        return this.toJcamp(null);
    }    
    
    public NMRSignal1D[] getAssignmentFromSimulation(){
        // Returns the peak picking stored in the applied simulator filter, or null when no
        // simulation has been applied.
        SpectraFilter prevFilter = getAppliedFilterByFilterType(FilterType.SIMULATOR);
        if (prevFilter != null) {
            SimulateNMRSpectrumFilter filter = (SimulateNMRSpectrumFilter) prevFilter;
            return filter.getPeakPicking();
        }
        return null;
    }
    
    public String getAssignmentFromSimulationString(){
        NMRSignal1D[] signals=this.getAssignmentFromSimulation();
        // Null is passed through instead of an empty JSON array, matching the other String
        // variants.
        if(signals!=null){
            JSONArray jsonSignals=new JSONArray();
            for(NMRSignal1D signal:signals){
                jsonSignals.put(signal.toJSON());
            }
            return jsonSignals.toString();
        }else{
            return null;
        }        
    }
    
    /**
     * Gives each filter a fresh JSONArray to write its result into, runs the filter, then logs
     * entry 0 under functionName.
     */
    private void applyFilter(SpectraFilter filter, String functionName) {
        JSONArray jsonResult=new JSONArray();
        filter.setJsonResult(jsonResult);
        this.applyFilter(filter);
        try {
            // If the filter left the array empty, get(0) throws JSONException; the trace is
            // printed and no info entry is logged, but the filter has already been applied.
            sd.appendInfo(functionName, jsonResult.get(0).toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
