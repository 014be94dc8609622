package org.obvobex.hook.nemo.filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.hook.ScriptRunner;
import org.obvobex.hook.nemo.functions.SpectraFitterTest;

public class AddSpectraFilterTest {

  /** Script lines: line(n, slope) is y = slope x on n points over 0..10; add(s1, s2) adds s2 to s1. */
  static final String LINES = SpectraFitterTest.SPECTRUM
      + "var Add = Packages.org.obvobex.hook.nemo.filters.AddSpectraFilter;\n"
      + "function line(n, slope) { var x = [], y = [];\n"
      + "  for (var i = 0; i < n; i++) { x.push(i * 10 / (n - 1)); y.push(slope * i * 10 / (n - 1)); }\n"
      + "  return spectrum(x, y, 1); }\n"
      + "function add(s1, s2) { s1.applyFilter(new Add(s2, 1, 1, false)); return s1; }\n";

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

  /**
   * Grids of 11 and 101 points over 0..10, y1 = 0 and y2 = x: each point of spectrum 1 gets the
   * mean of spectrum 2's points up to its next x; where spectrum 2 ends at 5, x = 5 gets its last
   * point alone. Peak lists merge in full.
   */
  @Test
  public void scriptAddsAcrossGridsAndMergesPeakLists() {
    JSONObject o = new ScriptRunner().executeScript(LINES
        + "toReturn.put('coarse', add(line(11, 0), line(101, 1)).getSubSpectraDataY(0));\n"
        + "var x = [], y = []; for (var i = 0; i <= 50; i++) { x.push(i / 10); y.push(i / 10); }\n"
        + "toReturn.put('at5', add(line(11, 0), spectrum(x, y, 1)).getY(5));\n"
        + "toReturn.put('peaks', add(spectrum([1, 3, 5], [1, 1, 1], 2), spectrum([2, 3, 4, 6], [1, 1, 1, 1], 2)).getSubSpectraDataX(0));\n");
    double[] coarse = (double[]) o.get("coarse");
    for (int i = 0; i < 11; i++)
      assertEquals("" + i, i + 0.45, coarse[i], 0.55);
    assertEquals(5, o.getDouble("at5"), 1e-12);
    assertArrayEquals(new double[] { 1, 2, 3, 4, 5, 6 }, (double[]) o.get("peaks"), 0);
  }

  /**
   * Spectrum 1 on the finer grid takes spectrum 2's own point where the x values match, and its
   * last x still finds spectrum 2's last point: 101 + 11 points give y = 2 at x = 2, and 57 + 8
   * points give y = 10 at x = 10.
   */
  @Test
  public void finerSpectrumTakesTheMatchingPointUpToTheLast() {
    JSONObject o = new ScriptRunner().executeScript(LINES
        + "toReturn.put('at2', add(line(101, 0), line(11, 1)).getY(20));\n"
        + "toReturn.put('at10', add(line(57, 0), line(8, 1)).getY(56));\n");
    assertEquals(2, o.getDouble("at2"), 0);
    assertEquals(10, o.getDouble("at10"), 0);
  }
}
