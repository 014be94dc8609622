package org.obvobex.hook;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.NMRSignal1D;

public class NmrSignalParserTest {

  @Test
  public void publishedPeakListGivesOneSignalPerEntry() {
    NMRSignal1D[] signals = new NmrSignalParser()
        .parseSpectrum("1H NMR (400 MHz, CDCl3) \u03b4 7.26 (s, 1H), 3.71 (t, J = 6.5 Hz, 2H)");
    assertEquals(2, signals.length);
    assertEquals(7.26, signals[0].getShift(), 1e-9);
    assertEquals("s", signals[0].getMultiplicity());
    assertEquals(1, signals[0].getIntegral(), 1e-9);
    assertEquals(0, signals[0].getJ().size());
    assertEquals(3.71, signals[1].getShift(), 1e-9);
    assertEquals("t", signals[1].getMultiplicity());
    assertEquals(2, signals[1].getIntegral(), 1e-9);
    assertEquals(6.5, signals[1].getJ().get(0).getCoupling(), 1e-9);
    assertEquals(Nucleus.NUC_1H, signals[1].getNucleus());
    assertEquals(4e8, signals[1].getObserve(), 1e-3);
  }

  /** A range, a decimal comma, a 13C header and a numeric assignment (atom ID from 0). */
  @Test
  public void rangesCommasNucleusAndAssignment() {
    NMRSignal1D[] signals = new NmrSignalParser()
        .parseSpectrum("13C NMR (100 MHz, DMSO): 128,5 (d, 3), 20.1-21.3 (m)");
    assertEquals(2, signals.length);
    assertEquals(Nucleus.NUC_13C, signals[0].getNucleus());
    assertEquals(1e8, signals[0].getObserve(), 1e-3);
    assertEquals(128.5, signals[0].getShift(), 1e-9);
    assertEquals(2, signals[0].getReferenceAtomID());
    assertEquals(20.1, signals[1].getStartX(), 1e-9);
    assertEquals(21.3, signals[1].getEndX(), 1e-9);
  }

  /** Text with no number gives the parser's "unreadable" shift, -99999. */
  @Test
  public void malformedTextGivesUnreadableShift() {
    NMRSignal1D[] signals = new NmrSignalParser().parseSpectrum("no peaks here");
    assertEquals(1, signals.length);
    JSONObject json = signals[0].toJSON();
    assertEquals(-99999, json.getDouble("delta1"), 1e-9);
  }
}
