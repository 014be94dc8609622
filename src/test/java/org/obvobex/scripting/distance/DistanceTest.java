package org.obvobex.scripting.distance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.scripting.NemoBatchProcessorTest;

public class DistanceTest {

  @Test
  public void scriptComparesAndClustersSpectra() throws Exception {
    JSONObject o = NemoBatchProcessorTest.runScript(
        "importPackage(Packages.org.obvobex.scripting.distance);\n"
        + "function peak(c) { var y = []; for (var i = 0; i < 200; i++)"
        + " y.push(Math.round(1000 * Math.exp(-Math.pow((i - c) / 4, 2)))); return y; }\n"
        + "var a = peak(60), b = peak(63), c = peak(150), s = [a, b, c], d = [];\n"
        + "toReturn.put('self', Distance.crossCorrelation(a, a, 3));\n"
        + "toReturn.put('shifted', Distance.crossCorrelation(a, b, 3));\n"
        + "toReturn.put('far', Distance.crossCorrelation(a, c, 3));\n"
        + "for (var i = 0; i < 3; i++) { d.push([]);"
        + " for (var j = 0; j < 3; j++) d[i].push(1 - Distance.crossCorrelation(s[i], s[j], 3)); }\n"
        + "toReturn.put('tree', Distance.clustering(d, ['A\\tb1\\tl1', 'B\\tb1\\tl2', 'C\\tb2\\tl3']));\n");
    assertEquals(1.0, o.getDouble("self"), 1e-12);
    double shifted = o.getDouble("shifted");
    assertTrue("" + shifted, shifted > 0.5 && shifted < 0.99);
    assertTrue(o.getDouble("far") < shifted);
    assertEquals("[A, B]", leafLabelsOfInnerNode(o.getJSONObject("tree")));
  }

  /** The first item's distances count: with the odd one first, the two alike ones still go together. */
  @Test
  public void clusteringReadsTheFirstRowToo() {
    double[][] d = { { 0, 0.9, 0.8 }, { 0.9, 0, 0.1 }, { 0.8, 0.1, 0 } };
    JSONObject tree = Distance.clustering(d, new String[] { "C\tb\tl", "A\tb\tl", "B\tb\tl" });
    assertEquals("[A, B]", leafLabelsOfInnerNode(tree));
  }

  /**
   * Identical spectra bin to 1 (the last point too), a spectrum too short for a peak tree gives
   * -1 (two empty trees), and each colour byte is two hex digits ("d" is 01 91 16).
   */
  @Test
  public void binningTreeAndColourRules() {
    int[] a = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
    assertEquals(1.0, Distance.binning(a, a, 3), 1e-12);
    assertEquals(-1.0, Distance.treeSimilarity(a, a), 0);
    JSONObject tree = Distance.clustering(new double[][] { { 0, 1 }, { 1, 0 } }, new String[] { "d\tb\tl", "e\tb\tl" });
    assertTrue(tree.toString(), tree.toString().contains("\"colorLabel\":\"019116\""));
  }

  /** Labels of the leaves under the root's one inner child (a root over three items has one leaf and one pair). */
  private static String leafLabelsOfInnerNode(JSONObject root) {
    JSONArray children = root.getJSONArray("children");
    assertEquals(2, children.length());
    for (int i = 0; i < 2; i++) {
      JSONArray inner = children.getJSONObject(i).getJSONArray("children");
      if (inner.length() > 0) {
        return "[" + inner.getJSONObject(0).getJSONObject("data").getString("label") + ", "
            + inner.getJSONObject(1).getJSONObject("data").getString("label") + "]";
      }
    }
    return "none";
  }
}
