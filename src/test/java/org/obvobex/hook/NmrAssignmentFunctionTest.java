package org.obvobex.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.scripting.NemoBatchProcessorTest;

public class NmrAssignmentFunctionTest {

  /**
   * Propan-1-ol: three carbons, their CH3/CH2/CH2O protons, three 1H integrals and the HSQC
   * peaks; the script passes plain script arrays, as SD.autoAssignment2 hands them on.
   */
  @Test
  public void scriptAssignsProtonGroupsBestSolutionFirst() throws Exception {
    JSONObject out = NemoBatchProcessorTest.runScript(
        "var atoms = [{element:'C',id:'C1'},{element:'C',id:'C2'},{element:'C',id:'C3'},{element:'O',id:'O4'},\n"
        + " {element:'H',id:'H5',nbEquivalent:3,delta1:0.94},{element:'H',id:'H6',nbEquivalent:2,delta1:1.57},\n"
        + " {element:'H',id:'H7',nbEquivalent:2,delta1:3.58}];\n"
        + "var integrals = [{startX:3.55,stopX:3.61,integralData:{value:2}},{startX:1.54,stopX:1.60,integralData:{value:2}},\n"
        + " {startX:0.91,stopX:0.97,integralData:{value:3}}];\n"
        + "var hcPairs = [{diaID1:'H5',diaID2:'C3'},{diaID1:'H6',diaID2:'C2'},{diaID1:'H7',diaID2:'C1'}];\n"
        + "var hsqc = [{shiftX:3.58,shiftY:64.2},{shiftX:1.57,shiftY:25.8},{shiftX:0.94,shiftY:10.0}];\n"
        + "var f = new Packages.org.obvobex.hook.NmrAssignmentFunction();\n"
        + "var result = f.runAssignment(atoms, integrals, [], [], hcPairs, hsqc, 0.5, 10, 0, 0, 3.0);\n"
        + "toReturn.put('result', result);\n");
    JSONArray result = out.getJSONArray("result");
    // two complete assignments (the CH3 fits only the 3H integral), then the statistics
    assertEquals(3, result.length());
    JSONObject best = result.getJSONObject(0);
    JSONObject second = result.getJSONObject(1);
    assertEquals("[[2],[1],[0]]", best.getJSONArray("assignment").toString());
    assertEquals("[[1],[2],[0]]", second.getJSONArray("assignment").toString());
    assertTrue(best.getDouble("likelihood") > second.getDouble("likelihood"));
    JSONObject stats = result.getJSONObject(2);
    assertEquals(2, stats.getInt("nSolutions"));
    assertEquals("completed", stats.getString("state"));
  }
}
