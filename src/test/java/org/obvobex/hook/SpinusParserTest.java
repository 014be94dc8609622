package org.obvobex.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obvobex.hook.nemo.signal.NMRSignal1D;
import org.obvobex.stubs.ShiftPredictionService;

import com.sun.net.httpserver.HttpServer;

public class SpinusParserTest {

  /** Propan-1-ol without hydrogens in the file: C1-C2-C3-O4 (C1 the methyl). */
  static final String PROPANOL = "\n  test\n\n  4  3  0  0  0  0  0  0  0  0999 V2000\n"
      + "    0.0000    0.0000    0.0000 C   0  0\n"
      + "    1.5000    0.0000    0.0000 C   0  0\n"
      + "    3.0000    0.0000    0.0000 C   0  0\n"
      + "    4.5000    0.0000    0.0000 O   0  0\n"
      + "  1  2  1  0\n  2  3  1  0\n  3  4  1  0\nM  END\n";

  static HttpServer service;
  static String base;

  @BeforeClass
  public static void startStandIn() throws IOException {
    service = ShiftPredictionService.start(0);
    base = "http://127.0.0.1:" + service.getAddress().getPort();
  }

  @AfterClass
  public static void stopStandIn() {
    service.stop(0);
  }

  /** What SD.spinusPred1H does: post the molfile as a form field, parse the table. */
  @Test
  public void predictionGivesOneSignalPerHydrogenWithCouplings() throws Exception {
    JSONObject post = new JSONObject();
    post.put("molfile", PROPANOL);
    NMRSignal1D[] signals = SpinusParser.parse(new HttpFormClient().post(base + "/service/predictor", post, null));
    // 3 + 2 + 2 hydrogens on carbon and one on oxygen, numbered after the 4 atoms (IDs from 0)
    assertEquals(8, signals.length);
    assertEquals("4", signals[0].getAtomIDs().get(0));
    assertEquals("11", signals[7].getAtomIDs().get(0));
    // the CH2 next to oxygen (C3) comes out lowest-field and couples to the two C2 protons
    assertTrue(signals[5].getShift() > 3 && signals[5].getShift() > signals[3].getShift());
    assertEquals(2, signals[5].getJ().size());
    assertEquals("7", signals[5].getJ().get(0).getAssignment());
    assertEquals(7.0, signals[5].getJ().get(0).getCoupling(), 1e-9);
  }

  /** The service's layout and SpectrumSimulator's (empty count, couplings from column 7). */
  @Test
  public void bothTableLayoutsGiveTheSameSignal() {
    NMRSignal1D service = SpinusParser.parse("5\t1\t0.94\t1\t7\t3\t7.1\n")[0];
    NMRSignal1D mutated = SpinusParser.parse("5\t1\t0.94\t\t\t1\t7\td\t7.1\n")[0];
    for (NMRSignal1D s : new NMRSignal1D[] { service, mutated }) {
      assertEquals(0.94, s.getShift(), 1e-9);
      assertEquals("4", s.getAtomIDs().get(0));
      assertEquals(1, s.getJ().size());
      assertEquals("6", s.getJ().get(0).getAssignment());
      assertEquals(7.1, s.getJ().get(0).getCoupling(), 1e-9);
    }
  }

  /** What SD.nmrShiftDBPred13C posts: the molfile as a file part ("%" field). */
  @Test
  public void percentFieldIsSentAsFilePart() throws Exception {
    JSONObject post = new JSONObject();
    post.put("%Datei", PROPANOL);
    String page = new HttpFormClient().post(base + "/portal/js_pane/P-Predict;jsessionid=1", post, new JSONObject());
    assertEquals(3, page.split("tableid", -1).length - 1);
  }

  /** An empty molfile is refused by the service; the client throws, and SD returns null. */
  @Test
  public void emptyMolfileIsReportedAsFailure() throws Exception {
    JSONObject post = new JSONObject();
    post.put("molfile", "");
    try {
      new HttpFormClient().post(base + "/service/predictor", post, null);
      fail("an error status was read as an answer");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("400"));
    }
  }
}
