/*
 * Checks that ScriptRunner.executeScript returns the object a script fills through toReturn. A
 * failing script still returns what it put before the failure, and its error, with the script
 * line, goes to stderr; stderrOf captures that output by swapping System.err around the run.
 */
package org.obvobex.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Test;

public class ScriptRunnerTest {

  /** Runs a script the way the batch runner does and returns what it wrote on stderr. */
  public static String stderrOf(Runnable run) {
    // The old stream is kept so the finally block can restore it even when the run throws;
    // otherwise later output would go into this buffer.
    PrintStream old = System.err;
    ByteArrayOutputStream err = new ByteArrayOutputStream();
    System.setErr(new PrintStream(err, true));
    try {
      run.run();
    } finally {
      System.setErr(old);
    }
    return err.toString();
  }

  @Test
  public void scriptFillsToReturn() {
    JSONObject result = new ScriptRunner().executeScript("toReturn.put('a', 'b');\ntoReturn.put('n', 1 + 2);");
    assertEquals("b", result.getString("a"));
    assertEquals(3, result.getInt("n"));
  }

  @Test
  public void scriptErrorIsReportedWithItsLineOnStderr() {
    // A one-element array lets the lambda store the result, since a captured local must be
    // effectively final.
    final JSONObject[] result = new JSONObject[1];
    String err = stderrOf(() -> result[0] = new ScriptRunner().executeScript("toReturn.put('x', 1);\n\nnoSuchThing.call();\n"));
    assertTrue(err, err.contains("ReferenceError") && err.contains("at line number 3"));
    assertEquals(1, result[0].getInt("x"));
  }
}
