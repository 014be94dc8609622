/*
 * Runs scripts through ScriptRunner.executeScript that call OptimizerFunction.sigmoid on
 * JavaScript arrays and parse the JSON string it returns. Chosen fields go back through toReturn.
 * The first script fits 41 samples (x from -3 to 5) of a logistic centred at 2 that rises from 0
 * to 1. The second fits four equal values.
 */
package org.obvobex.scripting.optimizer;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.hook.ScriptRunner;

public class OptimizerFunctionTest {

  @Test
  public void scriptFitsASigmoid() {
    JSONObject o = new ScriptRunner().executeScript(
        "var opt = new Packages.org.obvobex.scripting.optimizer.OptimizerFunction();\n"
        + "var xs = [], ys = [];\n"
        + "for (var i = 0; i <= 40; i++) { var x = -3 + i * 0.2; xs.push(x); ys.push(1 / (1 + Math.exp(-(x - 2)))); }\n"
        + "var r = JSON.parse(String(opt.sigmoid(xs, ys)));\n"
        + "toReturn.put('center', r.center); toReturn.put('maxY', r.maxY); toReturn.put('minY', r.minY);\n"
        + "toReturn.put('n', r.fct.xs.length);\n");
    assertEquals(2.0, o.getDouble("center"), 1e-3);
    assertEquals(1.0, o.getDouble("maxY"), 1e-3);
    assertEquals(0.0, o.getDouble("minY"), 1e-3);
    // The fitted function in r.fct is expected to carry 200 x values, not the 41 inputs.
    assertEquals(200, o.getInt("n"));
  }

  /** Flat data have no spread to explain: the fit still reports. */
  @Test
  public void flatDataStillReport() {
    JSONObject o = new ScriptRunner().executeScript(
        "var r = JSON.parse(String(new Packages.org.obvobex.scripting.optimizer.OptimizerFunction().sigmoid([0, 1, 2, 3], [5, 5, 5, 5])));\n"
        + "toReturn.put('maxY', r.maxY);\n");
    // With every y equal to 5, the reported maximum must still be that value rather than an error.
    assertEquals(5.0, o.getDouble("maxY"), 1e-9);
  }
}
