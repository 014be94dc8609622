/*
 * Fits a synthetic mixture spectrum against two reference stick spectra from inside a script run
 * by ScriptRunner, then checks the result object. The SPECTRUM prelude defines a script function
 * that builds an XY SpectraData from arrays. The test script uses it for the profile and both
 * references and stores the fit result in toReturn. Standard output is silenced only for the
 * length of the run.
 */
package org.obvobex.hook.nemo.functions;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.hook.ScriptRunner;

public class SpectraFitterTest {

  /**
   * Script prelude: the function creates a sub-spectrum, makes it active and sets class, X limits,
   * point count, X and Y arrays; the test passes 2 for the references and 1 for the profile.
   */
  public static final String SPECTRUM = "var SpectraData = Packages.org.obvobex.hook.nemo.SpectraData;\n"
      + "function spectrum(xs, ys, dataClass) {\n"
      + "  var sd = new SpectraData(); sd.setActiveElement(sd.createNewSubSpectraData()); sd.setDataClass(dataClass);\n"
      + "  sd.setFirstX(xs[0]); sd.setLastX(xs[xs.length - 1]); sd.setNbPoints(xs.length);\n"
      + "  sd.setSubSpectraDataX(0, xs); sd.setSubSpectraDataY(0, ys); return sd;\n"
      + "}\n";

  /**
   * A profile made as 0.25 A + 0.85 B, shifted by +0.05, is fitted with the two stick spectra, given
   * as "predSpectra": the factors, the shift (measured for each reference from its own range) and
   * the highest reference peak.
   */
  @Test
  public void scriptFitsAMixOfTwoReferences() {
    // The profile runs from 90 to 210 in steps of 0.01 (12001 points). Each reference line is a
    // Gaussian of width 0.03, moved by 0.05 and scaled by 0.25 for A or 0.85 for B, which are the
    // values asserted below.
    JSONObject o = quietly(SPECTRUM
        + "var pa = [[100, 100], [101, 30], [150, 50]], pb = [[120, 100], [180, 60]], xs = [], ys = [];\n"
        + "for (var i = 0; i <= 12000; i++) { var x = 90 + i * 0.01, y = 0;\n"
        + "  for (var k = 0; k < 3; k++) y += 0.25 * pa[k][1] * Math.exp(-Math.pow((x - pa[k][0] - 0.05) / 0.03, 2));\n"
        + "  for (var k = 0; k < 2; k++) y += 0.85 * pb[k][1] * Math.exp(-Math.pow((x - pb[k][0] - 0.05) / 0.03, 2));\n"
        + "  xs.push(x); ys.push(y); }\n"
        + "var refs = new Packages.org.json.JSONArray().put(spectrum([100, 101, 150], [100, 30, 50], 2))"
        + ".put(spectrum([120, 180], [100, 60], 2));\n"
        + "var r = new Packages.org.obvobex.hook.nemo.functions.SpectraFitter("
        + "new Packages.org.json.JSONObject().put('predSpectra', refs)).fit(spectrum(xs, ys, 1));\n"
        + "toReturn.put('r', r);\n");
    JSONObject r = o.getJSONObject("r");
    assertEquals(0.25, r.getJSONArray("factors").getJSONObject(0).getDouble("relativeFactor"), 0.01);
    assertEquals(0.85, r.getJSONArray("factors").getJSONObject(1).getDouble("relativeFactor"), 0.01);
    assertEquals(0.05, r.getDouble("globalShift"), 0.015);
    // The highest stick of the first reference is 100, at 100.
    assertEquals(100, r.getJSONArray("isolatedSimilarities").getJSONObject(0).getDouble("maxPeak"), 0);
  }

  /** Runs a script with the fitter's progress lines on stdout thrown away. */
  static JSONObject quietly(String script) {
    // Every byte written to standard output is discarded, and the old stream is restored in
    // finally even if the script throws, so later tests print normally.
    PrintStream old = System.out;
    System.setOut(new PrintStream(new OutputStream() {
      @Override
      public void write(int b) {
      }
    }));
    try {
      return new ScriptRunner().executeScript(script);
    } finally {
      System.setOut(old);
    }
  }
}
