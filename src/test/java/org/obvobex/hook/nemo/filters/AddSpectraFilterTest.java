package org.obvobex.hook.nemo.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.hook.ScriptRunner;
import org.obvobex.hook.nemo.functions.SpectraFitterTest;

public class AddSpectraFilterTest {

  /** Two spectra on the same axis: each point gets y1 + 0.5 y2 at the same x, and the log says OK. */
  @Test
  public void scriptAddsASpectrumOnTheSameAxis() {
    JSONObject o = new ScriptRunner().executeScript(SpectraFitterTest.SPECTRUM
        + "var x = [], y1 = [], y2 = [];\n"
        + "for (var i = 0; i < 11; i++) { x.push(i); y1.push(i * 10); y2.push(i == 5 ? 100 : 0); }\n"
        + "var s1 = spectrum(x, y1, 1);\n"
        + "var f = new Packages.org.obvobex.hook.nemo.filters.AddSpectraFilter(spectrum(x, y2, 1), 1, 0.5, false);\n"
        + "var log = new Packages.org.json.JSONArray(); f.setJsonResult(log);\n"
        + "s1.applyFilter(f);\n"
        + "toReturn.put('y', s1.getSubSpectraDataY(0)); toReturn.put('log', log);\n");
    assertArrayEquals(new double[] { 0, 10, 20, 30, 40, 100, 60, 70, 80, 90, 100 }, (double[]) o.get("y"), 1e-12);
    assertEquals("OK", o.getJSONArray("log").getJSONObject(0).getString("status"));
  }
}
