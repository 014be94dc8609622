/*
 * Exposes spectrum loading, simulation, prediction and processing calls as methods of one Function
 * subclass. Loading picks a converter from the file extension, a URL or the text itself, fills a
 * SpectraDataExt, and runs setActiveElement(0), prepareSpectraData and updateDefaults in that
 * order only when conversion succeeds. Simulation and processing methods build a filter, give it a
 * JSONArray for its result entries and pass it to the spectrum's applyFilter. Prediction methods
 * post a molfile to a remote service and parse the reply into NMRSignal1D arrays, and the
 * AsJSONString variants join each signal's toJSON text into one array string.
 */
package org.obvobex.scripting.spectradata;

import app.workpool.TaskSlot;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Vector;

import org.obvobex.function.Function;
import org.obvobex.function.scripting.SecureFileManager;
import org.obvobex.hook.converter.Converter;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.filters.CorrelationFilter;
import org.obvobex.hook.nemo.filters.DefineSpectraDataFilter;
import org.obvobex.hook.nemo.filters.FilterType;
import org.obvobex.hook.nemo.filters.FourierTransformFilter;
import org.obvobex.hook.nemo.filters.PhaseCorrectionFilter;
import org.obvobex.hook.nemo.filters.ResurrectNMRSpectrumFilter;
import org.obvobex.hook.nemo.filters.SimulateNMRSpectrumFilter;
import org.obvobex.hook.nemo.filters.SpectraFilter;
import org.obvobex.hook.nemo.nmr.SpectrumSmoother;
import org.obvobex.hook.nemo.nmr.assignment.AssignmentFunction;
import org.obvobex.hook.nemo.nmr.cluster.util.ShiftMutator;
import org.obvobex.hook.nemo.nmr.cluster.util.SpinusParser;
import org.obvobex.hook.nemo.nmr.cluster.HeatmapBuilder;
import org.obvobex.hook.nemo.nmr.cluster.NMRSimulator2D;
import org.obvobex.hook.nemo.nmr.cluster.Signals2DBuilder;
import org.obvobex.hook.nemo.signal.DiaIdMapper;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.hook.nemo.signal.NMRSignal2D;
import org.obvobex.hook.nemo.signal.Peak1D;
import org.obvobex.hook.peaks.detect.PeakMerger;
import org.obvobex.scripting.function.Default;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains methods for loading SpectraData objects
 */
public class SD extends Function {

  /**
   * Load a SpectraData and prepare it for analysis
   * 
   * @param directory
   * @param filename
   * @param extension
   * @return a SpectraData instance if loading successful or null otherwise
   */
  public SpectraDataExt load(String directory, String filename, String extension) {
    // Passing null as the parameter makes loadFile fall back to the jcamp format for URL content.
    return this.load(directory, filename, extension, null);
  }

  public SpectraDataExt load(String directory, String filename, String extension, Object parameter) {
    SpectraDataExt spectraDataExt = null;

    // Extensions are tested with endsWith, so any extension that ends in one of these raw names
    // takes this converter path and reads the validated file through a file URL.
    if (extension.endsWith("fid") || extension.endsWith("1r") || extension.endsWith("2rr")
        || extension.endsWith("1i") || extension.endsWith("ser")) {
      String path = SecureFileManager.getValidatedFilename(directory, filename, extension);
      // A path that fails validation ends the load with null; this is the only null return in this
      // method.
      if (path == null)
        return null;
      spectraDataExt = new SpectraDataExt();

      Converter converter = Converter.getConverter("Bruker");
      try {
        // Conversion fills spectraDataExt in place, and the boolean decides whether the
        // preparation steps run.
        boolean ok = converter
            .convert(new URL("file://" + path.toString()), spectraDataExt);
        if (ok) {
          // The active element is set before prepareSpectraData and updateDefaults run, matching
          // the same sequence in loadFile.
          spectraDataExt.setActiveElement(0);
          spectraDataExt.prepareSpectraData();
          spectraDataExt.updateDefaults();
        }
      } catch (Exception exception) {
        // A failed conversion is only printed, so the caller still receives the instance, possibly
        // unprepared.
        exception.printStackTrace();
      }
    }


    else if (extension.trim().matches("^https?://.*$") || extension.contains("##")) {
      // Here the extension argument itself is the content, either an http or https URL or inline
      // text containing "##"; directory and filename are ignored and no path validation happens.
      spectraDataExt = new SpectraDataExt();
      loadFile(spectraDataExt, extension, parameter);
    }

    else {
      String path = SecureFileManager.getValidatedFilename(directory, filename, extension);
      if (path == null)
        return null;
      spectraDataExt = new SpectraDataExt();
      // Any other extension is read from the validated local path, and loadFile picks the
      // converter from the format parameter.
      loadFile(spectraDataExt, "file://" + path.toString(), parameter);
    }

    // The instance is returned even when loadFile found no converter or conversion failed, so a
    // non-null result does not prove the data was loaded.
    return spectraDataExt;
  }

  public SpectraDataExt create(double[] x, double[] y) {
    SpectraDataExt result = new SpectraDataExt();
    // The filter writes the given x and y arrays into an otherwise empty spectrum.
    DefineSpectraDataFilter filter = new DefineSpectraDataFilter(x, y);
    result.applyFilter(filter);
    return result;
  }

  public void loadJcamp(SpectraData spectraData, String content) {
    loadFile(spectraData, content);
  }

  public void loadFile(SpectraData spectraData, String content) {
    loadFile(spectraData, content, null);
  }

  /**
   * Content is first tried as a URL and, if that fails to parse, treated as inline text that is
   * sniffed for its format.
   */
  public void loadFile(SpectraData spectraData, String content, Object parameter) {
    BufferedReader reader = null;
    Converter converter = null;

    URL url = null;
    try {
      try {
        // First, we check if content is a URL or an Jcamp
        url = new URL(content);
        this.appendInfo("SD.loadFile", "It is a URL");

        // Here we get it from the Internet
        JSONObject paramJson = checkParameter(parameter);
        // Only the URL branch reads this parameter; inline text is recognised by its content
        // instead.
        String formatStr = paramJson.optString("format", "jcamp");

        switch (formatStr.toLowerCase()) {
        case "jcamp":
        case "jdx":
        case "jcamp-dx":
        // The default label shares the jcamp group, so any unrecognised format string, e.g. "csv",
        // also gets the Jcamp converter.
        default:
          converter = Converter.getConverter("Jcamp");
          break;
        case "xml":
        case "mzxml":
          converter = Converter.getConverter("MzXML");
          break;
        }

        // Very long URLs are sent with the query moved into the request body; shorter ones are
        // read with a plain GET.
        if (url.toString().length() > 2000) {
          String newURL = url.toString().replaceAll("\\?.*", "");
          URL toto = new URL(newURL);
          URLConnection tata = toto.openConnection();
          // Enabling output makes the connection send the written body, which HttpURLConnection
          // turns into a POST.
          tata.setDoOutput(true);

          // The query part is sent as the request body
          OutputStreamWriter wr = new OutputStreamWriter(tata.getOutputStream());

          wr.write(url.toString().replaceFirst("[^\\?]*\\?", ""));
          wr.close();

          reader = new BufferedReader(new InputStreamReader(tata.getInputStream()));
        } else {
          // A 262144-character buffer is used for the GET stream.
          reader = new BufferedReader(new InputStreamReader(url.openStream()), 262144);
        }


      } catch (MalformedURLException exception) {
        // Here, we check if it is a Jcamp or not, it is not an URL
        System.out.println("Incorrect URL");
        // JCAMP text is recognised only when "##" appears within its first five characters.
        // Example: "##TITLE=x" has it at index 0.
        if (content.indexOf("##") >= 0 && content.indexOf("##") < 5)
          converter = Converter.getConverter("Jcamp");
        else if (content.indexOf("<mzXML") >= 0)
          converter = Converter.getConverter("MzXML");
        // The reader is built even when no format matched; in that case the null-converter check
        // below returns before anything is read.
        reader = new BufferedReader(new StringReader(content));
      }
    } catch (FileNotFoundException exception) {
      this.appendError("SD.loadFile", "the file " + url.toString()
          + " could not be found");
      // A missing remote resource is reported through appendError and leaves spectraData
      // unchanged.
      return;
    } catch (IOException exception) {
      exception.printStackTrace(System.out);
      return;
    }
    // Reached when the text matched neither format, so spectraData is left untouched.
    if (converter == null)
      return;

    try {
      boolean ok;
      try {
        ok = converter.convert(reader, spectraData);
      } finally {
        // The reader is closed in finally, so it is released even when convert throws.
        reader.close();
      }
      if (ok) {
        spectraData.setActiveElement(0);
        spectraData.prepareSpectraData();
        spectraData.updateDefaults();
      }
    } catch (IOException exception) {
      exception.printStackTrace(System.out);
    }
  }

  public SpectraDataExt simulateNMRSpectrum(Object object, Object parameter) {
    JSONObject parameterJSON = new JSONObject();

    // Without a parameter an empty JSONObject is used, so the filter sees only its own defaults.
    if (parameter != null)
      parameterJSON = checkParameter(parameter);

    JSONArray peakListJSON = checkJSONArray(object);
    // When diaIDs are given they are attached to the peak list before the filter copies it.
    if (parameterJSON.has("diaIDs")) {
      JSONArray diaIDs = parameterJSON.optJSONArray("diaIDs");
      DiaIdMapper dm = new DiaIdMapper();
      dm.assignDiaIDsToJson(peakListJSON, diaIDs);
    }

    JSONArray jsonResult = new JSONArray();
    SpectraDataExt spectraData = new SpectraDataExt();
    SpectraFilter simulateNMRSpectrumFilter = new SimulateNMRSpectrumFilter(parameterJSON);
    ((SimulateNMRSpectrumFilter) simulateNMRSpectrumFilter).setPeakList(peakListJSON);
    // The filter's apply appends its status entry to this array, and the array is not returned to
    // the caller.
    simulateNMRSpectrumFilter.setJsonResult(jsonResult);

    // The active element is set before the filter runs, so the simulated data lands in element 0.
    spectraData.setActiveElement(0);
    boolean ok = spectraData.applyFilter(simulateNMRSpectrumFilter);
    // A false result from applyFilter gives null instead of a partly built spectrum.
    if (!ok)
      return null;

    return spectraData;
  }

  public SpectraDataExt resurrectNMRSpectrum(Object object, Object parameter) {
    JSONObject parameterJSON = new JSONObject();

    if (parameter != null)
      parameterJSON = checkParameter(parameter);

    JSONArray jsonResult = new JSONArray();
    SpectraDataExt spectraData = new SpectraDataExt();
    // The resurrect path takes the peak list as given, with no diaID mapping.
    SpectraFilter resurrectNMRSpectrumFilter = new ResurrectNMRSpectrumFilter(parameterJSON);
    ((ResurrectNMRSpectrumFilter) resurrectNMRSpectrumFilter).setPeakList(checkJSONArray(object));
    resurrectNMRSpectrumFilter.setJsonResult(jsonResult);

    spectraData.setActiveElement(0);
    boolean ok = spectraData.applyFilter(resurrectNMRSpectrumFilter);
    if (!ok)
      return null;

    return spectraData;
  }

  /**
   * Build simulated 2D signals.
   * 
   * @param cosy
   * @param hsqc
   * @param hmbc
   * @return signals
   */
  public NMRSignal2D[] simulateNMRSignals2D(Object cosy, Object hsqc, Object hmbc) {

    Signals2DBuilder signals2DBuilder = new Signals2DBuilder();

    JSONArray predictedCOSY = checkJSONArray(cosy);
    JSONArray predictedHSQC = checkJSONArray(hsqc);
    JSONArray predictedHMBC = checkJSONArray(hmbc);

    return signals2DBuilder.buildSignals(predictedCOSY, predictedHSQC, predictedHMBC);
  }



  public String simulateNMRSignals2DAsJSONString(Object cosy, Object hsqc, Object hmbc) {
    NMRSignal2D[] signals2D;
    signals2D = simulateNMRSignals2D(cosy, hsqc, hmbc);
    if (signals2D == null)
      return null;
    // The array text is built by concatenation; a comma is inserted only once result holds more
    // than the opening bracket, i.e. from the second element on.
    String result = "[", element;
    for (NMRSignal2D signal2D : signals2D) {
      if (result.length() > 1) {
        result += ",";
      }
      element = signal2D.toJSON();
      result += element;
    }
    result += "]";

    return result;
  }

  /**
   * Simulation of 2D spectra
   * 
   * @param cosy
   * @param hsqc
   * @param hmbc
   * @param parameter
   * @return the simulated spectrum
   */
  public SpectraDataExt simulateNMRSpectrum2D(Object cosy, Object hsqc, Object hmbc,
      Object parameter) {
    NMRSimulator2D nmrSimulator2D = new NMRSimulator2D();

    JSONArray predictedCOSY = checkJSONArray(cosy);
    JSONArray predictedHSQC = checkJSONArray(hsqc);
    JSONArray predictedHMBC = checkJSONArray(hmbc);
    JSONObject parameterJSON = checkParameter(parameter);

    // Parameters go to the simulator as JSON, and the returned spectrum comes straight from it.
    return nmrSimulator2D.simulate(predictedCOSY,
        predictedHSQC, predictedHMBC, parameterJSON);
  }

  public SpectraDataExt resurrectNMRSpectrum2D(Object peaks, Object parameter) {
    NMRSimulator2D nmrSimulator2D = new NMRSimulator2D();;

    JSONArray peaksJSON = checkJSONArray(peaks);
    JSONObject parameterJSON = checkParameter(parameter);

    return nmrSimulator2D.resurrect(peaksJSON, parameterJSON);
  }

  /**
   * Compute a simulated HSQC heatmap.
   */
  public static int[][] simulateHSQC(String molstring, String jSon, double cTerm,
      double hTerm) {

    // Delegates wholly to HeatmapBuilder with the molecule text, the JSON and the two terms.
    return HeatmapBuilder.buildHeatmap(molstring, jSon, cTerm, hTerm);
  }

  /**
   * Generate n mutated structures.
   * 
   * shiftdev=shift standar deviation (default 0.1) in ppm jdev=J coupling
   * standar devation (default 1) in Hz
   * 
   * @param molfile
   * @param jSon
   * @param n
   * @return jsonData
   */
  public JSONArray SSMutator(String molfile, String jSon, int n, Object parameter) {
    // A null parameter leaves every value at its default below.
    JSONObject parameterJSON = new JSONObject();
    if (parameter != null)
      parameterJSON = checkParameter(parameter);
    // Default values
    String nucleus = "1H";
    double shiftdev = 0.1;
    double jdev = 1;
    if (parameterJSON.has("nucleus")) {
      try {
        // A key that is present but of the wrong type leaves the default in place and records a
        // warning.
        nucleus = parameterJSON.getString("nucleus");
      } catch (JSONException e) {
        this.appendWarning("SD.SSMutator",
            "Nucleus not defined, using default: 1H");
        e.printStackTrace();
      }
    }
    if (parameterJSON.has("shiftdev")) {
      try {
        shiftdev = parameterJSON.getDouble("shiftdev");
      } catch (JSONException e) {
        this.appendWarning("SD.SSMutator",
            "Standar deviation for shift is not defined, using default: 0.1 ppm");
        e.printStackTrace();
      }
    }
    if (parameterJSON.has("jdev")) {
      try {
        jdev = parameterJSON.getDouble("jdev");
      } catch (JSONException e) {
        this.appendWarning("SD.SSMutator",
            "Standar deviation for J coupling is not defined, using default: 1 Hz");
        e.printStackTrace();
      }
    }

    ShiftMutator mutator = new ShiftMutator(molfile, jSon, nucleus, shiftdev, jdev);
    // Produces n mutated variants, each wrapped as one string element of the returned array.
    String[] mutatedJSpinus = mutator.mutate(n);

    return new JSONArray(Arrays.asList(mutatedJSpinus));

  }

  public String spinusPred1HAsJSONString(String molfile, Object diaIDs) {
    NMRSignal1D[] signals1D = spinusPred1H(molfile, diaIDs);
    if (signals1D == null)
      return null;
    String result = "[", element;
    for (NMRSignal1D signal1D : signals1D) {
      if (result.length() > 1) {
        result += ",";
      }
      element = signal1D.toJSON();
      result += element;
    }
    result += "]";

    return result;
  }

  /**
   * Predicts 1H signals for a molfile
   * 
   * @param molfile
   */
  public NMRSignal1D[] spinusPred1H(String molfile) {
    return spinusPred1H(molfile, null);
  }

  public NMRSignal1D[] spinusPred1H(String molfile, Object diaIDs) {
    try {
      Default dfl = new Default();
      String url = "http://www.nmrdb.org/service/predictor";

      JSONObject data = new JSONObject();
      data.put("molfile", molfile);
      // The molfile is posted under the key "molfile" and the reply text is parsed into signals.
      String jsonString = dfl.postURL(url, data, null);
      NMRSignal1D[] signals1D = SpinusParser.parse(jsonString);


      JSONArray diaIDsJson = checkJSONArray(diaIDs);

        /*
         * Signals sharing the same diaID are merged on their mean shift
         */
      if (diaIDsJson != null) {
        // Merging runs only when at least one diaID was supplied.
        if (diaIDsJson.length() > 0) {
          DiaIdMapper dm = new DiaIdMapper();
          dm.assignDiaIDsToSignals(signals1D, diaIDsJson);

          boolean[] used = new boolean[signals1D.length];

          Arrays.fill(used, false);

          // Signals are scanned from the last to the first; used marks each signal already grouped
          // so it is not the seed of a second group.
          for (int i = signals1D.length - 1; i >= 0; i--) {
            // if index signal is already used (i.e., merged) goto next signal
            if (used[i])
              continue;
            used[i] = true;
            // Only the first diaID of each signal is compared, so signals with several IDs group
            // by their first one.
            String currHeuristicDiaID = signals1D[i].getDiaIDs().isEmpty() ? null : (String) signals1D[i].getDiaIDs().first();
            // if this signal is not assigned, goto next signal
            if (currHeuristicDiaID == null)
              continue;

            double x = signals1D[i].getShift();
            int count = 1;

            // Search for the next signals with the same diaID
            for (int j = i - 1; j >= 0; j--) {
              String nextHeuristicDiaID = signals1D[j].getDiaIDs().isEmpty() ? null : (String) signals1D[j].getDiaIDs().first();
              // Calling equals on the seed's ID handles a null ID on the other signal by giving
              // false.
              if (currHeuristicDiaID.equals(nextHeuristicDiaID)) {
                used[j] = true;
                x += signals1D[j].getShift();
                count++;
              }
            }

            // Groups of one keep their predicted peaks; only groups of two or more are collapsed.
            if (count > 1) {
              // Mean shift of the group. Example: shifts 1.2 and 1.4 with the same ID give 1.3.
              x = x / count;
              Vector<Peak1D> finalPeaks = new Vector<Peak1D>();
              // Intensity is fixed at 1.0, and the same Vector instance is set on every signal of
              // the group.
              finalPeaks.add(new Peak1D(x, 1.0));

              for (int k = signals1D.length - 1; k >= 0; k--) {
                if (!signals1D[k].getDiaIDs().isEmpty() && currHeuristicDiaID.equals(signals1D[k].getDiaIDs().first())) {
                  // Now we fix the signal
                  signals1D[k].setPeaks(finalPeaks);
                  // Start and end both equal the mean, so each merged signal spans a single point.
                  signals1D[k].setStartX(x);
                  signals1D[k].setEndX(x);
                }
              }
            }
          }
        }
      }
      return signals1D;

    } catch (Exception e) {
      // Any failure in posting, parsing or merging is printed and the method returns null.
      e.printStackTrace(System.out);
    }
    return null;
  }

  public NMRSignal1D[] spinusParser(String jsonString) {
    NMRSignal1D[] signals1D = SpinusParser.parse(jsonString);
    return signals1D;
  }

  public String spinusParserAsJSONString(String jsonString) {
    NMRSignal1D[] signals1D = SpinusParser.parse(jsonString);
    String result = "[", element;
    for (NMRSignal1D signal1D : signals1D) {
      if (result.length() > 1) {
        result += ",";
      }
      element = signal1D.toJSON();
      result += element;
    }
    result += "]";

    return result;
  }

  /**
   * Converts ACS structures like :
   * 
   * 8.18 (s, 1H), 7.99 (d, J = 8.1 Hz, 1H), 7.85 (d, J = 8.1 Hz, 1H), 7.61 (apt,
   * J = 8.1 Hz, 1H), 7.33 (apt, J = 8.1 Hz, 1H), 7.25 (m, 2H), 6.63 (ddt, J =
   * 7.5, 5.8, 1.5 Hz, 1H), 3.92 (m, 2H), 3.21 (m, 2H), 2.97 (m, 2H, 2.62 (dt, J
   * = 21.0, 7.5 Hz, 2H), 2.23 (ddt, J = 21.0, 6.0, 1.5 Hz, 2H).
   * 
   * into a signals
   */
  public NMRSignal1D[] AcsParser(String acsFromMolecule) {
    // Delegates the whole text to the parser, which returns one NMRSignal1D per recognised entry.
    org.obvobex.hook.nemo.nmr.cluster.util.AcsSpectrumParser acsSpectrumParser = new org.obvobex.hook.nemo.nmr.cluster.util.AcsSpectrumParser();
    return acsSpectrumParser.parse(acsFromMolecule);

  }

  public String AcsParserAsJSONString(String acsFromMolecule) {
    NMRSignal1D[] signals1D;
    signals1D = AcsParser(acsFromMolecule);
    String result = "[", element;
    for (NMRSignal1D signal1D : signals1D) {
      if (result.length() > 1) {
        result += ",";
      }
      element = signal1D.toJSON();
      result += element;
    }
    result += "]";

    return result;
  }


  public String nmrShiftDBPred13CAsJSONString(String molfile, Object parameter) {
    NMRSignal1D[] signals1D;
    signals1D = nmrShiftDBPred13C(molfile, parameter);
    if (signals1D == null)
      return null;
    String result = "[", element;
    for (NMRSignal1D signal1D : signals1D) {
      if (result.length() > 1) {
        result += ",";
      }
      element = signal1D.toJSON();
      result += element;
    }
    result += "]";

    return result;
  }

  public NMRSignal1D[] nmrShiftDBPred13C(String molfile) {
    return nmrShiftDBPred13C(molfile, null);
  }

  public NMRSignal1D[] nmrShiftDBPred13C(String molfile, Object parameter) {
    try {
      Default dfl = new Default();
      String url = "http://nmrshiftdb.nmr.uni-koeln.de/portal/js_pane/P-Predict;jsessionid=1";

      JSONObject data = new JSONObject();
      // The molfile is sent under the form key "%Datei", and the parameter JSON is passed on to
      // postURL.
      data.put("%Datei", molfile);
      JSONObject parameterJSON = checkParameter(parameter);
      String response = dfl.postURL(url, data, parameterJSON);
      // The reply is parsed by TaskSlot.parseSignals.
      NMRSignal1D[] signals = TaskSlot.parseSignals(response);

      return signals;
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
    return null;
  }



  /**
   * ****** PROCESSING ******
   */

  /**
   * correlationFilter
   */
  public SpectraData correlationFilter(SpectraData spectraData, double[] data) {
    // Returns the same spectraData instance after the filter has changed it in place.
    return applyFilter(spectraData, new CorrelationFilter(data));
  }

  /**
   * fourierTransform
   */
  public SpectraData fourierTransform(SpectraData spectraData) {
    return applyFilter(spectraData, new FourierTransformFilter());
  }

  /**
   * automaticPhase
   */
  public void automaticPhase(SpectraData spectraData) {
    // Reusing the filter already applied lets the new correction add to earlier ones instead of
    // starting over.
    PhaseCorrectionFilter phaseFilter = getPhaseCorrectionFilter(spectraData);
    if (phaseFilter == null) {
      phaseFilter = new PhaseCorrectionFilter();
      // A new filter is used only when it is applicable; otherwise the method returns with the
      // data unchanged.
      if (!phaseFilter.isApplicable(spectraData))
        return;
    }

    SpectrumSmoother spectrumSmoother = new SpectrumSmoother();
    // Smoothing must come before computePhaseCorrection, which starts its search from phases 0 and
    // 0.
    spectrumSmoother.smoothSpectra(spectraData);

    double[] phases = spectrumSmoother.computePhaseCorrection(0.0, 0.0);

    double p0 = phases[0];
    double p1 = phases[1];

    phaseFilter.addCorrection(p0, p1);
    applyFilter(spectraData, phaseFilter);
    // The sign test reads the data after the first correction has been applied, so it judges the
    // corrected spectrum.
    if (Math.abs(spectraData.getMinY()) > Math.abs(spectraData.getMaxY())) {
      // An inverted spectrum is turned over by a further 180 degrees.
      phaseFilter.addCorrection(Math.PI, 0);
      applyFilter(spectraData, phaseFilter);
    }
  }

  /**
   * getPhaseCorrectionFilter
   */
  public PhaseCorrectionFilter getPhaseCorrectionFilter(SpectraData spectraData) {
    SpectraFilter phaseCorrectionFilter = spectraData
        .getAppliedFilterByFilterType(FilterType.PHASE_CORRECTION);
    // instanceof is false for null, so a spectrum with no applied phase filter also gives null.
    if (phaseCorrectionFilter instanceof PhaseCorrectionFilter)
      return (PhaseCorrectionFilter) phaseCorrectionFilter;
    return null;
  }

  /**
   * ****** PRIVATE ******
   */

  private static SpectraData applyFilter(SpectraData spectraData,
      SpectraFilter spectraFilter) {
    // A fresh array makes the filter record its status entry, since the filters' apply writes one
    // only when jsonResult is non-null.
    spectraFilter.setJsonResult(new JSONArray());
    // The boolean result of applyFilter is not checked, so a filter that fails leaves no trace in
    // the return value.
    spectraData.applyFilter(spectraFilter);
    return spectraData;
  }

  public JSONArray autoAssignment(Object hsqcExpJSON, Object hsqcCalJSON,
      Object hmbcExpJSON, Object hmbcCalJSON, Object cosyExpJSON, Object cosyCalJSon,
      double maxShiftDeviation, int maxErrors, int nrSearches, int maxErrorsPerSearch,
      double confidence) {
    AssignmentFunction assignmentFunction = new AssignmentFunction();
    // All experimental and calculated inputs plus the search limits go unchanged to
    // AssignmentFunction.
    return assignmentFunction.assign(hsqcExpJSON, hsqcCalJSON, hmbcExpJSON,
        hmbcCalJSON, cosyExpJSON, cosyCalJSon, maxShiftDeviation, maxErrors, nrSearches,
        maxErrorsPerSearch, confidence);
  }

  /**
   * mergePeaks merges two dimensional peaks to new peaks
   * 
   * @param peakList1
   * @param peakList2
   * @param clusters
   */
  public NMRSignal2D[] mergePeaks(NMRSignal2D[] peakList1, NMRSignal2D[] peakList2,
      NMRSignal1D[] clusters) {
    // Merging is done by PeakMerger on the typed signal arrays.
    return PeakMerger.merge(peakList1, peakList2, clusters);
  }

  public String mergePeaksAsJSONString(Object peakList1, Object peakList2,
      Object clusters) {
    JSONArray peakList1Array = checkJSONArray(peakList1);
    JSONArray peakList2Array = checkJSONArray(peakList2);
    JSONArray clustersArray = checkJSONArray(clusters);

    // Inputs are checked as JSON arrays, and the merged result is returned as its JSON text.
    return PeakMerger.mergeJson(peakList1Array, peakList2Array, clustersArray).toString();
  }



}
