package org.obvobex.hook;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.NMRSignal1D;

public class NmrSignalParserTest {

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

  /** A shift keeps its sign, and the full stop that ends the text does not spoil the last number. */
  @Test
  public void signAndFinalFullStop() {
    NMRSignal1D[] signals = new NmrSignalParser()
        .parseSpectrum("13C NMR (101 MHz, CDCl3) \u03b4 171.1, 60.4, 21.0, 14.2.");
    assertEquals(14.2, signals[3].getShift(), 1e-9);
    signals = new NmrSignalParser().parseSpectrum("1H NMR (400 MHz, CDCl3) \u03b4 7.26 (s, 1H), \u22120.05 (s, 9H).");
    assertEquals(-0.05, signals[1].getShift(), 1e-9);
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
