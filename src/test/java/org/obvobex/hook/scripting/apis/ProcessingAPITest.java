/*
 * Runs a script through NemoBatchProcessor.main that builds a two-part NMR spectrum from a
 * Lorentzian line turned by a known phase, calls ProcessingAPI.automaticPhase on it and checks the
 * result. HEADER supplies the script's nmr helper, which fills one sub-spectrum with the real part
 * and one with the imaginary part over a 10 to 0 axis. It also supplies report, which prints a
 * JSON line tagged "RESULT ". runOldMain writes HEADER plus the script to a temporary file,
 * captures stdout while main runs and parses the last tagged line.
 */
package org.obvobex.hook.scripting.apis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.hook.scripting.NemoBatchProcessor;

public class ProcessingAPITest {

  /** An NMR spectrum (real and imaginary parts) made in the script; the old APIs are imported. */
  static final String HEADER = "importPackage(Packages.org.obvobex.hook.scripting.apis);\n"
      + "function nmr(re, im) {\n"
      + "  var sd = new Packages.org.obvobex.hook.nemo.SpectraData(), x = [], parts = [re, im];\n"
      + "  for (var i = 0; i < re.length; i++) x.push(10 - 10 * i / (re.length - 1));\n"
      + "  for (var k = 0; k < 2; k++) { var id = sd.createNewSubSpectraData(); sd.setActiveElement(id);\n"
      + "    sd.setDataType(1); sd.setDataClass(1); sd.setFirstX(10); sd.setLastX(0); sd.setNbPoints(re.length);\n"
      + "    sd.setSubSpectraDataX(id, x); sd.setSubSpectraDataY(id, parts[k]); }\n"
      + "  sd.setActiveElement(0); return sd;\n"
      + "}\n"
      + "function report(o) { java.lang.System.out.println('RESULT ' + JSON.stringify(o)); }\n";

  /** Runs a script with the older main (which binds jsonResult) and returns what it reported. */
  static JSONObject runOldMain(String script) throws Exception {
    File f = File.createTempFile("old", ".js");
    // The file is removed only when the JVM exits, so each call leaves one file until then.
    f.deleteOnExit();
    Files.write(f.toPath(), (HEADER + script).getBytes(StandardCharsets.UTF_8));
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // stdout goes to a buffer, and the finally block restores the original even when main throws,
    // so later tests print normally.
    System.setOut(new PrintStream(out, true));
    try {
      NemoBatchProcessor.main(new String[] { f.getPath() });
    } finally {
      System.setOut(old);
    }
    String text = out.toString();
    // The last tag is taken so any earlier output from main is skipped. The offset 7 is the length
    // of "RESULT ".
    int at = text.lastIndexOf("RESULT ");
    assertTrue(text, at >= 0);
    return new JSONObject(text.substring(at + 7).trim());
  }

  /**
   * A dephased absorption line, and one already in phase (no negative point), come back positive
   * everywhere from automaticPhase.
   */
  @Test
  public void automaticPhaseRestoresAnAbsorptionLine() throws Exception {
    // A phase of 0.6 mixes absorption and dispersion. A phase of 0 is a line already in phase,
    // which must come back unharmed.
    for (String ph : new String[] { "0.6", "0" }) {
      // At i = 2000, x is 0, so the absorption a is 10 / 100 = 0.1 and the dispersion d is 0. A
      // correct phase therefore gives a peak of 0.1 and no clearly negative point.
      JSONObject o = runOldMain("var re = [], im = [], ph = " + ph + ";\n"
          + "for (var i = 0; i < 4096; i++) { var x = i - 2000, a = 10 / (100 + x * x), d = x / (100 + x * x);\n"
          + "  re.push(Math.cos(ph) * a - Math.sin(ph) * d); im.push(Math.sin(ph) * a + Math.cos(ph) * d); }\n"
          + "var sd = nmr(re, im), ok = ProcessingAPI.automaticPhase(sd, jsonResult);\n"
          + "var y = sd.getSubSpectraDataY(0), min = 0;\n"
          + "for (var i = 0; i < y.length; i++) min = Math.min(min, y[i]);\n"
          + "report({ok: ok, min: min, peak: y[2000], logged: jsonResult.length()});\n");
      assertTrue(o.getBoolean("ok"));
      assertEquals(ph, 0.1, o.getDouble("peak"), 0.005);
      assertTrue(ph + ": " + o.getDouble("min"), o.getDouble("min") > -1e-3);
      // The call is expected to add exactly one entry to jsonResult.
      assertEquals(1, o.getInt("logged"));
    }
  }
}
