/*
 * Script-facing operations that build SpectraDataExt objects and run NMR tools on them. Loading
 * goes through load, which reads Bruker-named files with the Bruker converter and hands everything
 * else to loadFile. loadFile picks a Converter from the format option or by looking at the text,
 * converts, and on success sets element 0 active, prepares the data and updates defaults.
 * Simulation methods apply a filter to a new object and return null when it fails. Predictor,
 * parser and merge methods turn signal arrays into comma-joined JSON text, and the filter helpers
 * change the given SpectraData in place.
 */
package org.obvobex.scripting.spectradata;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import cern.colt.list.DoubleArrayList;

import org.obvobex.hook.HttpFormClient;
import org.obvobex.hook.JsFunctionBase;
import org.obvobex.hook.NmrAssignmentFunction;
import org.obvobex.hook.NmrSignalParser;
import org.obvobex.hook.SafePaths;
import org.obvobex.hook.SpectrumSimulator;
import org.obvobex.hook.SpinusParser;
import org.obvobex.hook.converter.Converter;
import org.obvobex.hook.math.peakdetection.HeteroNuclearPeakOptimizer;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.filters.CorrelationFilter;
import org.obvobex.hook.nemo.filters.DefineSpectraDataFilter;
import org.obvobex.hook.nemo.filters.FilterType;
import org.obvobex.hook.nemo.filters.FourierTransformFilter;
import org.obvobex.hook.nemo.filters.PhaseCorrectionFilter;
import org.obvobex.hook.nemo.filters.ResurrectNMRSpectrumFilter;
import org.obvobex.hook.nemo.filters.SimulateNMRSpectrumFilter;
import org.obvobex.hook.nemo.filters.SpectraFilter;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.nmr.PhaseCorrectionByEntropy;
import org.obvobex.hook.nemo.nmr.simulation.Simulate2DNMRSpectrum;
import org.obvobex.hook.nemo.nmr.simulation.Simulate2DSignals;
import org.obvobex.hook.nemo.nmr.simulation.TwoDimSimulator;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.hook.nemo.signal.NMRSignal1DLinker;
import org.obvobex.hook.nemo.signal.NMRSignal2D;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every SpectraDataExt built here is given this instance, and problems are reported through the
 * inherited appendError, appendWarning and appendInfo.
 */
public class SD extends JsFunctionBase {



	/**
	 * Load a file
	 * 
	 * @param root
	 * @param subdir
	 * @param filename
	 * @return SpectraData
	 */
	public SpectraDataExt load(String root, String subdir, String filename) {
		// Passes a null format, so loadFile's defaults choose the converter.
		return load(root, subdir, filename, null);
	}

	/**
	 * Load a file
	 * 
	 * @param root
	 * @param subdir
	 * @param filename
	 * @param format
	 * @return SpectraData
	 */
	public SpectraDataExt load(String root, String subdir, String filename,
			Object format) {

		SpectraDataExt sd = null;

		// Names ending in 1r, 2rr, 1i or ser count as Bruker data and bypass loadFile, so its
		// data-folder check and format option do not apply here.
		if (filename.endsWith("1r") || filename.endsWith("2rr")
				|| filename.endsWith("1i") || filename.endsWith("ser")) {
			sd = new SpectraDataExt(this);
			Converter converter = Converter.getConverter("Bruker");
			try {
				URL url;
				// http(s) names are used as they are; anything else must resolve under
				// root/subdir, and a failed resolution returns null instead of an empty object.
				if (filename.trim().matches("^https?://.*$")) {
					url = new URL(filename);
				} else {
					String path = SafePaths.resolveSafePath(root, subdir,
							filename);
					if (path == null) {
						return null;
					}
					url = new URL("file://" + path);
				}
				// A false conversion result leaves sd empty but still returns it.
				if (converter.convert(url, sd)) {
					sd.setActiveElement(0);
					sd.prepareSpectraData();
					sd.updateDefaults();
				}
			} catch (Exception e) {
				this.appendError("SD.load", "the file " + filename
						+ " could not be loaded");
				e.printStackTrace();
			}

		} else if (filename.trim().matches("^https?://.*$")
				|| (filename.contains("##") && !filename.trim().matches(
						"^[A-Za-z][A-Za-z0-9+.-]*:.*$"))) {
			sd = new SpectraDataExt(this);
			loadFile(sd, filename, format);
		} else {
			// All other names are treated as paths under root/subdir.
			String path = SafePaths.resolveSafePath(root, subdir, filename);
			if (path == null) {
				return null;
			}
			sd = new SpectraDataExt(this);
			loadFile(sd, "file://" + path, format);
		}

		// Null only when path resolution failed.
		return sd;
	}

	/**
	 * Create a spectra data
	 * 
	 * @param x
	 * @param y
	 * @return SpectraData
	 */
	public SpectraDataExt create(double[] x, double[] y) {
		SpectraDataExt spectra = new SpectraDataExt(this);
		// The spectrum comes from the x/y arrays, applied through a filter rather than set
		// directly.
		DefineSpectraDataFilter filter = new DefineSpectraDataFilter(x, y);
		spectra.applyFilter(filter);
		return spectra;
	}

	/**
	 * Load a jcamp file
	 * 
	 * @param spectraData
	 * @param source
	 */
	public void loadJcamp(SpectraData spectraData, String source) {
		loadFile(spectraData, source, null);
	}

	/**
	 * Load a file
	 * 
	 * @param spectraData
	 * @param source
	 */
	public void loadFile(SpectraData spectraData, String source) {
		loadFile(spectraData, source, null);
	}

	/**
	 * Load a file
	 * 
	 * @param spectraData
	 * @param source
	 * @param format
	 */
	public void loadFile(SpectraData spectraData, String source, Object format) {
		Converter p = null;
		BufferedReader br = null;
		URL url = null;

		try {
			try {
				// Inline spectrum text has no scheme, so this throws MalformedURLException and
				// control moves to the content check below.
				url = new URL(source);
				// Besides http(s), only files inside the data folder that SD.load reads are loaded.
				if (!url.getProtocol().matches("https?") && !SafePaths.isFileInside(url, System.getProperty("obvobex.dataDir", "."))) {
					this.appendError("SD.loadFile", "the file " + url + " is outside the data folder");
					return;
				}
				this.appendInfo("SD.loadFile", "It is a URL");
				JSONObject f = this.checkParameter(format);
				// The format name is case-insensitive and defaults to "jcamp"; only "mzxml" and
				// "xml" choose MzXML, and any other value, unknown ones included, falls to Jcamp.
				String formatString = f.optString("format", "jcamp");
				switch (formatString.toLowerCase()) {
				case "mzxml":
					p = Converter.getConverter("MzXML");
					break;
				case "xml":
					p = Converter.getConverter("MzXML");
					break;
				case "jdx":
					p = Converter.getConverter("Jcamp");
					break;
				case "jcamp-dx":
					p = Converter.getConverter("Jcamp");
					break;
				case "jcamp":
					p = Converter.getConverter("Jcamp");
					break;
				default:
					p = Converter.getConverter("Jcamp");
				}

				if (url.toString().length() > 2000) {
					// We cut the URL
					URL base = new URL(url.toString().replaceAll("\\?.*", ""));
					URLConnection conn = base.openConnection();
					// Configure for post
					conn.setDoOutput(true);
					OutputStreamWriter writer = new OutputStreamWriter(
							conn.getOutputStream());
					// Write out the parameters on the wire
					writer.write(url.toString().replaceFirst("[^\\?]*\\?", ""));
					writer.close();
					br = new BufferedReader(new InputStreamReader(
							conn.getInputStream()));
				} else {
					// Short URLs are read directly with a 0x040000 (262144) character buffer.
					br = new BufferedReader(new InputStreamReader(
							url.openStream()), 0x040000);
				}

			} catch (MalformedURLException e) { // not a valid URL we will check
												// values
				if (source.indexOf("##") >= 0 && source.indexOf("##") < 5) {
					p = Converter.getConverter("Jcamp");
				} else if (source.indexOf("<mzXML") >= 0) {
					p = Converter.getConverter("MzXML");
				}
				br = new BufferedReader(new StringReader(source));
			} catch (FileNotFoundException e) {
				this.appendError("SD.loadFile", "the file " + url.toString()
						+ " could not be found");
				return;
			}
		} catch (IOException e) {
			// Reached when a connection or stream cannot be opened; the spectrum is left
			// untouched.
			this.appendError("SD.loadFile", "the file " + url.toString()
					+ " could not be read");
			e.printStackTrace(System.out);
			return;
		}
		// Unrecognised content ends here without an error being recorded.
		if (p == null) {
			return;
		}
		try {
			boolean converted;
			try {
				// The finally block closes the reader whether the conversion returns or throws.
				converted = p.convert(br, spectraData);
			} finally {
				br.close();
			}
			// Same post-processing as the Bruker path in load, and only on success.
			if (converted) {
				spectraData.setActiveElement(0);
				spectraData.prepareSpectraData();
				spectraData.updateDefaults();

			} else {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
	}



	/**
	 * Get a nmr spectrum from a set of 1D peaks
	 * 
	 * @param peak1DList
	 * @param options
	 *            {diaIDs:['S1','S2']}
	 * @return the simulated spectrum or null if the simulation failed
	 */
	public SpectraDataExt simulateNMRSpectrum(Object peak1DList, Object options) {
		JSONObject o = new JSONObject();
		// Null options become an empty object, which keeps the has() checks below safe.
		if (options != null) {
			o = this.checkParameter(options);
		}
		JSONArray signal1DArray = this.checkJSONArray(peak1DList);
		// With diaIDs present, the signal array and IDs go to NMRSignal1DLinker before the filter
		// receives the list.
		if (o.has("diaIDs")) {
			JSONArray diaIDs = o.optJSONArray("diaIDs");
			NMRSignal1DLinker linker = new NMRSignal1DLinker();
			linker.link(signal1DArray, diaIDs);
		}

		JSONArray errors = new JSONArray();
		SpectraDataExt sd = new SpectraDataExt(this);

		SimulateNMRSpectrumFilter simulateNMRSpectrumFilter = new SimulateNMRSpectrumFilter(
				o);
		simulateNMRSpectrumFilter.setPeakList(signal1DArray);
		simulateNMRSpectrumFilter.setJsonResult(errors);
		// Element 0 is made active before the filter runs on the new object.
		sd.setActiveElement(0);

		// Null is returned whenever applyFilter reports false, so callers must check it.
		if (sd.applyFilter(simulateNMRSpectrumFilter)) {
			return sd;
		}
		return null;
	}

	/**
	 * Get a nmr spectrum from a Set of NMRSignal1D objects
	 * 
	 * @param peak1DList
	 * @param options
	 *            filter options
	 * @return the spectrum or null if it could not be built
	 */
	public SpectraDataExt resurrectNMRSpectrum(Object peak1DList, Object options) {
		JSONObject o = new JSONObject();
		if (options != null) {
			o = this.checkParameter(options);
		}
		JSONArray errors = new JSONArray();
		SpectraDataExt sd = new SpectraDataExt(this);

		// Follows the same steps as simulateNMRSpectrum, with no diaID linking and a different
		// filter.
		ResurrectNMRSpectrumFilter resurrectNMRSpectrumFilter = new ResurrectNMRSpectrumFilter(
				o);
		resurrectNMRSpectrumFilter.setPeakList(this.checkJSONArray(peak1DList));
		resurrectNMRSpectrumFilter.setJsonResult(errors);
		sd.setActiveElement(0);

		if (sd.applyFilter(resurrectNMRSpectrumFilter)) {
			return sd;
		}
		return null;
	}

	public NMRSignal2D[] simulateNMRSignals2D(Object signal1DList,
			Object signal2DList, Object options) {

		// Options reach Simulate2DSignals as a JSON array, not through checkParameter.
		Simulate2DSignals simulateSignals = new Simulate2DSignals();
		return simulateSignals.getSignals(this.checkJSONArray(signal1DList),
				this.checkJSONArray(signal2DList), this.checkJSONArray(options));

	}

	public String simulateNMRSignals2DAsJSONString(Object signal1DList,
			Object signal2DList, Object options) {
		NMRSignal2D[] signals = this.simulateNMRSignals2D(signal1DList,
				signal2DList, options);
		if (signals == null) {
			return null;
		}
		// now we convert to JSON
		String raman = "[";
		for (NMRSignal2D signal : signals) {

			if (raman.length() > 1) {
				raman += ",";
			}
			raman += signal.toJSON();
		}
		raman += "]";

		return raman;
	}

	public SpectraDataExt simulateNMRSpectrum2D(Object signal1DList,
			Object signal2DList, Object nucleus, Object options) {
		// Builds the 2D spectrum from 1D and 2D signal lists, a nucleus array and the options
		// object.
		Simulate2DNMRSpectrum argh = new Simulate2DNMRSpectrum();

		return argh.getSpectraData(checkJSONArray(signal1DList),
				checkJSONArray(signal2DList), checkJSONArray(nucleus),
				checkParameter(options));
	}

	public SpectraDataExt resurrectNMRSpectrum2D(Object peak2DList,
			Object options) {
		// Overload that builds a 2D spectrum from a 2D peak list alone.
		Simulate2DNMRSpectrum argh = new Simulate2DNMRSpectrum();
		return argh.getSpectraData(checkJSONArray(peak2DList),
				checkParameter(options));
	}

	/**
	 * Simulate an HSQC spectrum
	 * 
	 * @param molfile
	 * @return
	 */
	public static int[][] simulateHSQC(String molfile, String dept,
			double proton, double carbon) {

		// Static, so no SD instance or error log takes part.
		return TwoDimSimulator.HSQC(molfile, dept, proton, carbon);

	}

	/**
	 * SSMutator generates mutants based on a single spectrum
	 * 
	 * @param shiftData
	 * @param connectivity
	 * @param Nmutant
	 *            number of mutants
	 * @param options
	 *            {nucleus:'1H', shiftdev:0.1, jdev:1}
	 * @return the mutants
	 */
	public JSONArray SSMutator(String shiftData, String connectivity, int Nmutant, Object options) {

		JSONObject o = new JSONObject();
		// Defaults, each replaced only when its option is present and readable: nucleus "1H",
		// shift deviation 0.1, coupling deviation 1.
		String nucleus = "1H";
		double sds = 0.1;
		double jsds = 1;

		if (options != null) {
			o = this.checkParameter(options);
		}
		if (o.has("nucleus")) {
			try {
				// A value of the wrong type keeps the default and adds a warning.
				nucleus = o.getString("nucleus");
			} catch (JSONException e) {
				this.appendWarning("SD.SSMutator", "Nucleus not defined, using default: 1H");
				e.printStackTrace();
			}
		}
		if (o.has("shiftdev")) {
			try {
				sds = o.getDouble("shiftdev");
			} catch (JSONException e) {
				this.appendWarning("SD.SSMutator",
						"Standar deviation for shift is not defined, using default: 0.1 ppm");
				e.printStackTrace();
			}
		}
		if (o.has("jdev")) {
			try {
				jsds = o.getDouble("jdev");
			} catch (JSONException e) {
				this.appendWarning("SD.SSMutator",
						"Standar deviation for J coupling is not defined, using default: 1 Hz");
				e.printStackTrace();
			}
		}

		SpectrumSimulator s = new SpectrumSimulator(shiftData, connectivity, nucleus, sds, jsds);

		// Nmutant sets how many mutant strings are produced; they are returned in order as a
		// JSONArray.
		String[] mutants = s.simulate(Nmutant);

		return new JSONArray(Arrays.asList(mutants));
	}

	/**
	 * returns a JSON array of 1H NMR signals predicted for molecule.
	 * 
	 * @param molfile
	 * @return String
	 */
	public String spinusPred1HAsJSONString(String molfile) {

		NMRSignal1D[] signals = this.spinusPred1H(molfile);
		// A failed prediction gives null rather than "[]".
		if (signals == null) {
			return null;
		}

		// now we convert to JSON
		String json = "[";
		for (NMRSignal1D signal : signals) {
			if (json.length() > 1) {
				json += ",";
			}
			json += signal.toJSON();

		}
		json += "]";

		return json;

	}

	/**
	 * returns the 1H NMR signals predicted for molecule.
	 * 
	 * @param molfile
	 * @return the predicted signals or null on failure
	 */
	public NMRSignal1D[] spinusPred1H(String molfile) {
		try {
			HttpFormClient c = new HttpFormClient();

			// The predictor address comes from the obvobex.predictor1H system property, with a
			// built-in default; the molfile is posted as the "molfile" field.
			String url = System.getProperty("obvobex.predictor1H", "http://www.nmrdb.org/service/predictor");
			JSONObject post = new JSONObject();
			post.put("molfile", molfile);

			String answer = c.post(url, post, null);
			return SpinusParser.parse(answer);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		return null;
	}

	public NMRSignal1D[] spinusParser(String spinusFile) {

		return SpinusParser.parse(spinusFile);
	}

	public String spinusParserAsJSONString(String spinusFile) {

		// Same comma-joined JSON layout as spinusPred1HAsJSONString, but with no null check on the
		// parsed result.
		NMRSignal1D[] signals = this.spinusParser(spinusFile);

		// now we convert to JSON
		String json = "[";
		for (NMRSignal1D signal : signals) {
			if (json.length() > 1) {
				json += ",";
			}
			json += signal.toJSON();

		}
		json += "]";

		return json;
	}

	public String AcsParserAsJSONString(String acsData) {
		NMRSignal1D[] signals = this.AcsParser(acsData);

		// now we convert to JSON
		String json = "[";
		for (NMRSignal1D signal : signals) {
			if (json.length() > 1) {
				json += ",";
			}
			json += signal.toJSON();

		}
		json += "]";

		return json;

	}

	public NMRSignal1D[] AcsParser(String acsData) {
		// A new NmrSignalParser is made for each call.
		NmrSignalParser nmrSignalParser = new NmrSignalParser();
		return nmrSignalParser.parseSpectrum(acsData);
	}

	public String nmrShiftDBPred13CAsJSONString(String molfile, Object options) {

		NMRSignal1D[] signals = this.nmrShiftDBPred13C(molfile, options);
		if (signals == null) {
			return null;
		}

		// now we convert to JSON
		String json = "[";
		for (NMRSignal1D signal : signals) {
			if (json.length() > 1) {
				json += ",";
			}
			json += signal.toJSON();

		}
		json += "]";

		return json;
	}

	/**
	 * returns the 13C NMR signals predicted for molecule.
	 * 
	 * @param molfile
	 * @return the predicted signals or null on failure
	 */
	public NMRSignal1D[] nmrShiftDBPred13C(String molfile) {

		// Posts with no extra options.
		return this.nmrShiftDBPred13C(molfile, null);
	}

	/**
	 * returns the 13C NMR signals predicted for molecule.
	 * 
	 * @param molfile
	 * @param options
	 * @return the predicted signals or null on failure
	 */
	public NMRSignal1D[] nmrShiftDBPred13C(String molfile, Object options) {
		try {
			HttpFormClient c = new HttpFormClient();

			// The address comes from the obvobex.predictor13C system property; the molfile is sent
			// as the "%Datei" field and the options as the third argument of post.
			String url = System.getProperty("obvobex.predictor13C", "http://nmrshiftdb.nmr.uni-koeln.de/portal/js_pane/P-Predict;jsessionid=1");
			JSONObject post = new JSONObject();
			post.put("%Datei", molfile);

			String answer = c.post(url, post, checkParameter(options));
			String parse = answer;

			// Extracts the atom labels and the shifts
			String atomlabel = "tableid";
			String shift;
			String std;

			int start = 0, shiftbeginInd = 0, shiftendInd = 0, stdbeginInd = 0, stdendInd = 0;
			start = parse.indexOf(atomlabel);
			int m = start;
			Vector<NMRSignal1D> peaks = new Vector<NMRSignal1D>();
			// start is moved one occurrence ahead so that m always trails it; the loop ends once m
			// takes the -1 that follows the last occurrence, and a reply with no "tableid" yields
			// an empty array.
			start = parse.indexOf(atomlabel, start + 1);
			while (m != -1) {
				// The first cell's text begins 6 characters past its "<td" and ends at the next
				// "</"; despite its name, shift holds the atom number.
				shiftbeginInd = parse.indexOf("<td", m);
				shiftendInd = parse.indexOf("</", shiftbeginInd + 6);
				char[] shiftsb = new char[shiftendInd - (shiftbeginInd + 6)];
				parse.getChars((shiftbeginInd + 6), shiftendInd, shiftsb, 0);
				shift = new String(shiftsb);
				// The second cell's text begins 10 characters past its "<td"; std holds the
				// chemical shift, read as a double in PPM.
				stdbeginInd = parse.indexOf("<td", shiftendInd);
				stdendInd = parse.indexOf("</", stdbeginInd + 10);
				char[] stdsb = new char[stdendInd - (stdbeginInd + 10)];
				parse.getChars((stdbeginInd + 10), stdendInd, stdsb, 0);
				std = new String(stdsb);
				NMRSignal1D newPeak = new NMRSignal1D(Double.parseDouble(std), Nucleus.NUC_13C, 1e8, "PPM");
				// Atom numbers are made zero-based: a label of "3" gives atom ID "2", used both as
				// assignment and atom ID.
				newPeak.setPublicationAssignment(Integer.parseInt(shift) - 1 + "");
				newPeak.addAtomID(Integer.parseInt(shift) - 1 + "");
				peaks.add(newPeak);
				m = start;
				start = parse.indexOf(atomlabel, start + 1);

			}
			NMRSignal1D[] signals = peaks.toArray(new NMRSignal1D[peaks.size()]);
			return signals;

		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		return null;
	}

	/**
	 * Perform a correlation filter
	 * 
	 * @param spectraData
	 * @param kernel
	 * @return SpectraData
	 */
	public SpectraData correlationFilter(SpectraData spectraData, double[] kernel) {
		// Like fourierTransform, changes spectraData in place and returns the same object.
		CorrelationFilter _filter = new CorrelationFilter(kernel);
		return this.applyFilter(spectraData, _filter, "SD.correlationFilter");
	}

	/**
	 * Perform a fourier transform filter
	 * 
	 * @param spectraData
	 * @return SpectraData
	 */
	public SpectraData fourierTransform(SpectraData spectraData) {
		FourierTransformFilter _filter = new FourierTransformFilter();
		return this.applyFilter(spectraData, _filter, "SD.fourierTransform");
	}

	/**
	 * Perform an automatic phase correction with an entropy calculation
	 * algorithm
	 * 
	 * @param spectraData
	 */
	public void automaticPhase(SpectraData spectraData) {
		PhaseCorrectionFilter _filt = this.getPhaseCorrectionFilter(spectraData);
		// A phase correction already applied is reused without checking applicability again; if
		// there is none, a new filter is used only when it applies to this spectrum.
		if ((_filt == null) && !(_filt = new PhaseCorrectionFilter()).isApplicable(spectraData)) {
			return;
		}
		PhaseCorrectionByEntropy p = new PhaseCorrectionByEntropy();
		p.setNmrSpectrum(spectraData);
		// The entropy search starts from 0 and 0, and its two returned values are added to the
		// filter's existing correction.
		double[] correctedPhases = p.getPhaseCorrection(0, 0);

		_filt.addCorrection(correctedPhases[0], correctedPhases[1]);

		this.applyFilter(spectraData, _filt, "SD.automaticPhase");
	}

	/**
	 * Get the PhaseCorrectionFilter from an spectraData
	 * 
	 * @param spectraData
	 * @return PhaseCorrectionFilter
	 */
	public PhaseCorrectionFilter getPhaseCorrectionFilter(SpectraData spectraData) {
		// Null when no phase-correction filter has been applied, or when the applied one is
		// another class.
		SpectraFilter appliedFilter = spectraData.getAppliedFilterByFilterType(FilterType.PHASE_CORRECTION);
		if (appliedFilter instanceof PhaseCorrectionFilter) {
			return (PhaseCorrectionFilter) appliedFilter;
		}
		return null;
	}


	private SpectraData applyFilter(SpectraData spectraData, SpectraFilter filter, String functionName) {
		// Each call gets a new result array, and the success flag of spectraData.applyFilter is
		// dropped, so callers get the same object whatever the outcome.
		filter.setJsonResult(new JSONArray());
		spectraData.applyFilter(filter);
		return spectraData;
	}

	/**
	 * @param stackNmrDataFile
	 * @param DEPTFile
	 * @param HSQCFile
	 * @param mol
	 * @param s
	 * @param options
	 * @param tolC
	 * @param tolH
	 * @param useDEPT
	 * @param mergedPeaks
	 * @param binPortion
	 * @return jsonMostProbStructures
	 */
	public JSONArray autoAssignment2(Object stackNmrDataFile, Object DEPTFile, Object HSQCFile, Object mol, Object s, Object options,
			double tolC, int tolH, int useDEPT, int mergedPeaks, double binPortion) {
		NmrAssignmentFunction autoAssignment2 = new NmrAssignmentFunction();
		// Passes all arguments unchanged to NmrAssignmentFunction.
		return autoAssignment2.runAssignment(stackNmrDataFile, DEPTFile, HSQCFile, mol, s, options, tolC, tolH, useDEPT, mergedPeaks, binPortion);
	}

	/**
	 * Merges neighbouring values in peakList, in place, until there are no more than peaks.size()
	 * of them; only the size of peaks is used. Each pass sets the threshold to 1.5 times the
	 * next-smallest original gap and replaces each run of gaps at or below it by the mean of its
	 * values. For {1.0,1.1,3.0,5.0} with 3 peaks: gaps {0.1,1.9,2.0}, threshold 0.15, 1.0 and 1.1
	 * merge, giving {1.05,3.0,5.0}.
	 */
	private DoubleArrayList fitCount(ArrayList peaks, DoubleArrayList peakList) {
		if (peakList.size() <= peaks.size()) { // Adjust the number of signals if
			// needed
			return peakList;
		} else {
			DoubleArrayList distList = new DoubleArrayList();
			for (int i = 0; i < peakList.size() - 1; i++) {
				distList.add(peakList.get(i + 1) - peakList.get(i));
			}
			// The sorted gaps are taken once from the original list and are not recomputed after
			// merges, so thresholds only grow.
			DoubleArrayList sortedDist = distList.copy();
			sortedDist.sort();
			int count = 0;
			while (peakList.size() > peaks.size()) {
				// 1.5 is a factor to make a distance criteria
				double thresh = sortedDist.get(count++) * 1.5;
				boolean[] mergeInd = new boolean[distList.size()];
				for (int i = distList.size() - 1; i >= 0; i--) {
					if (distList.get(i) <= thresh) {
						mergeInd[i] = true;
					} else {
						mergeInd[i] = false;
					}
				}
				for (int i = distList.size() - 1; i >= 0; i--) {
					if (mergeInd[i]) {
						int num = 1;
						// The run is summed right to left; each merge removes the right value and
						// its gap, and the mean goes into the slot left of the run.
						double sum = peakList.get(i + 1);
						while (i >= 0 && mergeInd[i]) {
							sum += peakList.get(i);
							num++;
							peakList.remove(i + 1);
							distList.remove(i);
							i--;
						}
						peakList.set(i + 1, sum / num);
					}
				}
			}
			return peakList;
		}
	}

	/**
	 * <b> merge peaks </b>
	 *
	 * @param hsqc NMRSignal2D array to merge
	 * @param hmbc NMRSignal2D array to merge
	 * @param cnmr NMRSignal1D array to merge
	 * @return the merged NMRSignal2D array
	 */
	public NMRSignal2D[] mergePeaks(NMRSignal2D[] hsqc, NMRSignal2D[] hmbc, NMRSignal1D[] cnmr) {
		return HeteroNuclearPeakOptimizer.merge(hsqc, hmbc, cnmr);
	}

	public String mergePeaksAsJSONString(Object hsqc, Object hmbc, Object cnmr) {
		// The JSON variant returns the merger's result as its toString text.
		return HeteroNuclearPeakOptimizer.merge(this.checkJSONArray(hsqc), this.checkJSONArray(hmbc),
				this.checkJSONArray(cnmr)).toString();
	}

	/**
	 * Finds the peakList entry nearest t, scanning from the end so a tie keeps the higher index.
	 * The match is accepted if a non-NaN sd is given and the distance is at most sd/2, or else if
	 * it is under 4 times |peakHalfWidth|; otherwise the result is -1. Example: peaks {1.0,2.0}, t
	 * 1.7, sd null, half width 0.1 gives index 1, since 0.3 < 0.4.
	 */
	private int getIndex(double t, DoubleArrayList peakList, DoubleArrayList sd, double peakHalfWidth) {
		double minDist = Double.MAX_VALUE;
		double logSd = 0;
		int index = peakList.size() - 1;
		for (int i = peakList.size() - 1; i >= 0; i--) {
			if (Math.abs(t - peakList.get(i)) < minDist) {
				minDist = Math.abs(t - peakList.get(i));
				index = i;
			}
		}
		if (sd != null) {
			logSd = sd.get(index);
		}
		// When sd is given but its check fails, the half-width test still decides.
		if (sd != null && !Double.isNaN(logSd) && minDist <= logSd / 2) {
			return index;
		} else if (minDist < Math.abs(peakHalfWidth * 4)) {
			return index;
		}
		return -1;
	}
}
