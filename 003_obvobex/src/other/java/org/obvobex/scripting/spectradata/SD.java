package org.obvobex.scripting.spectradata;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.obvobex.hook.converter.Converter;
import org.obvobex.hook.ScriptBase;
import org.obvobex.hook.ComplexMatrix;
import org.obvobex.hook.StatePregenerator;
import org.obvobex.hook.SpectrumSimulator2;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.filters.AbstractSpectraFilter;
import org.obvobex.hook.nemo.filters.AddNoiseFilter;
import org.obvobex.hook.nemo.filters.AddSpectraDatasFilter;
import org.obvobex.hook.nemo.filters.ApodizationFilter;
import org.obvobex.hook.nemo.filters.ApodizationFunction;
import org.obvobex.hook.nemo.filters.BaselineCorrectionHWFilter;
import org.obvobex.hook.nemo.filters.BaselineCorrectionWFilter;
import org.obvobex.hook.nemo.filters.BrukerSpectraFilter;
import org.obvobex.hook.nemo.filters.CorrelationFilter;
import org.obvobex.hook.nemo.filters.DefineSpectraDataFilter;
import org.obvobex.hook.nemo.filters.EchoAntiechoFilter;
import org.obvobex.hook.nemo.filters.FilterType;
import org.obvobex.hook.nemo.filters.FourierTransformFilter;
import org.obvobex.hook.nemo.filters.GaussianFilter;
import org.obvobex.hook.nemo.filters.LorentzienFilter;
import org.obvobex.hook.nemo.filters.PhaseCorrectionFilter;
import org.obvobex.hook.nemo.filters.PostFourierTransformFilter;
import org.obvobex.hook.nemo.filters.SNVFilter;
import org.obvobex.hook.nemo.filters.ShiftFilter;
import org.obvobex.hook.nemo.filters.SimulateNMRSpectrumFilter;
import org.obvobex.hook.nemo.filters.SupressPeakFilter;
import org.obvobex.hook.nemo.filters.ZeroFillingFilter;
import org.obvobex.hook.nemo.functions.SpectraData2Jcamp;
import org.obvobex.hook.nemo.functions.SpectraFitter;
import org.obvobex.hook.nemo.functions.PeakDetector;
import org.obvobex.hook.nemo.functions.PeakListStub;
import org.obvobex.hook.nemo.nmr.BaselineFitter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SD extends ScriptBase{
    
    /**
     * simulates a NMR spectrum
     * 
     * {@hook.description} Simulates a NMR spectrum in the indicated frequency
     * and plot range, taking into account resolution, solvent, number of
     * points and zero padding.
     * 
     * {@hook.params} molfile -> {String} Mol file @sd.param {Number} observeFrequency
     * spectrometer frequency in MHz @sd.param plotMinimum low end of the X axis
     * @sd.param plotMaximum high end of the X axis
     * @sd.param referenceShift position of the reference signal in PPM
     * @sd.param solvent solvent for the calculation @sd.param {Integer}
     * numberOfPoints number of points in the final spectra @sd.param
     * {Integer} zeroPadFactor multiplication factor for the final number of
     * points. So a value of 3 means that the final spectra is going to have
     * numberOfPoints*3
     * 
     *            {hook.params}
     * 
     * @sd.return spectrumData -> {Object} SpectraData object
     */
    public static SpectraData simulateNMRSpectrum(String molfile,
            double observeFrequency, double plotMinimum, double plotMaximum,
            double referenceShift, String solvent, int numberOfPoints,
            int zeroPadFactor){
        return simulateNMRSpectrum(molfile, observeFrequency, plotMinimum, plotMaximum, referenceShift, solvent, numberOfPoints, zeroPadFactor, 3);
    }
    
    /**
     * simulates a NMR spectrum
     * 
     * {@hook.description} Simulates a NMR spectrum in the indicated frequency
     * and plot range, taking into account resolution, solvent, number of
     * points and zero padding.
     * 
     * {@hook.params} molfile -> {String} Mol file @sd.param {Number} observeFrequency
     * spectrometer frequency in MHz @sd.param plotMinimum low end of the X axis
     * @sd.param plotMaximum high end of the X axis
     * @sd.param referenceShift position of the reference signal in PPM
     * @sd.param solvent solvent for the calculation @sd.param {Integer}
     * numberOfPoints number of points in the final spectra @sd.param
     * {Integer} zeroPadFactor multiplication factor for the final number of
     * points. So a value of 3 means that the final spectra is going to have
     * numberOfPoints*3 @sd.param {Integer} maxNumberOfDigits number of
     * significant digits for the frequency peak lists
     * {hook.params}
     * @sd.return spectrumData -> {Object} SpectraData object
     */
    public static SpectraData simulateNMRSpectrum(String molfile,
            double observeFrequency, double plotMinimum, double plotMaximum,
            double referenceShift, String solvent, int numberOfPoints,
            int zeroPadFactor, int maxNumberOfDigits){
        return simulateNMRSpectrum(molfile, observeFrequency, plotMinimum, plotMaximum, referenceShift, solvent, numberOfPoints, zeroPadFactor, maxNumberOfDigits, null);
    }

    /**
     * simulates a NMR spectrum
     * 
     * {@hook.description} Simulates a NMR spectrum in the indicated frequency
     * and plot range, taking into account resolution, solvent, number of
     * points and zero padding.
     * 
     * {@hook.params} molfile -> {String} Mol file @sd.param {Number} observeFrequency
     * spectrometer frequency in MHz @sd.param plotMinimum low end of the X axis
     * @sd.param plotMaximum high end of the X axis
     * @sd.param referenceShift position of the reference signal in PPM
     * @sd.param solvent solvent for the calculation @sd.param {Integer}
     * numberOfPoints number of points in the final spectra @sd.param
     * {Integer} zeroPadFactor multiplication factor for the final number of
     * points. So a value of 3 means that the final spectra is going to have
     * numberOfPoints*3 @sd.param {Integer} maxNumberOfDigits number of
     * significant digits for the frequency peak lists
     * @sd.param {JsonObject} options-> receives the filter log under "info";
     *            if null the log is written with appendInfo
     * {hook.params}
     *         
     * @sd.return spectrumData -> {Object} SpectraData object
     */
    public static SpectraData simulateNMRSpectrum(String molfile,
            double observeFrequency, double plotMinimum, double plotMaximum,
            double referenceShift, String solvent, int numberOfPoints,
            int zeroPadFactor, int maxNumberOfDigits, JSONObject options) {
        
        SpectraData sd = new SpectraData();
        SimulateNMRSpectrumFilter filter = new SimulateNMRSpectrumFilter(molfile, observeFrequency, plotMinimum, plotMaximum, referenceShift, solvent, numberOfPoints, zeroPadFactor);
        JSONArray jaLog= new JSONArray();
        filter.setJsonResult(jaLog);
        sd.setActiveElement(0);
        sd.applyFilter(filter);
        // now we parse the json log and present it adeacuately
        try {
            if(options != null){
               options.append("info", jaLog.get(0).toString());
            }else{
                appendInfo("SD.simulateNMRSpectrum", jaLog.get(0).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sd;
    }
    
    /**
     * simulates a NMR spectrum using Spin System Mutator
     * 
     * {@hook.description} Simulates a NMR spectrum using spin system mutator system.
     * @hook.params
     * @param molfileId the molfile
     * @param jcampId the jcamp
     * @param nbScrambling to define the number of scrambling
     * @param options {JSONObject} the JSON object that contains nucleus to simulate, shiftdev and jdev
     * @hook.return {JSONArray} A JSONArray of the simulation results */
    public static JSONArray SSMutator(String molfileId, String jcampId, int nbScrambling, Object options) {
        
       
        JSONObject jsonParams = new JSONObject();
        
        if (options != null) {
            jsonParams = checkParameter(options);
        }
        
        String nucleus = "1H";
        double sdShift = 0.1;
        double sdJ = 1;
        
        if (jsonParams.has("nucleus")){
            try {
                nucleus = jsonParams.getString("nucleus");
            } catch (JSONException e) {
                appendWarning("SD.SSMutator", "Nucleus not defined, using default: 1H");
                e.printStackTrace();
            }
        }
        
        if (jsonParams.has("shiftdev")){
            try {
                sdShift = jsonParams.getDouble("shiftdev");
            } catch (JSONException e) {
                appendWarning("SD.SSMutator", "Standar deviation for shift is not defined, using default: 0.1 ppm");
                e.printStackTrace();
            }
        }
        if (jsonParams.has("jdev")){
            try {
                sdJ = jsonParams.getDouble("jdev");
            } catch (JSONException e) {
                appendWarning("SD.SSMutator", "Standar deviation for J coupling is not defined, using default: 1 Hz");
                e.printStackTrace();
            }
        }
        
        SpectrumSimulator2 spinSystemMutator = new SpectrumSimulator2(molfileId, jcampId, nucleus, sdShift, sdJ);
        
        String[] ssMutData = spinSystemMutator.simulate(nbScrambling);
        
        return new JSONArray(Arrays.asList(ssMutData));
    }
    
    
    /**
     * predicts a 1H peak list with the nmrdb predictor service
     * 
     * {@hook.description} Predict the peak list, using spinus
     * 
     * @param molfileId -> {String} String containing Mol file info
     * @return data -> {String} tab separated peak table, one line per atom
     */
    public static String spinusPred1H(String molfileId) {
        File mol = ComplexMatrix.writeTempFile(molfileId, ".mol");
        String url = "http://www.nmrdb.org/service/predictor";
        String command = "{'molfile':'" + mol.getAbsolutePath() + "'}";
        String output = ComplexMatrix.callService(url, command);

        // translate output into JCAMP like peaks
        String[] lines = output.split("\n");
        String answer = "";
        for (String line : lines) {
            String[] cols = line.split("\t");
            answer += cols[0] + "\t" + cols[1] + "\t" + cols[2] + "\t\t\t1";
            int nbPeaks = (cols.length - 4) / 3;
            for (int i = 0; i < nbPeaks; i++) {
                answer += "\t" + Integer.parseInt(cols[4 + 3 * i]) + "\td\t" + cols[6 + 3 * i];
            }
            answer += "\n";
        }
        return answer;
    }
    /**
     * predict 13C spectrum using nmrShiftDB
     */
    public static String nmrShiftDBPred13C(String molfileId) {
        File mol = ComplexMatrix.writeTempFile(molfileId, ".mol");
        String url = "http://nmrshiftdb.chemie.uni-mainz.de/portal/js_pane/P-Predict;jsessionid=1";
        String command = "{'Datei':'" + mol.getAbsolutePath() + "'}";

        String output = ComplexMatrix.callService(url, command);

        output = StatePregenerator.extractTableRows(output);
        return output;
    }

    /**
     * adds noise to a {@link SpectraData} object
     * 
     * {@hook.description} applyies an {@link AddNoiseFilter} to a
     * {@link SpectraData} object object
     * 
     * @sd.param {double} noiseStrength -> {hook.params} Noise strength
     * @sd.param jaLog -> {JSONArray} array that will contain the logs
     * 
     *            {hook.params}
     * 
     * @return {boolean} true if filter applied
     */
    public static boolean addNoise(SpectraData sd, double noiseStrength,
            JSONArray jaLog) {
        AddNoiseFilter filter = new AddNoiseFilter(noiseStrength);
        filter.setJsonResult(jaLog);
        return sd.applyFilter(filter);
    }

    /**
     * shifts the activeElement of a {@link SpectraData} object
     * 
     * {@hook.description} shifts the activeElement of a {@link SpectraData} of
     * a certain X axis amount
     * 
     * @sd.param spectra -> {SpectraData} SpectraData object @sd.param xAmount
     *           -> {double} X axis amount to be shifted
     * 
     *           {hook.params}
     * 
     * @return {boolean} true if filter applied
     */
    public static boolean shift(SpectraData sd, double xAmount, JSONArray jaLog) {
        ShiftFilter filter = new ShiftFilter(xAmount);
        filter.setJsonResult(jaLog);

        return sd.applyFilter(filter);
    }

    /**
     * supress points of a spectra from start to stop
     * 
     * {@hook.description} this functions is a wrapper for
     * {@link SupressPeakFilter}
     * 
     * @sd.return {boolean} true @sd.param spectra ->
     *            {SpectraData} object @sd.param xstart -> {double} X axis value
     *            to start supression @sd.param xend -> {double} X axis value to
     *            end supression
     * 
     *            {hook.params}
     * 
     */
    public static boolean supressPeak(SpectraData sd, double xstart,
            double xend) {
        SupressPeakFilter filter = new SupressPeakFilter(xstart, xend);
        JSONArray ja = new JSONArray();
        filter.setJsonResult(ja);
        sd.applyFilter(filter);
        if (logLevel > 0) {
            try {
                appendInfo("SD.supressPeak", ja.join(","));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * converts a spectrum to a {@link SpectraData} through
     * gaussian functions
     * 
     * {@hook.description} fills a {@link SpectraData} object by generating a
     * gaussian function on each peak
     * 
     * 
     * @sd.return {SpectraData} sd {@link SpectraData} object @sd.param
     *            log -> {JSONArray} log of the filter @sd.param width -> {double}
     *            width of the gaussian @sd.param numberOfPoints -> {int} number
     *            of points to be generated
     * 
     *            {hook.params}
     * 
     */
    public static SpectraData gaussian(SpectraData sd, int numberOfPonts,
            double width, JSONArray log) {
        GaussianFilter filter = new GaussianFilter(numberOfPonts, width);
        filter.setJsonResult(log);
        sd.applyFilter(filter);
        return sd;
    }

    /**
     * converts a spectrum to a {@link SpectraData} through
     * gaussian functions
     * 
     * {@hook.description} fills a {@link SpectraData} object by generating a
     * gaussian function on each peak
     * 
     * {@hook.params}
     * 
     * @sd.return {SpectraData} sd {@link SpectraData} object @sd.param
     *            refSd -> {SpectraData} reference @sd.param log -> {JSONArray}
     *            log of the filter @sd.param width -> {double} width of the
     *            gaussian
     * 
     *            {hook.params}
     * 
     */
    public static SpectraData gaussian(SpectraData sd, SpectraData refSd,
            double width, JSONArray log) {
        GaussianFilter filter = new GaussianFilter(refSd, width);
        filter.setJsonResult(log);
        sd.applyFilter(filter);
        return sd;
    }

    /**
     * converts a spectrum to a {@link SpectraData} through
     * lorentzien functions
     * 
     * {@hook.description} fills a {@link SpectraData} object by generating a
     * lorentzien function on each peak
     * 
     * {@hook.params}
     * 
     * @sd.return {SpectraData} sd {@link SpectraData} object @sd.param
     *            log -> {JSONArray} log of the filter @sd.param width ->
     *            {double} width of the lorentzien @sd.param numberOfPoints ->
     *            {int} number of points to be generated
     * 
     *            {hook.params}
     * 
     */
    public static SpectraData lorentzien(SpectraData sd, int numberOfPoints,
            double width, JSONArray log) {
        LorentzienFilter filter = new LorentzienFilter(numberOfPoints, width);
        filter.setJsonResult(log);
        sd.applyFilter(filter);
        return sd;
    }

    /**
     * converts a spectrum to a {@link SpectraData} through
     * lorentzien functions
     * 
     * {@hook.description} fills a {@link SpectraData} object by generating a
     * lorentzien function on each peak
     * 
     * {@hook.params}
     * 
     * @sd.return {SpectraData} sd {@link SpectraData} object @sd.param
     *            refSd -> {SpectraData} reference @sd.param log -> {JSONArray}
     *            log of the filter @sd.param width -> {double} width of the
     *            lorentzien
     * 
     *            {hook.params}
     * 
     */
    public static SpectraData lorentzien(SpectraData sd, SpectraData refSd,
            double width, JSONArray log) {
        LorentzienFilter filter = new LorentzienFilter(refSd, width);
        filter.setJsonResult(log);
        sd.applyFilter(filter);
        return sd;
    }

    /**
     * defines a Spectradata
     * 
     * {@hook.description} defines the activeElement of a {@link SpectraData}
     * using a XY pair
     * 
     * @sd.param sd -> {SpectraData} object @sd.param x -> {double[]}
     *           containing the X values @sd.param y -> {double[]} containing
     *           the Y values @sd.param options -> {JSONObject} receives the
     *           log under "info"
     * 
     *           {hook.params}
     * 
     * @return sd -> {SpectraData} spectraData
     */

    public static SpectraData defineSpectraData(SpectraData sd,
            double[] x, double[] y, JSONObject options) {
        if (sd == null) {
            sd = new SpectraData();
        }
        DefineSpectraDataFilter filter = new DefineSpectraDataFilter(x, y);
        JSONArray jaLog= new JSONArray();
        filter.setJsonResult(jaLog);
        sd.setActiveElement(0);
        sd.applyFilter(filter);
        // now we parse the json log and present it adeacuately
        try {
            if(options != null){
               options.append("info", jaLog.get(0).toString());
            }else{
                appendInfo("SD.defineSpectraData", jaLog.get(0).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sd;
    }
    
    /**
     * defines a Spectradata
     * 
     * {@hook.description} defines the activeElement of a {@link SpectraData}
     * using a XY pair
     * 
     * @sd.param sd -> {SpectraData} object @sd.param x -> {double[]}
     *           containing the X values @sd.param y -> {double[]} containing
     *           the Y values
     * 
     *           {hook.params}
     * 
     * @return sd -> {SpectraData} spectraData
     */

    public SpectraData defineSpectraData(SpectraData sd,
            double[] x, double[] y) {
     return defineSpectraData(sd, x, y, null);
    }



    /**
     * converts a jcamp string into a {@link SpectraData} objects
     * 
     * {@hook.description} builds a {@link SpectraData} objects from a jcamp
     * string or from the URL of a jcamp
     * 
     * @param jcampOrUrl -> {String} jcamp string or URL @sd.return sd -> {SpectraData}
     *        object
     */
    public static SpectraData loadJCamp(String jcampOrUrl) {
        Converter converter = Converter.getConverter("Jcamp");
        SpectraData sd = new SpectraData();
        if (converter == null) {
            if (logLevel > 0) {
                appendInfo("SD.loadJcamp", "Converter -> null");
            }
            return null;
        }

        URL url = null;
        boolean converted = false;
        if (logLevel == 3) {
            appendInfo("SD.loadJcamp", "Loading: " + jcampOrUrl);
        }
        if (jcampOrUrl.indexOf("##") >= 0) {
            if (logLevel == 3) {
                appendInfo("SD.loadJcamp", "It is a JCAMP");
            }
            converted = converter.convert(new BufferedReader(new StringReader(
                    jcampOrUrl)), sd);
        } else {
            if (logLevel == 3) {
                appendInfo("SD.loadJcamp", "It is a URL");
            }
            try {
                url = new URL(jcampOrUrl);
            } catch (MalformedURLException e) {
                if (logLevel > 0) {
                    appendInfo("SD.loadJcamp", "Not found: " + jcampOrUrl);
                }
                return null;
            }
            converted = converter.convert(url, sd);
        }

        if (converted) {
            sd.setActiveElement(0);
            sd.prepareSpectraData();
            sd.updateDefaults();
        }
        return sd;
    }

    /**
     * mass fits (SSQ) a spectraData from a spectra[]
     * 
     * {@hook.description} Mass fits (SSQ) a spectraData from a spectra[]
     * 
     * @param spectraData {SpectraData} SpectraData objec to fit
     * @param spectraDataL {SpectraDatas} SpectraData objects from which to search minimum
     * @return {objec} Json with the parameters of the solution space
     */
    public static JSONObject massFitting(SpectraData spectraData, SpectraData[] spectraDataL){
      SpectraFitter spectraFitter = new SpectraFitter(spectraDataL);
      return spectraFitter.fit(spectraData);
    }
    
    /**
     * mass fits (SSQ) a spectraData from a spectra[]
     * 
     * {@hook.description} Mass fits (SSQ) a spectraData from a spectra[]
     * 
     * @param spectraData {SpectraData} SpectraData object to fit
     * @param massFitJson {Json} Json with configuration: SSQspread, nbMinima, preFill
     * @return {objec} Json with the parameters of the solution space
     */
    public static Object massFitting(Object spectraData,
            JSONObject massFitJson) {
        SpectraFitter spectraFitter = new SpectraFitter(massFitJson);
        return spectraFitter.fit((SpectraData) spectraData);
    }

    /**
     * adds a given spectrum to a another spectrum
     * 
     * {@hook.description} adds a {@link SpectraData} object to another with a
     * weight coefficient
     * 
     * @sd.return {SpectraData} main spectrum @sd.param {SpectraData} spectrum
     *            to be added to main @sd.param {double} scale weight function
     *            for secondary spectrum @sd.param {double} x0 x value
     *            correspondace between spectraList
     * 
     *            {hook.params}
     */
    public static SpectraData addSpectra(SpectraData sd,
            SpectraData spectraToAdd, double scale, double x0,
            boolean flattenReference, JSONArray log) {
        AddSpectraDatasFilter filter = new AddSpectraDatasFilter(spectraToAdd,
                scale, x0, flattenReference);
        filter.setJsonResult(log);
        sd.applyFilter(filter);
        return sd;
    }

    /**
     * peak detection
     * 
     * {@hook.description} not implemented, always returns null
     */
    public static String peakDetection(SpectraData sd) {
        return null;
    }

    /**
     * presimulated 2D Assignment
     */
    public static JSONObject assignment2H(SpectraData spectra, String molfile,
            double resolution, double min, double max, double ref,
            String solvent, int pointsBetweenPeaks) {
        PeakListStub peakListStub = new PeakListStub(molfile, resolution, min,
                max, ref, solvent, pointsBetweenPeaks);
        return PeakListStub.emptyResult();
    }

    /**
     * simple PeakDetection
     * 
     * {@hook.description} First derivative approach to peakDetection
     * 
     * @sd.param spectraData -> {SpectraData} containing the input data,
     *           alternatively a second SpectraData object with a secondary
     *           containing the variance of the spectra at each point
     * 
     *           {hook.params}
     * 
     * @sd.return peakList -> {JSONArray} nested array where each row is in this
     *            form [x,y,width,height], alternatively [x,y,x-offset, width,
     *            y-upper offset, y-lower offset] if variance key in indicated
     */
    public static JSONObject simplePeakDetection(SpectraData spectraData) {
        PeakDetector peakDetector = new PeakDetector();
        return peakDetector.detectPeaks(spectraData);
    }

    /**
     * single argument autoBaseline
     * 
     * {@hook.description} autobaseline correction with the default settings
     * of the Haar wavelet / Whittaker baseline filter.
     * 
     * @sd.param sd -> {SpectraData} object @sd.param log ->
     *           {JSONArray} for logging
     */
    public static boolean autoBaseline(SpectraData sd, JSONArray log) {
        BaselineCorrectionHWFilter filter = new BaselineCorrectionHWFilter();
        filter.setJsonResult(log);
        return sd.applyFilter(filter);
    }

    /**
     * phase correction
     * 
     * {@hook.description} applies a phase correction to the spectrum
     * 
     * @sd.return {boolean} true if filter applied @sd.param {SpectraData}
     *            object @sd.param {double} phase0 correction for zero order @sd.param
     *            {double} phase1 correction for first order @sd.param log
     *            ->{JSONArray} for logging
     * 
     */
    public static boolean phaseCorrection(SpectraData sd, double phase0,
            double phase1, JSONArray log) {
        PhaseCorrectionFilter filter = (PhaseCorrectionFilter) sd
                .getAppliedFilterByFilterType(FilterType.PHASE_CORRECTION);
        if (filter == null) {
            filter = new PhaseCorrectionFilter();
        }
        filter.setJsonResult(log);
        filter.addCorrection(phase0, phase1);
        return sd.applyFilter(filter);
    }

    /**
     * apodize spectra
     * 
     * {@hook.description} applies an apodization to a {@link SpectraData}
     * object @sd.return {boolean} true if filter applied @sd.param spectra ->
     * {SpectraData} object @sd.param function -> {String} apodization function
     * 
     * @sd.param lineBroadening -> {double} lowpass filter value @sd.param
     *        log -> {JSONArray} for logging
     * 
     */
    public static boolean apodization(SpectraData sd, String function,
            double lineBroadening, JSONArray log) {
        ApodizationFilter filter = new ApodizationFilter();
        ApodizationFunction f = null;
        if ((f = ApodizationFunction.fromName(function)) == ApodizationFunction.NONE) {
            return false;
        }
        filter.setApodizationFunction(f);
        filter.setJsonResult(log);
        filter.setLineBroadening(lineBroadening);
        return sd.applyFilter(filter);
    }

    public static SpectraData fourierTransform(SpectraData sd) {
        return fourierTransform(sd, null);
    }
    
    // the filter log is appended to options under "info", or written with appendInfo if options is null
    public static SpectraData fourierTransform(SpectraData sd, JSONObject options) {
        FourierTransformFilter filter = new FourierTransformFilter();
        // create an empty log
        JSONArray jaLog= new JSONArray();
        filter.setJsonResult(jaLog);
        sd.applyFilter(filter);
        // now we parse the json log and present it adeacuately
        try {
            if(options != null){
               options.append("info", jaLog.get(0).toString());
            }else{
                appendInfo("SD.fourierTransform", jaLog.get(0).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sd;
    }

    public static SpectraData postFourierTransform(SpectraData sd, double ph1Corr) {
        return postFourierTransform(sd,ph1Corr,null);
    }
    
    
    public static SpectraData postFourierTransform(SpectraData sd, double ph1Corr, JSONObject options) {
        PostFourierTransformFilter filter = new PostFourierTransformFilter();
        filter.setPh1corr(ph1Corr);
        // create an empty log
        JSONArray jaLog= new JSONArray();
        filter.setJsonResult(jaLog);
        sd.applyFilter(filter);
        // now we parse the json log and present it adeacuately
        try {
            if(options != null){
               options.append("debug", jaLog.get(0).toString());
            }else{
                appendInfo("SD.postFourierTransform", jaLog.get(0).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sd;
    }

    
    public static boolean zeroFilling(SpectraData sd, int sizeX,
            JSONArray log) {
        ZeroFillingFilter filter = new ZeroFillingFilter();
        filter.setJsonResult(log);
        filter.setZeroFillingX(sizeX);
        return sd.applyFilter(filter);
    }
    
    public static boolean zeroFilling(SpectraData sd, int sizeX, int sizeY,
            JSONArray log) {
        ZeroFillingFilter filter = new ZeroFillingFilter();
        filter.setZeroFillingX(sizeX);
        filter.setZeroFillingY(sizeY);
        filter.setJsonResult(log);
        return sd.applyFilter(filter);
    }

    /**
     * baseline correction using Haar wavelet and Whittaker smoother
     * 
     * {@hook.description} baseline correction using Haar wavelet and Whittaker
     * smoother
     * 
     * @sd.return {boolean} true if filter applied @sd.param {SpectraData}
     *            object @sd.param approxScale -> {int} scale of the wavelet
     *            @sd.param lambda for whittaker smoother @sd.param {JSONArray}
     *            log -> JSONArray for log
     */
    public static boolean haarWhittakerBaselineCorrection(SpectraData sd,
            int approxScale, double lambda, JSONArray log) {
        BaselineCorrectionHWFilter filter = new BaselineCorrectionHWFilter();
        filter.setWaveletScale(approxScale);
        filter.setWhittakerLambda(lambda);
        filter.setJsonResult(log);
        return sd.applyFilter(filter);

    }

    /**
     * baseline correction using Whittaker smoother
     * 
     * {@hook.description} Whittaker asymmetric smoothing of the baseline.
     * 
     * @sd.return {boolean} true if filter applied @sd.param sd ->
     *            {SpectraData} object
     * 
     * @sd.param lambda -> {double} Whittaker lambda smoothing parameter
     * 
     * @sd.param asymmetry -> {String} asymmetry parameter
     * @hook.params
     * 
     * @sd.param {JSONArray} log -> for logging
     * 
     *            {hook.params}
     */
    public static boolean whittakerBaselineCorrection(SpectraData sd,
            double lambda, String asymmetry, JSONArray log) {
        BaselineCorrectionWFilter filter = new BaselineCorrectionWFilter(
                lambda, asymmetry);
        filter.setJsonResult(log);
        return sd.applyFilter(filter);
    }

    /**
     * imports a Bruker Spectrum files
     * 
     * {@hook.description} imports a Bruker file (FID/1r) into a
     * {@link SpectraData} object @sd.param spectra -> {SpectraData} object
     * 
     * @sd.param zeroFillingX -> {int} zero fills the X axis @sd.param
     *           zeroFillingY -> {int} zero fills the Y axis @sd.return
     *           {boolean} true if filter applied
     *           @sd.param log -> {JSONArray} array to log into **
     * 
     *           {hook.params}
     */
    public static boolean brukerSpectra(SpectraData sd, int zeroFillingX,
            int zeroFillingY, JSONArray log) {

        BrukerSpectraFilter filter = new BrukerSpectraFilter(zeroFillingX,
                zeroFillingY);
        filter.setJsonResult(log);
        return sd.applyFilter(filter);
    }

    /**
     * imports a Bruker Spectrum files
     * 
     * {@hook.description} imports a Bruker file (FID/1r) into a
     * {@link SpectraData} object @sd.param spectra -> {SpectraData} object
     * 
     * @sd.param zeroFillingX -> {int} zero fills the X axis @sd.return
     *           {boolean} true if filter applied @sd.param
     *           log -> {JSONArray} array to log into **
     * 
     *           {hook.params}
     */
    public static boolean brukerSpectra(SpectraData sd, int zeroFillingX,
            JSONArray log) {

        BrukerSpectraFilter filter = new BrukerSpectraFilter(zeroFillingX);
        filter.setJsonResult(log);
        return sd.applyFilter(filter);
    }

    /**
     * imports a Bruker Spectrum files
     * 
     * {@hook.description} imports a Bruker file (FID/1r) into a
     * {@link SpectraData} object @sd.param spectra -> {SpectraData} object
     * 
     * @sd.return {boolean} true if filter applied
     *           @sd.param log -> {JSONArray} array to log into **
     * 
     *           {hook.params}
     */
    public static boolean brukerSpectra(SpectraData sd, JSONArray log) {

        BrukerSpectraFilter filter = new BrukerSpectraFilter();
        filter.setJsonResult(log);
        return sd.applyFilter(filter);
    }

    /**
     * echo / anti-echo filter
     * 
     * {@hook.description} applies an {@link EchoAntiechoFilter} to a
     * {@link SpectraData} object @sd.param spectra -> {SpectraData} object
     * 
     * @sd.return {boolean} true if filter applied @sd.param log ->
     *           {JSONArray} array to log into
     * 
     *           {hook.params}
     */
    public static boolean echoAntiechoFilter(SpectraData sd, JSONArray log) {

        EchoAntiechoFilter filter = new EchoAntiechoFilter();
        filter.setJsonResult(log);
        return sd.applyFilter(filter);
    }

    /**
     * Standard normal variate
     * 
     * {@hook.description} applies a standard normal variate filter to a
     * {@link SpectraData} object @sd.param spectra -> {SpectraData} object
     * 
     * @sd.return {boolean} true if filter applied @sd.param log ->
     *           {JSONArray} array to log into
     * 
     *           {hook.params}
     */
    public static boolean SNVFilter(SpectraData sd, JSONArray log) {

        SNVFilter filter = new SNVFilter();
        filter.setJsonResult(log);
        return sd.applyFilter(filter);
    }

    /**
     * Correlation between the given spectra (x) and the spectra stored in the
     * SpectraData object
     * 
     * {@hook.description} calculates the estrenght of the correlation between
     * two spectras. @sd.return spectra -> {SpectraData} object
     * 
     * @sd.param referenceSpectra -> {double[]} Reference spectra
     * @sd.param options **
     * 
     *           {hook.params}
     * 
     */
    
    public static SpectraData correlationFilter(SpectraData sd, double[]referenceSpectra) {
        return correlationFilter(sd,referenceSpectra,null);
    }
    
    public static SpectraData correlationFilter(SpectraData sd, double[] referenceArray, JSONObject options) {
        CorrelationFilter filter = new CorrelationFilter((referenceArray));
        // create an empty log
        JSONArray jaLog= new JSONArray();
        filter.setJsonResult(jaLog);
        sd.applyFilter(filter);
        // now we parse the json log and present it adeacuately
        try {
            if(options != null){
               options.append("info", jaLog.get(0).toString());
            }else{
                appendInfo("SD.correlationFilter", jaLog.get(0).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sd;
    }
    
    
    /**
     * automatic phase correction
     * 
     * {@hook.description} automatic phase correction
     * 
     * @hook.params
     * @sd.param {SpectraData} sd
     */
    public static boolean automaticPhase(SpectraData sd) {
        PhaseCorrectionFilter phaseCorrectionFilter = getPhaseCorrectionFilter(sd);
        if (phaseCorrectionFilter == null) {
            phaseCorrectionFilter = new PhaseCorrectionFilter();
            if (!phaseCorrectionFilter.isApplicable(sd)) {
                return false;
            }
        }
        BaselineFitter baselineFitter = new BaselineFitter();
        baselineFitter.loadData(sd);
        double[] parameters = baselineFitter.fitParameters(0, 0);
        phaseCorrectionFilter.addCorrection(parameters[0], parameters[1]);
        return sd.applyFilter(phaseCorrectionFilter);
    }

    /**
     * automatic phase correction
     * 
     * {@hook.description} automatic phase correction
     * 
     * @hook.params
     * @sd.param {SpectraData} sd
     * @sd.param {JSONArray} log
     */
    public static boolean automaticPhase(SpectraData sd, JSONArray log) {
        PhaseCorrectionFilter phaseCorrectionFilter = getPhaseCorrectionFilter(sd);
        if (phaseCorrectionFilter == null) {
            phaseCorrectionFilter = new PhaseCorrectionFilter();
            if (!phaseCorrectionFilter.isApplicable(sd)) {
                return false;
            } else {
                sd.applyFilter(phaseCorrectionFilter);
            }
        }
        phaseCorrectionFilter.setJsonResult(log);
        BaselineFitter baselineFitter = new BaselineFitter();
        baselineFitter.loadData(sd);
        double[] parameters = baselineFitter.fitParameters(0, 0);
        phaseCorrectionFilter.addCorrection(parameters[0], parameters[1]);
        return sd.applyFilter(phaseCorrectionFilter);
    }

    /**
     * Checks if the {@link SpectraData} object has applied
     * {@link PhaseCorrectionFilter}. If found it return the filter, otherwise
     * it returns null
     * 
     * {@hook.description} Checks if the {@link SpectraData} object has applied
     * {@link PhaseCorrectionFilter}. If found it return the filter, otherwise
     * it returns null
     * 
     * @sd.return {hook.hook PhaseCorrectionFilter}
     * @sd.param {SpectraData} sd
     */
    public static PhaseCorrectionFilter getPhaseCorrectionFilter(SpectraData sd) {
        AbstractSpectraFilter filter = sd.getAppliedFilterByFilterType(FilterType.PHASE_CORRECTION);
        PhaseCorrectionFilter phaseCorrectionFilter = null;
        if (filter instanceof PhaseCorrectionFilter) {
            phaseCorrectionFilter = (PhaseCorrectionFilter) filter;
        }
        return phaseCorrectionFilter;
    }

    /**
     * use Bruker phase correction using PHC0 and PHC1 parameters
     * 
     * {@hook.description} use Bruker phase correction using PHC0 and PHC1 parameters
     * 
     * @hook.params
     * @sd.param {SpectraData} sd
     * 
     * @sd.return {boolean} true if it could be applied
     */
    public static boolean useBrukerPhase(SpectraData sd) {
        PhaseCorrectionFilter phaseCorrectionFilter = getPhaseCorrectionFilter(sd);
        if (phaseCorrectionFilter == null) {
            phaseCorrectionFilter = new PhaseCorrectionFilter();
            if (!phaseCorrectionFilter.isApplicable(sd)) {
                return false;
            } else {
                sd.applyFilter(phaseCorrectionFilter);
            }
        }
        double phc0 = sd.getParamDouble("$PHC0", 0);
        double phc1 = sd.getParamDouble("$PHC1", 0);
        // degrees to radians
        phaseCorrectionFilter.addCorrection(phc0 * (Math.PI / 180), phc1
                * (Math.PI / 180));
        return sd.applyFilter(phaseCorrectionFilter);
    }

    /**
     * converts a Spectra object into a parsable jcamp string
     * 
     * {@hook.description} converts a Spectra object into a parsabjle jcamp
     * string
     * 
     * @hook.params
     * @sd.param spectra {Spectra} object
     * @sd.param title -> {String} Title holders
     * @sd.param frequency -> {Number} spectrometer frequency in MHz
     * @sd.param solvent -> {String} solvent holder
     * @sd.param peakList -> {2Darray} containing the peak list
     */
    public static String toJcamp(SpectraData sd, String title,
            double frequency, String solvent, String[] peakList) {
        return SpectraData2Jcamp.convert(sd, title, frequency, solvent,
                peakList);
    }

}
