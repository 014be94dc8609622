package org.obvobex.scripting.spectradata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/**
 * The jobs as a script runs them through the batch runner: SD (bound by the runner) and the
 * SpectraDataExt objects it returns, on files in the data folder the runner hands the script.
 */
public class SDScriptTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static String oldDataDir;

	static void write(File f, byte[] content) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
	}

	static byte[] ints(ByteOrder order, int... values) {
		ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(order);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}

	static String floats(float... values) {
		ByteBuffer b = ByteBuffer.allocate(4 * values.length);
		for (float v : values)
			b.putFloat(v);
		return Base64.getEncoder().encodeToString(b.array());
	}

	/** The data folder: a 1H spectrum, an FID (lines at +800 and -1200 Hz), mzXML, Bruker 1r and 2rr. */
	@BeforeClass
	public static void dataFolder() throws Exception {
		File data = tmp.getRoot();
		try (InputStream in = SDScriptTest.class.getResourceAsStream("/org/obvobex/hook/converter/nmr1d.jdx")) {
			Files.copy(in, new File(data, "nmr1d.jdx").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		SpectraData fid = FourierTransformFilterTest.fid(1000, 800, -1200);
		for (int i = 1; i >= 0; i--) {
			fid.setActiveElement(i);
			fid.setXUnits("TIME");
			fid.setYUnits("ARBITRARY UNITS");
		}
		write(new File(data, "fid.jdx"), new SpectraData2Jcamp().convert(fid, "DIFDUP", 1e4, "NTUPLES", null).getBytes());
		write(new File(data, "ms.mzXML"), ("<?xml version=\"1.0\"?>\n<mzXML><msRun scanCount=\"2\" startTime=\"PT1.5S\" endTime=\"PT9.0S\">"
				+ "<scan num=\"1\" retentionTime=\"PT1.5S\" totIonCurrent=\"280\"><peaks precision=\"32\">" + floats(100f, 10f, 150f, 270f) + "</peaks></scan>"
				+ "<scan num=\"2\" retentionTime=\"PT9.0S\" totIonCurrent=\"50\"><peaks precision=\"32\">" + floats(200f, 50f) + "</peaks></scan>"
				+ "</msRun></mzXML>").getBytes());
		write(new File(data, "exp/pdata/1/procs"), ("##TITLE= Parameter file\n##$AXNUC= <1H>\n##$BYTORDP= 0\n##$OFFSET= 12.0\n##$SF= 400.0\n##$SI= 5\n"
				+ "##$SW_p= 4800.0\n##END=\n").getBytes());
		write(new File(data, "exp/pdata/1/1r"), ints(ByteOrder.LITTLE_ENDIAN, 1, -2, 300000, 4, 5));
		write(new File(data, "hsqc/pdata/1/procs"), ("##TITLE= Parameter file\n##$AXNUC= <1H>\n##$BYTORDP= 1\n##$OFFSET= 10.0\n##$SF= 500.0\n##$SI= 4\n"
				+ "##$SW_p= 5000.0\n##END=\n").getBytes());
		write(new File(data, "hsqc/pdata/1/proc2s"), ("##TITLE= Parameter file\n##$AXNUC= <13C>\n##$BYTORDP= 1\n##$OFFSET= 150.0\n##$SF= 125.0\n"
				+ "##$SI= 3\n##$SW_p= 18750.0\n##END=\n").getBytes());
		write(new File(data, "hsqc/pdata/1/2rr"), ints(ByteOrder.BIG_ENDIAN, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
		oldDataDir = System.setProperty("obvobex.dataDir", data.getPath());
	}

	@AfterClass
	public static void restore() {
		if (oldDataDir == null)
			System.clearProperty("obvobex.dataDir");
		else
			System.setProperty("obvobex.dataDir", oldDataDir);
	}

	static JSONObject run(String... lines) throws Exception {
		return NemoBatchProcessorTest.runScript(String.join("\n", lines) + "\n");
	}

	/** The script's stderr (log lines and messages) followed by its JSON. */
	static String stderrAndResult(String... lines) {
		final JSONObject[] result = new JSONObject[1];
		String err = ScriptRunnerTest.stderrOf(() -> {
			try {
				result[0] = run(lines);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return err + result[0];
	}

	/** Job 2: JCAMP from the data folder, inline and by file: URL; mzXML (inline too); Bruker 1r and 2rr. */
	@Test
	public void spectraLoadInEveryForm() throws Exception {
		String mzxml = new String(Files.readAllBytes(new File(tmp.getRoot(), "ms.mzXML").toPath()), StandardCharsets.UTF_8);
		JSONObject o = run("function d(s) { return s.getNbSubSpectra() + ' ' + s.getNbPoints() + ' ' + s.getTitle(); }",
				"var sd = SD.load(dataDir, dataDirHash, 'nmr1d.jdx');",
				"toReturn.put('local', d(sd));",
				"toReturn.put('inline', d(SD.load(null, null, sd.toJcamp())));",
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
		assertEquals("1 21 ethanol 1H test", o.getString("local"));
		assertEquals("1 21 ethanol 1H test", o.getString("inline"));
		assertEquals("1 21 ethanol 1H test", o.getString("url"));
		assertTrue(o.getString("mzxml"), o.getString("mzxml").startsWith("2 2 "));
		assertEquals("2 MASS SPECTRUM", o.getString("mzxmlText"));
		assertEquals("5 300000 12", o.getString("1r"));
		assertEquals("true 3x4", o.getString("2rr"));
	}

	/** Jobs 3 and 4: a spectrum made from x/y is written in each JCAMP encoding and read back unchanged. */
	@Test
	public void createdSpectrumExportsInEveryEncoding() throws Exception {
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
		assertEquals("97.0, 5000.0", o.getString("xy"));
	}

	/**
	 * Jobs 5, 6 and 8: the FID is apodized, zero filled, transformed, phased and baseline
	 * corrected; peak detection finds its two lines (+800 Hz = 2 ppm, -1200 Hz = -3 ppm at 400 MHz).
	 */
	@Test
	public void fidIsProcessedAndPeakPicked() throws Exception {
		JSONObject o = run("var sd = SD.load(dataDir, dataDirHash, 'fid.jdx');",
				"sd.apodization('exp', 1);",
				"sd.zeroFilling(24);",
				"sd.fourierTransform();",
				"toReturn.put('spectrum', sd.getDataTypeAsString() + ' ' + sd.getNbPoints());",
				"sd.automaticPhase();",
				"sd.phaseCorrection(0.1, 0);",
				"sd.autoBaseline();",
				"sd.whittakerBaselineCorrection(100, '0,100,900,1023');",
				"sd.haarWhittakerBaselineCorrection(4, 100);",
				"var f = sd.getAppliedFilters();",
				"for (var i = 0; i < f.size(); i++) toReturn.append('filters', f.get(i).getFilterType().toString());",
				"var s = sd.NMRPeakDetection({});",
				"for (var i = 0; i < s.length; i++) toReturn.append('shifts', s[i].getShift());",
				"toReturn.put('picked', sd.peakPicking({threshold: 0.1}).length);",
				"var b = SD.load(dataDir, dataDirHash, 'fid.jdx');",
				"b.brukerSpectra({DECIM: 16, DSPFVS: 10});",
				"b.fourierTransform();",
				"b.postFourierTransform(0);",
				"f = b.getAppliedFilters();",
				"for (var i = 0; i < f.size(); i++) toReturn.append('bruker', f.get(i).getFilterType().toString());");
		assertEquals("NMR SPECTRUM 1024", o.getString("spectrum"));
		assertEquals("[\"VENDOR_SPECIFIC\",\"APODIZATION\",\"ZERO_FILLING\",\"FFT\",\"PHASE_CORRECTION\",\"BASELINE\",\"BASELINE\",\"BASELINE\"]",
				o.getJSONArray("filters").toString());
		JSONArray shifts = o.getJSONArray("shifts");
		assertEquals(2, shifts.length());
		assertEquals(2, shifts.getDouble(0), 0.1);
		assertEquals(-3, shifts.getDouble(1), 0.1);
		assertTrue(o.getInt("picked") >= 2);
		assertEquals("[\"VENDOR_SPECIFIC\",\"FFT\",\"UNKNOWN\"]", o.getJSONArray("bruker").toString());
	}
}
