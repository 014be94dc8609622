/*
 * Replaces each sub-spectrum's y values with the sliding dot product of the data and the filter
 * array. Reads outside the data are clamped to the edge values. It then adjusts firstX, lastX and
 * any stored x array so the shorter output stays aligned with the centres of its windows. Centered
 * mode keeps the length; otherwise the output has |n - m| + 1 points.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Correlates each sub-spectrum with a filter array.
 */
public class CorrelationFilter extends SpectraFilter {

  /**
   * filter array
   */
  private double[] filter;

  /**
   * is data to be centered
   */
  private boolean centered = false;

  public CorrelationFilter(final double[] f) {
    super();
    filter = f;
  }

  public CorrelationFilter(final double[] f, final boolean b) {
    super();
    filter = f;
    centered = b;
  }

  /**
   * Correlates every sub-spectrum with the filter and updates the x range accordingly.
   * 
   * @param sd the Spectra
   */
  @Override
  public void apply(final SpectraData sd) {
    // With 10 points and a 3-tap filter, non-centred mode yields 8 values starting at window 0.
    // Centred mode yields 10 values with the first window starting at -1.
    int start;
    int maxs;
    final int subSpectraCount = sd.getNbSubSpectra();

    final int maxf = filter.length;

    for (int i = 0; i < subSpectraCount; i++) {
      sd.setActiveElement(i);
      int a = 0;
      final double[] y1 = sd.getSubSpectraDataY(i);
      final int maxArray = y1.length;
      double[] oldSignal;

      if (centered) {
        oldSignal = new double[y1.length];
        start = -maxf / 2;
      } else {
        oldSignal = new double[Math.abs(y1.length - filter.length) + 1];

        start = 0;
      }
      maxs = oldSignal.length;

      for (int i2 = 0; i2 < maxs; i2++, start++) {
        double sum = 0;

        for (int j2 = 0; j2 < maxf; j2++) {
          // Indices before the start or past the end reuse the first or last sample, which keeps
          // edge windows full-length.
          if (start + j2 < 0) {
            sum += y1[0] * filter[j2];
          } else if (start + j2 >= maxArray) {
            sum += y1[maxArray - 1] * filter[j2];
          } else {
            sum += y1[start + j2] * filter[j2];
          }
        }
        oldSignal[a++] = sum;
      }
      sd.setSubSpectraDataY(i, oldSignal);
      // The spacing is taken from the old x range and point count, before setNbPoints changes
      // them.
      final double dx = (sd.getLastX() - sd.getFirstX()) / (sd.getNbPoints() - 1);

      if (oldSignal.length != maxArray) {
        // Odd filters trim the same number of points from each end, and even ones trim one fewer
        // at the end. With m=3, one point goes from each end. With m=4, firstX moves 2 points and
        // lastX 1, a total of m-1=3.
        final double firstPointsDiscarded = Math.ceil((filter.length - 1) / 2.);
        sd.setFirstX(sd.getFirstX() + (dx * firstPointsDiscarded));

        if (maxf % 2 == 0) {
          sd.setLastX(sd.getLastX() - (dx * (firstPointsDiscarded - 1)));
        } else {
          sd.setLastX(sd.getLastX() - (dx * firstPointsDiscarded));
        }

        sd.setNbPoints(oldSignal.length);
      }
      if (maxf % 2 == 0) {
        // An even window's centre falls between two samples, so both ends move back by half a
        // spacing.
        sd.setFirstX((sd.getFirstX() * 2 - dx) / 2.);
        sd.setLastX((sd.getLastX() * 2 - dx) / 2.);
      }
      // A stored x array is cut like the y array, each kept x at the centre of its window, so
      // peaks keep their own positions.
      final double[] oldX = sd.getSubSpectraDataX(i);
      // The maxArray >= maxf test keeps i2 + maxf/2 inside oldX. The last output index, n-m, plus
      // m/2 stays at or below n-1.
      if (oldX != null && oldSignal.length != maxArray && maxArray >= maxf) {
        final double[] x = new double[oldSignal.length];
        for (int i2 = x.length - 1; i2 >= 0; i2--) {
          // Averages the two middle x values of the window; for an odd filter both indices are the
          // same point.
          x[i2] = (oldX[i2 + (maxf - 1) / 2] + oldX[i2 + maxf / 2]) / 2;
        }
        sd.setSubSpectraDataX(i, x);
      }

      sd.resetMinMax();

      sd.updateDefaults();
      sd.updateY();
    }
    if (jsonResult != null) {

      final JSONObject jo = new JSONObject();
      try {
        jo.put("filter", getScriptingCommand());
        jo.put("status", "OK");
        jo.put("value", 0);
        jsonResult.put(jsonResult.length(), jo);
      } catch (final JSONException e) {
        e.printStackTrace();
      }

    }
  }

  @Override
  public FilterType getFilterType() {
    return FilterType.UNKNOWN;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getScriptingCommand() {
    // The filter coefficients are written as a JSON array, so the command can rebuild the same
    // filter.
    JSONArray tmpS = null;
    try {
      tmpS = new JSONArray(filter);
    } catch (final JSONException e) {
      e.printStackTrace();
    }
    return getCommandName() + "(spectraData," + tmpS + ");\r\n";
  }

  /**
   * Always applicable.
   * 
   * @param sd
   * @return
   */
  @Override
  public boolean isApplicable(final SpectraData sd) {
    // Accepts any data, including data of any type.
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean satisfyPrerequisites(final SpectraData sd) {
    return true;
  }

  /**
   * getter for filter
   * 
   * @return
   */
  public double[] getFilter() {
    return filter;
  }

  /**
   * Setter Filter
   * 
   * @param filter
   */
  public void setFilter(final double[] filter) {
    this.filter = filter;
  }

}
