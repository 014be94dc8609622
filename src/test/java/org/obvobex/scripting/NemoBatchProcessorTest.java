package org.obvobex.scripting;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class NemoBatchProcessorTest {

  /** Runs the batch runner's main on the given arguments and returns its stdout. */
  public static String runMain(String... args) {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      NemoBatchProcessor.main(args);
    } finally {
      System.setOut(old);
    }
    return out.toString();
  }

  /** Writes a script to a temporary file and returns the JSON the runner prints for it. */
  public static JSONObject runScript(String script) throws Exception {
    File f = File.createTempFile("script", ".js");
    f.deleteOnExit();
    Files.write(f.toPath(), script.getBytes(StandardCharsets.UTF_8));
    return new JSONObject(runMain(f.getPath()));
  }

  @Test
  public void missingFileIsReportedAndRunsEmpty() {
    String out = runMain("/no/such/script.js");
    assertTrue(out, out.startsWith("File /no/such/script.js does not exist"));
    assertTrue(out, out.trim().endsWith("{}"));
  }
}
