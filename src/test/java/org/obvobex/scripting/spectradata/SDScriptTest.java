/*
 * Exercises the SD object the batch runner binds for scripts, and the SpectraDataExt objects it
 * returns. Each test writes a script as lines, runs it through NemoBatchProcessorTest.runScript
 * and reads the JSON the script put in toReturn. dataFolder builds every input file once per class
 * in a temporary folder and points the obvobex.dataDir property at it. restoreDataDir puts the
 * property back after all tests. Scripts reach these files through dataDir and dataDirHash.
 * stderrAndResult also captures standard error for tests that check logged errors. SPECTRUM,
 * CARBONS, PROTONS, HC and PROPANOL are shared script fragments.
 */
package org.obvobex.scripting.spectradata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obvobex.hook.ScriptRunnerTest;
import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.nemo.filters.FourierTransformFilterTest;
import org.obvobex.hook.nemo.functions.SpectraData2Jcamp;
import org.obvobex.scripting.NemoBatchProcessorTest;
import org.obvobex.stubs.ShiftPredictionService;

import com.sun.net.httpserver.HttpServer;

/**
 * The jobs as a script runs them through the batch runner: SD (bound by the runner) and the
 * SpectraDataExt objects it returns, on files in the data folder the runner hands the script.
 */
public class SDScriptTest {

	/**
	 * The rule creates the folder before dataFolder runs and deletes it after the last test.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The property's value before this class set it, null when it was unset, so restore can clear
	 * it.
	 */
	static String oldDataDir;

	static void write(File f, byte[] content) throws Exception {
		// The Bruker files sit in nested folders such as exp/pdata/1, which must exist before
		// writing.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
	}

	static byte[] ints(ByteOrder order, int... values) {
		// Four bytes per int in the requested order, so a binary file can match the byte order its
		// procs file declares.
		ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(order);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}

	static String floats(float... values) {
		// ByteBuffer defaults to big-endian, the order mzXML uses for peaks of precision 32, and
		// the bytes are Base64-encoded as the peaks element holds them.
		ByteBuffer b = ByteBuffer.allocate(4 * values.length);
		for (float v : values)
			b.putFloat(v);
		return Base64.getEncoder().encodeToString(b.array());
	}

	/** The data folder: a 1H spectrum, an FID (lines at +800 and -1200 Hz), mzXML, Bruker 1r and 2rr. */
	@BeforeClass
	public static void dataFolder() throws Exception {
		File data = tmp.getRoot();
		// The resource is copied from the classpath into the folder, and try-with-resources closes
		// the stream.
		try (InputStream in = SDScriptTest.class.getResourceAsStream("/org/obvobex/hook/converter/nmr1d.jdx")) {
			Files.copy(in, new File(data, "nmr1d.jdx").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		SpectraData fid = FourierTransformFilterTest.fid(1000, 800, -1200);
		// Counting down from 1 leaves element 0 active for the conversion that follows.
		for (int i = 1; i >= 0; i--) {
			fid.setActiveElement(i);
			fid.setXUnits("TIME");
			fid.setYUnits("ARBITRARY UNITS");
		}
		// The FID is written as JCAMP with the DIFDUP encoding and the NTUPLES form, so loading it
		// tests that route.
		write(new File(data, "fid.jdx"), new SpectraData2Jcamp().convert(fid, "DIFDUP", 1e4, "NTUPLES", null).getBytes());
		// Two scans with Base64 peak data, matching scanCount="2". The test expects 2 sub-spectra
		// of 2 points each.
		write(new File(data, "ms.mzXML"), ("<?xml version=\"1.0\"?>\n<mzXML><msRun scanCount=\"2\" startTime=\"PT1.5S\" endTime=\"PT9.0S\">"
				+ "<scan num=\"1\" retentionTime=\"PT1.5S\" totIonCurrent=\"280\"><peaks precision=\"32\">" + floats(100f, 10f, 150f, 270f) + "</peaks></scan>"
				+ "<scan num=\"2\" retentionTime=\"PT9.0S\" totIonCurrent=\"50\"><peaks precision=\"32\">" + floats(200f, 50f) + "</peaks></scan>"
				+ "</msRun></mzXML>").getBytes());
		// SI = 5 with 5 ints written little-endian, which matches BYTORDP 0. The test reads back 5
		// points, a third value of 300000 and a first x of 12 from OFFSET.
		write(new File(data, "exp/pdata/1/procs"), ("##TITLE= Parameter file\n##$AXNUC= <1H>\n##$BYTORDP= 0\n##$OFFSET= 12.0\n##$SF= 400.0\n##$SI= 5\n"
				+ "##$SW_p= 4800.0\n##END=\n").getBytes());
		write(new File(data, "exp/pdata/1/1r"), ints(ByteOrder.LITTLE_ENDIAN, 1, -2, 300000, 4, 5));
		// The 2D set declares BYTORDP 1 and is written big-endian. proc2s has SI = 3 and procs has
		// SI = 4, so the 12 ints in 2rr form the 3 x 4 matrix the test expects.
		write(new File(data, "hsqc/pdata/1/procs"), ("##TITLE= Parameter file\n##$AXNUC= <1H>\n##$BYTORDP= 1\n##$OFFSET= 10.0\n##$SF= 500.0\n##$SI= 4\n"
				+ "##$SW_p= 5000.0\n##END=\n").getBytes());
		write(new File(data, "hsqc/pdata/1/proc2s"), ("##TITLE= Parameter file\n##$AXNUC= <13C>\n##$BYTORDP= 1\n##$OFFSET= 150.0\n##$SF= 125.0\n"
				+ "##$SI= 3\n##$SW_p= 18750.0\n##END=\n").getBytes());
		write(new File(data, "hsqc/pdata/1/2rr"), ints(ByteOrder.BIG_ENDIAN, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
		// setProperty returns the previous value, which restoreDataDir hands back to restore.
		oldDataDir = System.setProperty("obvobex.dataDir", data.getPath());
	}

	@AfterClass
	public static void restoreDataDir() {
		restore("obvobex.dataDir", oldDataDir);
	}

	static JSONObject run(String... lines) throws Exception {
		// Lines are joined with newlines plus a trailing one, so the last statement ends its line.
		return NemoBatchProcessorTest.runScript(String.join("\n", lines) + "\n");
	}

	/** The script's stderr (log lines and messages) followed by its JSON. */
	static String stderrAndResult(String... lines) {
		// A one-element array lets the lambda store the result, because it cannot assign a local
		// variable.
		final JSONObject[] result = new JSONObject[1];
		String err = ScriptRunnerTest.stderrOf(() -> {
			try {
				result[0] = run(lines);
			} catch (Exception e) {
				// The lambda cannot throw the checked exception, so it rethrows it unchecked and a
				// failed run still fails the test.
				throw new RuntimeException(e);
			}
		});
		// The JSON's text comes last, so callers parse from the last '{'. This works only while
		// toReturn holds no nested object.
		return err + result[0];
	}

	/** Job 2: JCAMP from the data folder and by file: URL; mzXML (inline too); Bruker 1r and 2rr. */
	@Test
	public void spectraLoadInEveryForm() throws Exception {
		// The mzXML text is read back so a script can pass it inline instead of as a path.
		String mzxml = new String(Files.readAllBytes(new File(tmp.getRoot(), "ms.mzXML").toPath()), StandardCharsets.UTF_8);
		JSONObject o = run("function d(s) { return s.getNbSubSpectra() + ' ' + s.getNbPoints() + ' ' + s.getTitle(); }",
				"var sd = SD.load(dataDir, dataDirHash, 'nmr1d.jdx');",
				"toReturn.put('local', d(sd));",
				"var u = new Packages.org.obvobex.scripting.spectradata.SpectraDataExt(SD);",
				"SD.loadFile(u, new java.io.File(dataDir, 'nmr1d.jdx').toURI().toString());",
				"toReturn.put('url', d(u));",
				"toReturn.put('mzxml', d(SD.load(dataDir, dataDirHash, 'ms.mzXML', {format: 'mzxml'})));",
				"var t = new Packages.org.obvobex.scripting.spectradata.SpectraDataExt(SD);",
				"SD.loadFile(t, " + JSONObject.quote(mzxml) + ");",
				"toReturn.put('mzxmlText', t.getNbSubSpectra() + ' ' + t.getDataTypeAsString());",
				"var b = SD.load(dataDir, dataDirHash, 'exp/pdata/1/1r');",
				"toReturn.put('1r', b.getNbPoints() + ' ' + b.getY(2) + ' ' + b.getFirstX());",
				"var m = SD.load(dataDir, dataDirHash, 'hsqc/pdata/1/2rr');",
				"toReturn.put('2rr', m.is2D() + ' ' + m.getNbSubSpectra() + 'x' + m.getNbPoints());");
		// The expected string is the number of sub-spectra, the number of points and the title, as
		// built by the script's d function.
		assertEquals("1 21 ethanol 1H test", o.getString("local"));
		assertEquals("1 21 ethanol 1H test", o.getString("url"));
		assertTrue(o.getString("mzxml"), o.getString("mzxml").startsWith("2 2 "));
		assertEquals("2 MASS SPECTRUM", o.getString("mzxmlText"));
		assertEquals("5 300000 12", o.getString("1r"));
		assertEquals("true 3x4", o.getString("2rr"));
	}

	/** Jobs 3 and 4: a spectrum made from x/y is written in each JCAMP encoding and read back unchanged. */
	@Test
	public void createdSpectrumExportsInEveryEncoding() throws Exception {
		// Each value of y is an integer: 5000 where i % 7 == 3 and a rounded sine elsewhere, with
		// x falling from 100. The script compares each point read back by its x (y[100 - x]), so
		// an encoding that reorders points still passes.
		JSONObject o = run("var x = [], y = [];",
				"for (var i = 0; i < 40; i++) { x.push(100 - i); y.push(i % 7 == 3 ? 5000 : Math.round(1000 * Math.sin(i / 5))); }",
				"var sd = SD.create(x, y);",
				"var enc = ['FIX', 'SQZ', 'DIF', 'DIFDUP', 'CSV', 'PAC'];",
				"for (var e = 0; e < enc.length; e++) {",
				"  var back = SD.load(null, null, sd.toJcamp({encode: enc[e]}));",
				"  var same = back.getNbPoints() == 40;",
				"  for (var i = 0; i < 40; i++) same = same && back.getY(i) == y[100 - back.getX(i)];",
				"  toReturn.put(enc[e], same);",
				"}",
				"toReturn.put('xy', String(sd.toXY()).trim().split('\\r\\n')[3]);");
		for (String e : new String[] { "FIX", "SQZ", "DIF", "DIFDUP", "CSV", "PAC" })
			assertTrue(e, o.getBoolean(e));
		// Line index 3 of the XY text is i = 3, so x is 100 - 3 = 97, and 3 % 7 == 3 makes y 5000.
		assertEquals("97.0, 5000.0", o.getString("xy"));
	}

	/** Job 5: the FID is apodized, zero filled, transformed and phased; the Bruker route too. */
	@Test
	public void fidIsProcessed() throws Exception {
		// Loads the FID, runs apodization, zero filling, transform and phasing, then records the
		// spectrum type, point count and filter list. A second copy takes the brukerSpectra route.
		JSONObject o = run("var sd = SD.load(dataDir, dataDirHash, 'fid.jdx');",
				"sd.apodization('exp', 1);",
				"sd.zeroFilling(24);",
				"sd.fourierTransform();",
				"toReturn.put('spectrum', sd.getDataTypeAsString() + ' ' + sd.getNbPoints());",
				"sd.automaticPhase();",
				"sd.phaseCorrection(0.1, 0);",
				"var f = sd.getAppliedFilters();",
				"for (var i = 0; i < f.size(); i++) toReturn.append('filters', f.get(i).getFilterType().toString());",
				"var b = SD.load(dataDir, dataDirHash, 'fid.jdx');",
				"b.brukerSpectra({DECIM: 16, DSPFVS: 10});",
				"b.fourierTransform();",
				"b.postFourierTransform(0);",
				"f = b.getAppliedFilters();",
				"for (var i = 0; i < f.size(); i++) toReturn.append('bruker', f.get(i).getFilterType().toString());");
		assertEquals("NMR SPECTRUM 1024", o.getString("spectrum"));
		// automaticPhase and phaseCorrection are expected to leave one PHASE_CORRECTION entry
		// between them, after a VENDOR_SPECIFIC entry the script never applied by name.
		assertEquals("[\"VENDOR_SPECIFIC\",\"APODIZATION\",\"ZERO_FILLING\",\"FFT\",\"PHASE_CORRECTION\"]",
				o.getJSONArray("filters").toString());
		// On the Bruker route, postFourierTransform is expected to be listed as UNKNOWN.
		assertEquals("[\"VENDOR_SPECIFIC\",\"FFT\",\"UNKNOWN\"]", o.getJSONArray("bruker").toString());
	}

	/** The transformed and phased FID of the data folder, as a script line. */
	static final String SPECTRUM = "function spectrum() { var s = SD.load(dataDir, dataDirHash, 'fid.jdx');"
			+ " s.fourierTransform(); s.automaticPhase(); return s; }";

	/** Job 6: each baseline correction takes an offset of a fifth of the highest line off the baseline. */
	@Test
	public void baselineOffsetIsRemoved() throws Exception {
		// offset adds a fifth of the maximum to every point of the array getSubSpectraDataY
		// returns, so the test relies on that array being the spectrum's own. A point near 0 then
		// reads about 0.2 / 1.2 = 0.17 of the new maximum, above the 0.15 the test requires before
		// correction.
		JSONObject o = run(SPECTRUM,
				"function offset() { var s = spectrum(), y = s.getSubSpectraDataY(0), top = s.getMaxY();",
				"  for (var i = 0; i < y.length; i++) y[i] += 0.2 * top; return s; }",
				"function baseline(s) { return s.getY(100) / s.getMaxY(); }",
				"var a = offset(); toReturn.put('before', baseline(a)); a.autoBaseline(); toReturn.put('auto', baseline(a));",
				"var w = offset(); w.whittakerBaselineCorrection(100, '0,100,900,1023'); toReturn.put('whittaker', baseline(w));",
				"var h = offset(); h.haarWhittakerBaselineCorrection(4, 100); toReturn.put('haar', baseline(h));");
		assertTrue(o.getDouble("before") > 0.15);
		for (String k : new String[] { "auto", "whittaker", "haar" })
			assertEquals(k, 0, o.getDouble(k), 0.02);
	}

	/** Job 8: both line pickers find the FID's two lines (+800 Hz = 2 ppm, -1200 Hz = -3 ppm at 400 MHz). */
	@Test
	public void peaksArePicked() throws Exception {
		// At 400 MHz, +800 Hz is 2 ppm and -1200 Hz is -3 ppm. Both pickers must list exactly
		// these two lines, in that order, within 0.1 ppm.
		JSONObject o = run(SPECTRUM, "var sd = spectrum();",
				"var s = sd.NMRPeakDetection({});",
				"for (var i = 0; i < s.length; i++) toReturn.append('signals', s[i].getShift());",
				"var p = sd.peakPicking({threshold: 0.1});",
				"for (var i = 0; i < p.length; i++) toReturn.append('peaks', p[i][0]);");
		for (String k : new String[] { "signals", "peaks" }) {
			JSONArray shifts = o.getJSONArray(k);
			assertEquals(k, 2, shifts.length());
			assertEquals(k, 2, shifts.getDouble(0), 0.1);
			assertEquals(k, -3, shifts.getDouble(1), 0.1);
		}
	}

	/** Job 7: spectrum arithmetic on the 1H spectrum (0.5 ppm steps from 10 ppm) and re-grids of a peak table. */
	@Test
	public void arithmeticFiltersChangeTheSpectrum() throws Exception {
		// Every case starts from a fresh copy of the 1H spectrum through f(), so the filters do
		// not add up across cases.
		JSONObject o = run("function ys(s) { var a = []; for (var i = 0; i < s.getNbPoints(); i++) a.push(s.getY(i)); return a.join(','); }",
				"function f() { return SD.load(dataDir, dataDirHash, 'nmr1d.jdx'); }",
				"var s = f(); s.shift(1); s.fillWith(9, 7, 5); s.suppressZone(4, 2);",
				"toReturn.put('edit', s.getX(0) + ' ' + ys(s));",
				"s = f(); s.powerFilter(2); s.SNVFilter();",
				"var sum = 0, sq = 0; for (var i = 0; i < 21; i++) { sum += s.getY(i); sq += s.getY(i) * s.getY(i); }",
				"toReturn.put('snv', [sum, sq]);",
				"s = f(); s.setMinMax(0, 100); toReturn.put('minmax', [s.getY(5), s.getY(15)]);",
				"s = f(); s.logarithmFilter(10); toReturn.put('log', s.getY(5));",
				"s = f(); s.addSpectraDatas(f(), 2, 0, true); toReturn.put('add', s.getY(5));",
				"s = f(); s.correlationFilter([0, 1, 0]); toReturn.put('corr', s.getNbPoints() + ' ' + s.getY(4));",
				"var p = SD.create([1, 2, 3], [10, 20, 30]); p.gaussian(11, 0.5);",
				"toReturn.put('gauss', [p.getNbPoints(), p.getY(0), p.getY(5), p.getY(10)]);",
				"var l = SD.create([1, 2, 3], [10, 20, 30]); l.lorentzien(11, 0.5); toReturn.put('lorentz', [l.getNbPoints(), l.getY(5)]);",
				"var a = SD.create([1, 2, 3, 4, 5, 6], [10, 20, 30, 40, 50, 60]); a.suppressZone(3, 4); toReturn.put('suppress', a.getX(0) + ' ' + ys(a));",
				"var c = SD.create([1, 2, 3, 5, 8], [1, 2, 3, 4, 5]); c.correlationFilter([0, 1, 0]); toReturn.put('corrX', [c.getX(0), c.getX(2)]);",
				"var d = SD.create([1, 2], [10, 20]); d.addSpectraDatas(SD.create([1, 2, 3, 4], [1, 1, 1, 1]), 1, 1, false); toReturn.put('addGrid', ys(d));");
		// shifted to 11 ppm, 9..7 ppm filled with 5, the points within 2..4 ppm removed
		assertEquals("11 0,0,0,14,5,5,5,5,5,33,33,33,32,21,9,0,0", o.getString("edit"));
		assertEquals(0, o.getJSONArray("snv").getDouble(0), 1e-9);
		// SNV leaves a mean of 0. A sum of squares of 20 over 21 points is a variance of 1 with
		// the n - 1 divisor.
		assertEquals(20, o.getJSONArray("snv").getDouble(1), 1e-9);
		// After setMinMax(0, 100), point 5 is expected at the new maximum and point 15 at the
		// minimum.
		assertEquals(100, o.getJSONArray("minmax").getDouble(0), 1e-9);
		assertEquals(0, o.getJSONArray("minmax").getDouble(1), 1e-9);
		// Point 5 of the spectrum is 71, so the filter with base 10 gives log10(71).
		assertEquals(Math.log10(71), o.getDouble("log"), 1e-9);
		// Adding the spectrum to itself with these arguments is expected to give 142, twice the 71
		// at point 5.
		assertEquals(142, o.getDouble("add"), 0);
		// A three-point kernel drops one point at each end: 21 becomes 19, and the new point 4 is
		// the old point 5 (71).
		assertEquals("19 71", o.getString("corr"));
		// one Gaussian of FWHM 0.5 per peak, its area the peak's height, on 11 points from 1 to 3
		JSONArray g = o.getJSONArray("gauss");
		// A unit-area Gaussian peaks at 1 / (sigma * sqrt(2 pi)), with sigma = FWHM / 2.355, about
		// 0.212. The peaks at x = 1, 2 and 3 fall on indexes 0, 5 and 10 of the 11 points 0.2
		// apart.
		double top = 1 / (0.5 / 2.355 * Math.sqrt(2 * Math.PI));
		assertEquals(11, g.getInt(0));
		for (int i = 1; i <= 3; i++)
			assertEquals(10 * i * top, g.getDouble(i), 1e-6);
		// one Lorentzian of FWHM 0.5 per peak, its area the peak's height: 20 * 2 / (pi * 0.5) at x = 2 plus both tails
		assertEquals(11, o.getJSONArray("lorentz").getInt(0));
		// gamma is the half width, 0.25. The peak at x = 2 gives 20 / (pi * 0.25), about 25.46.
		// The heights 10 and 30 one unit away add gamma / (pi * (1 + gamma^2)) times their sum of
		// 40, about 3.00.
		double gamma = 0.25, tails = 2 * 20 * gamma / Math.PI / (1 + gamma * gamma);
		assertEquals(20 / (Math.PI * gamma) + tails, o.getJSONArray("lorentz").getDouble(1), 1e-6);
		// an ascending axis keeps its order; peaks keep their own x; a longer second spectrum adds its own points
		assertEquals("1 10,20,50,60", o.getString("suppress"));
		// The three-point kernel drops x = 1 and x = 8, so points 0 and 2 of what remains are at x
		// = 2 and x = 5.
		assertEquals("[2,5]", o.getJSONArray("corrX").toString());
		// The two-point spectrum plus a four-point one of ones gives 11, 21, 1, 1: the longer
		// spectrum's extra points are kept.
		assertEquals("11,21,1,1", o.getString("addGrid"));
	}

	/** Job 9: a simulated FID, its assignment and its transform's signals; the resurrected spectrum. */
	@Test
	public void simulatedSpectrumIsAssignedAndPicked() throws Exception {
		// Two protons coupled with J = 7 Hz are simulated as an FID with assignment. After the
		// transform, each must be found near its shift as a two-peak signal. The resurrected
		// spectrum is built from the first proton's table entry.
		JSONObject o = run("var table = [{nucleus:'1H', delta1:1.2, atomIDs:['1'], j:[{assignmentTo:'2', coupling:7}]},",
				"  {nucleus:'1H', delta1:3.5, atomIDs:['2'], j:[{assignmentTo:'1', coupling:7}]}];",
				"var sim = SD.simulateNMRSpectrum(table, {from: 0, to: 5, nbPoints: 8192, assign: true});",
				"toReturn.put('sim', sim.getDataTypeAsString() + ' ' + sim.getNbSubSpectra() + 'x' + sim.getNbPoints());",
				"toReturn.put('assigned', sim.getAssignmentFromSimulation().length);",
				"sim.fourierTransform();",
				"var s = sim.NMRPeakDetection({});",
				"for (var i = 0; i < s.length; i++) toReturn.append('signals', [s[i].getShift(), s[i].getNbPeaks()]);",
				"var r = SD.resurrectNMRSpectrum([{nucleus:'1H', delta1:1.2, multiplicity:'t', j:[{assignmentTo:'2', coupling:7}], atomIDs:['1']}],",
				"  {frequency: 400e6, from: 0, to: 5});",
				"toReturn.put('resurrected', r.getNbPoints() + ' ' + r.getFirstX() + ' ' + r.getLastX());");
		assertEquals("NMR FID 2x8192", o.getString("sim"));
		assertEquals(2, o.getInt("assigned"));
		JSONArray s = o.getJSONArray("signals");
		assertEquals(2, s.length());
		assertEquals(1.2, s.getJSONArray(0).getDouble(0), 0.005);
		assertEquals(3.5, s.getJSONArray(1).getDouble(0), 0.005);
		// each proton is a doublet (J = 7 Hz)
		assertEquals(2, s.getJSONArray(0).getInt(1));
		assertEquals(2, s.getJSONArray(1).getInt(1));
		// The axis runs from 'to' down to 'from': the first x is 5 and the last is 0.
		assertEquals("32768 5 0", o.getString("resurrected"));
	}

	/** simulateNMRSpectrum's diaIDs option links atoms to groups: the protons of one group give one signal. */
	@Test
	public void diaIDsMakeEquivalentProtonsOneSignal() throws Exception {
		// Atoms 1 and 2 share group A, so their shifts 1.0 and 1.2 are expected to merge into one
		// signal at 1.1, their mean. Atom 3 alone gives the signal at 3.0.
		JSONObject o = run("var table = [{nucleus:'1H', delta1:1.0, atomIDs:['1']}, {nucleus:'1H', delta1:1.2, atomIDs:['2']},",
				"  {nucleus:'1H', delta1:3.0, atomIDs:['3']}];",
				"var sim = SD.simulateNMRSpectrum(table, {diaIDs: [{id:'A', atoms:[1, 2]}, {id:'B', atoms:[3]}], from: 0, to: 5, nbPoints: 8192});",
				"sim.fourierTransform();",
				"var s = sim.NMRPeakDetection({});",
				"for (var i = 0; i < s.length; i++) toReturn.append('shifts', s[i].getShift());");
		JSONArray s = o.getJSONArray("shifts");
		assertEquals(2, s.length());
		assertEquals(1.1, s.getDouble(0), 0.005);
		assertEquals(3.0, s.getDouble(1), 0.005);
	}

	static final String CARBONS = "[{nucleus:'13C', delta1:20.5, assignment:'0'}, {nucleus:'13C', delta1:60.1, assignment:'1'}]";
	static final String PROTONS = "[{nucleus:'1H', delta1:1.2, assignment:'3'}, {nucleus:'1H', delta1:3.6, assignment:'4'}]";
	/**
	 * Pairs carbon 0 with proton 3 and carbon 1 with proton 4, each one bond apart, giving the two
	 * expected 2D signals.
	 */
	static final String HC = "[{atom1:0, atom2:3, diaID1:'C0', diaID2:'H3', distance:1}, {atom1:1, atom2:4, diaID1:'C1', diaID2:'H4', distance:1}]";

	/** Jobs 10 and 8 (2D): 2D signals and their map from 1D predictions; 2D peak picking finds them; an HSQC map. */
	@Test
	public void simulated2DMapIsPeakPicked() throws Exception {
		// The map is picked in 2D, and the peaks are expected with the 60.1 / 3.6 pair first. For
		// the HSQC, row floor(20.5 * 1024 / 200) = 104 and column floor(1.2 * 1024 / 10) = 122
		// must exceed 200.
		JSONObject o = run("var c = " + CARBONS + ", h = " + PROTONS + ", hc = " + HC + ";",
				"toReturn.put('signals', SD.simulateNMRSignals2D(c, h, hc).length);",
				"var map = SD.simulateNMRSpectrum2D(c, h, hc, {nbPoints: 256, nbSubSpectraData: 256});",
				"toReturn.put('map', map.is2D() + ' ' + map.getNbSubSpectra() + 'x' + map.getNbPoints());",
				"var p = map.NMRPeakDetection2D({});",
				"for (var i = 0; i < p.length; i++) toReturn.append('peaks', [p[i].getShiftX(), p[i].getShiftY()]);",
				"var hsqc = SD.simulateHSQC('1\\t3\\t1.2\\tx\\n', '3\\t13C\\t20.5\\tx\\n', 0.05, 2);",
				"toReturn.put('hsqc', hsqc.length + ' ' + (hsqc[Math.floor(20.5 * 1024 / 200)][Math.floor(1.2 * 1024 / 10)] > 200));");
		assertEquals(2, o.getInt("signals"));
		assertEquals("true 256x256", o.getString("map"));
		JSONArray p = o.getJSONArray("peaks");
		assertEquals(2, p.length());
		assertEquals(60.1, p.getJSONArray(0).getDouble(0), 0.5);
		assertEquals(3.6, p.getJSONArray(0).getDouble(1), 0.05);
		assertEquals(20.5, p.getJSONArray(1).getDouble(0), 0.5);
		assertEquals(1.2, p.getJSONArray(1).getDouble(1), 0.05);
		assertEquals("1024 true", o.getString("hsqc"));
	}

	/**
	 * A molfile of four heavy atoms, C-C-C-O, in a chain of three single bonds, with no hydrogens
	 * written.
	 */
	static final String PROPANOL = "\n  test\n\n  4  3  0  0  0  0  0  0  0  0999 V2000\n"
			+ "    0.0000    0.0000    0.0000 C   0  0\n    1.5000    0.0000    0.0000 C   0  0\n"
			+ "    3.0000    0.0000    0.0000 C   0  0\n    4.5000    0.0000    0.0000 O   0  0\n"
			+ "  1  2  1  0\n  2  3  1  0\n  3  4  1  0\nM  END\n";

	/** Job 13: 1H and 13C prediction through the services (the local stand-in), atoms numbered as the molfile's. */
	@Test
	public void shiftsArePredictedByTheServices() throws Exception {
		// Port 0 lets the system choose a free port, which is read back for the service URLs.
		HttpServer service = ShiftPredictionService.start(0);
		String base = "http://127.0.0.1:" + service.getAddress().getPort();
		String old1H = System.setProperty("obvobex.predictor1H", base + "/service/predictor");
		String old13C = System.setProperty("obvobex.predictor13C", base + "/portal/js_pane/P-Predict");
		JSONObject o;
		try {
			o = run("var mol = " + JSONObject.quote(PROPANOL) + ";",
					"var h = SD.spinusPred1H(mol);",
					"toReturn.put('1H', [h.length, h[0].getAtomIDs().get(0)]);",
					"var c = SD.nmrShiftDBPred13C(mol);",
					"toReturn.put('13C', [c.length, c[0].getAtomIDs().get(0)]);");
		} finally {
			// The server stops and both properties are restored even if the script fails, so later
			// tests see the old settings.
			service.stop(0);
			restore("obvobex.predictor1H", old1H);
			restore("obvobex.predictor13C", old13C);
		}
		// 8 hydrogens, numbered after the 4 atoms; 3 carbons, numbered from 0
		assertEquals("[8,\"4\"]", o.getJSONArray("1H").toString());
		assertEquals("[3,\"0\"]", o.getJSONArray("13C").toString());
	}

	/** Job 12: a published peak list and a spinus table become signals. */
	@Test
	public void peakTextIsParsed() throws Exception {
		// A one-line spinus table and an ACS-style text go through the parsers. The second ACS
		// signal must keep its shift, multiplicity and J.
		JSONObject o = run("toReturn.put('spinus', SD.spinusParser('5\\t1\\t0.94\\t1\\t7\\t3\\t7.1\\n')[0].getJ().get(0).getAssignment());",
				"var acs = SD.AcsParser('1H NMR (400 MHz, CDCl3) \u03b4 7.26 (s, 1H), 3.71 (t, J = 6.5 Hz, 2H)');",
				"toReturn.put('acs', [acs.length, acs[1].getShift(), acs[1].getMultiplicity(), acs[1].getJ().get(0).getCoupling()]);");
		assertEquals("6", o.getString("spinus"));
		assertEquals("[2,3.71,\"t\",6.5]", o.getJSONArray("acs").toString());
	}

	/** Job 14: spin-system variants, one per request, each listing the table's atoms. */
	@Test
	public void spinSystemVariants() throws Exception {
		JSONObject o = run("var mol = " + JSONObject.quote(PROPANOL) + ";",
				"toReturn.put('mutants', SD.SSMutator('4\\t2\\t3.5\\t\\t\\t1\\t3\\td\\t7.0\\n3\\t1\\t1.2\\t\\t\\t1\\t4\\td\\t7.0\\n', mol, 3, {shiftdev: 0.1}));");
		JSONArray m = o.getJSONArray("mutants");
		assertEquals(3, m.length());
		assertEquals(2, m.getString(0).split("\n").length);
	}

	/** Job 15: an HSQC signal that the HMBC confirms is kept beside the HMBC's. */
	@Test
	public void peakListsMerge() throws Exception {
		// sig builds a 1H/13C box of ±0.01 by ±0.5 around one peak. Two HSQC signals and one HMBC
		// signal near the first must merge into two entries.
		JSONObject o = run("function sig(x, y) { return {nucleusX:'1H', nucleusY:'13C', startX:x-0.01, endX:x+0.01, startY:y-0.5, endY:y+0.5, peaks:[{x:x, y:y, z:1}]}; }",
				"toReturn.put('merged', JSON.parse(SD.mergePeaksAsJSONString([sig(1.0, 20), sig(3.0, 40)], [sig(1.01, 50)], [])).length);");
		assertEquals(2, o.getInt("merged"));
	}

	/** Job 11: propanol's three proton groups are assigned to their integrals through the HSQC; an HSQC peak without shiftY is refused. */
	@Test
	public void signalsAreAssigned() throws Exception {
		// Three proton groups with integrals of 3, 2 and 2 are linked to carbons through hcPairs
		// and HSQC shifts. The expected assignment is [[2],[1],[0]]. The second call leaves out
		// shiftY, and the script catches the error and keeps its message.
		JSONObject o = run("var atoms = [{element:'C',id:'C1'},{element:'C',id:'C2'},{element:'C',id:'C3'},{element:'O',id:'O4'},",
				"  {element:'H',id:'H5',nbEquivalent:3,delta1:0.94},{element:'H',id:'H6',nbEquivalent:2,delta1:1.57},",
				"  {element:'H',id:'H7',nbEquivalent:2,delta1:3.58}];",
				"var integrals = [{startX:3.55,stopX:3.61,integralData:{value:2}},{startX:1.54,stopX:1.60,integralData:{value:2}},",
				"  {startX:0.91,stopX:0.97,integralData:{value:3}}];",
				"var hcPairs = [{diaID1:'H5',diaID2:'C3'},{diaID1:'H6',diaID2:'C2'},{diaID1:'H7',diaID2:'C1'}];",
				"var hsqc = [{shiftX:3.58,shiftY:64.2},{shiftX:1.57,shiftY:25.8},{shiftX:0.94,shiftY:10.0}];",
				"toReturn.put('assignment', SD.autoAssignment2(atoms, integrals, [], [], hcPairs, hsqc, 0.5, 10, 0, 0, 3.0).getJSONObject(0).get('assignment'));",
				"try { SD.autoAssignment2(atoms, integrals, [], [], hcPairs, [{shiftX:3.58}], 0.5, 10, 0, 0, 3.0); } catch (e) { toReturn.put('refused', String(e.message)); }");
		assertEquals("[[2],[1],[0]]", o.getJSONArray("assignment").toString());
		assertTrue(o.optString("refused"), o.optString("refused").contains("shiftY"));
	}

	static void restore(String key, String old) {
		// System.setProperty throws on a null value, so an unset property is cleared instead.
		if (old == null)
			System.clearProperty(key);
		else
			System.setProperty(key, old);
	}

	/**
	 * The data folder: a wrong hash or a path out of it gives null; a file: URL out of it loads nothing; a missing
	 * file gives the loader's message.
	 */
	@Test
	public void dataFolderRefusesWrongHashAndPathsOut() {
		// A classpath URL, which lies outside the temporary data folder.
		String jcamp = SDScriptTest.class.getResource("/org/obvobex/hook/converter/nmr1d.jdx").toString();
		String out = stderrAndResult("toReturn.put('wrongHash', SD.load(dataDir, 'abc', 'nmr1d.jdx') == null);",
				"toReturn.put('outside', SD.load(dataDir, dataDirHash, '../nmr1d.jdx') == null);",
				"var u = new Packages.org.obvobex.scripting.spectradata.SpectraDataExt(SD);",
				"SD.loadFile(u, " + JSONObject.quote(jcamp) + ");",
				"toReturn.put('urlOutside', u.getNbSubSpectra());",
				"toReturn.put('missing', SD.load(dataDir, dataDirHash, 'none.jdx').getNbSubSpectra());");
		// The missing-file message names the file as "file:" followed by its absolute path in the
		// data folder.
		assertTrue(out, out.contains("error: SD.loadFile: the file file:" + new File(tmp.getRoot(), "none.jdx").getAbsolutePath()
				+ " could not be found"));
		assertTrue(out, out.contains("error: SD.loadFile: the file " + jcamp + " is outside the data folder"));
		// The result is parsed from the last '{', after the stderr lines that come before it.
		JSONObject o = new JSONObject(out.substring(out.lastIndexOf("{")));
		assertTrue(o.getBoolean("wrongHash"));
		assertTrue(o.getBoolean("outside"));
		assertEquals(0, o.getInt("urlOutside"));
		assertEquals(0, o.getInt("missing"));
	}

	/** An apodization name the filter does not know applies nothing and logs nothing. */
	@Test
	public void unknownApodizationNameAppliesNothing() {
		// Records point 2 of the FID before and after each apodization, together with the filter
		// count.
		String out = stderrAndResult("var sd = SD.load(dataDir, dataDirHash, 'fid.jdx');",
				"var y = sd.getSubSpectraDataY(0)[2];",
				"sd.apodization('lorentz', 1);",
				"toReturn.put('unknown', [sd.getSubSpectraDataY(0)[2] == y, sd.getAppliedFilters().size()]);",
				"sd.apodization('gauss', 1);",
				"toReturn.put('gauss', [sd.getSubSpectraDataY(0)[2] == y, sd.getAppliedFilters().size()]);");
		// Splitting with limit -1 counts occurrences: exactly one "SD.apodization" line, so only
		// the gauss call logged.
		assertEquals(1, out.split("SD.apodization", -1).length - 1);
		JSONObject o = new JSONObject(out.substring(out.lastIndexOf("{")));
		assertEquals("[true,0]", o.getJSONArray("unknown").toString());
		// gauss changes the point and is expected to bring the list to two filters.
		assertEquals("[false,2]", o.getJSONArray("gauss").toString());
	}

	/** 1D peak detection refuses a 2D spectrum and 2D peak detection a 1D one: null and the error line. */
	@Test
	public void peakDetectionRefusesTheOtherDimension() {
		// A 2D map and a 1D spectrum are each given the other dimension's detector, and both must
		// return null.
		String out = stderrAndResult("var map = SD.simulateNMRSpectrum2D(" + CARBONS + ", " + PROTONS + ", " + HC + ", {});",
				"toReturn.put('1DOn2D', map.NMRPeakDetection({}) == null);",
				"toReturn.put('2DOn1D', SD.load(dataDir, dataDirHash, 'nmr1d.jdx').NMRPeakDetection2D({}) == null);");
		assertTrue(out, out.contains("error: NMRPeakDetection: Function applicable only to 1D spectraData"));
		assertTrue(out, out.contains("error: NMRPeakDetection2D: Function applicable only to 2D spectraData"));
		JSONObject o = new JSONObject(out.substring(out.lastIndexOf("{")));
		assertTrue(o.getBoolean("1DOn2D"));
		assertTrue(o.getBoolean("2DOn1D"));
	}

	/** phaseCorrection adds to the phase filter already applied: two corrections act as their sum. */
	@Test
	public void phaseCorrectionsAddUp() throws Exception {
		// Two corrections of (0.5, 0.2) and (0.5, 0.1) are compared with a single (1.0, 0.3),
		// point by point, relative to the maximum.
		JSONObject o = run("function ft() { var s = SD.load(dataDir, dataDirHash, 'fid.jdx'); s.fourierTransform(); return s; }",
				"var a = ft(); a.phaseCorrection(0.5, 0.2); a.phaseCorrection(0.5, 0.1);",
				"var b = ft(); b.phaseCorrection(1.0, 0.3);",
				"var d = 0, ya = a.getSubSpectraDataY(0), yb = b.getSubSpectraDataY(0);",
				"for (var i = 0; i < ya.length; i++) d = Math.max(d, Math.abs(ya[i] - yb[i]) / a.getMaxY());",
				"toReturn.put('diff', d);",
				"toReturn.put('filters', a.getAppliedFilters().size());");
		assertEquals(0, o.getDouble("diff"), 1e-9);
		// Three filters are expected: the two corrections are merged into one phase filter
		// alongside the other two.
		assertEquals(3, o.getInt("filters"));
	}
}
