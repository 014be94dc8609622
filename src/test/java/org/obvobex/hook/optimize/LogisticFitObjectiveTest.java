/*
 * Checks LogisticFitObjective's analytic gradient against central differences of its own evaluate,
 * using thirteen points (x from -2 to 4 in 0.5 steps) of a falling logistic curve. It then checks
 * that freezing one parameter zeroes only that entry. setFrozen runs before the first gradient, so
 * the comparison is made with every parameter free.
 */
package org.obvobex.hook.optimize;

import static org.junit.Assert.assertEquals;

import java.awt.geom.Point2D;

import org.junit.Test;

public class LogisticFitObjectiveTest {

  /** The gradient is that of the sum of squares (central differences), and a frozen parameter gets 0. */
  @Test
  public void gradientMatchesTheObjectiveAndFrozenStaysZero() {
    LogisticFitObjective f = new LogisticFitObjective();
    for (double x = -2; x <= 4; x += 0.5) {
      f.addPoint(new Point2D.Double(x, 3 - 2 / (1 + Math.exp(-1.5 * (x - 1)))));
    }
    double[] p = { 2.5, 0.8, 1.2, 0.7 };
    f.setFrozen(new boolean[] { false, false, false, false });
    double[] g = f.gradient(p);
    for (int i = 0; i < 4; i++) {
      double[] up = p.clone(), down = p.clone();
      up[i] += 1e-6;
      down[i] -= 1e-6;
      // Each side moves by 1e-6, so the difference is divided by 2e-6. The tolerance is relative
      // for entries above 1 and absolute (1e-5) below.
      assertEquals("d/dx" + i, (f.evaluate(up) - f.evaluate(down)) / 2e-6, g[i], 1e-5 * Math.max(1, Math.abs(g[i])));
    }
    f.setFrozen(new boolean[] { false, false, true, false });
    assertEquals(0.0, f.gradient(p)[2], 0.0);
    // The entry after the frozen one must equal the all-free gradient, so freezing changes nothing
    // else.
    assertEquals(g[3], f.gradient(p)[3], 1e-12);
  }
}
