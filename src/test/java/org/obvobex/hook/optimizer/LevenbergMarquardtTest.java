/*
 * Samples a LorentzianDataProducer1D with parameters {0.5, 1.5, 2.0} at 80 x values from -6 to
 * 5.85 (-6 + 79 * 0.15). It checks that LevenbergMarquardt, started from {0, 1, 1}, recovers all
 * three parameters within 1e-4.
 */
package org.obvobex.hook.optimizer;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class LevenbergMarquardtTest {

  @Test
  public void recoversLorentzianParameters() {
    LorentzianDataProducer1D model = new LorentzianDataProducer1D();
    model.setParameters(new double[] {0.5, 1.5, 2.0});
    double[][] values = new double[80][2];
    for (int j = 0; j < values.length; j++) {
      values[j][0] = -6 + j * 0.15;
      // Column 0 holds x and column 1 the exact model value that the fit must reproduce.
      values[j][1] = model.getValueAt(values[j]);
    }
    double[] fitted = new LevenbergMarquardt().doCalculation(model, new double[] {0.0, 1.0, 1.0}, values);
    assertArrayEquals(new double[] {0.5, 1.5, 2.0}, fitted, 1e-4);
  }
}
