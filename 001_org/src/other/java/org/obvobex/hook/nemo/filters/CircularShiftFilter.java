/*
 * Rotates each sub-spectrum's y values in place by a fixed number of points through a scratch
 * buffer. A positive shift moves values left and a negative one moves them right, and a status
 * record is appended to jsonResult when one is attached.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs a circular shift of all sub-spectra by a given number of points.
 */
public class CircularShiftFilter extends SpectraFilter {
  /**
   * how much do we have to shift the spectra
   */
  private int circularShift;

  /**
   * Create new circular shift filter.
   * 
   * @param cShift number of points to shift
   */
  public CircularShiftFilter(final int cShift) {
    super();
    circularShift = cShift;
  }

  @Override
  public void apply(final SpectraData sd) {
    // With 5 points and a shift of 2, [a,b,c,d,e] becomes [c,d,e,a,b]. This branch has no size
    // check, so the shift must not exceed the number of points.
    if (circularShift > 0) {
      final int size = sd.getNbPoints();
      // One buffer is reused for every sub-spectrum because each pass overwrites it completely.
      final double[] t = new double[size];
      final int nbSubSpectrs = sd.getNbSubSpectra();
      for (int i = 0; i < nbSubSpectrs; i++) {
        final double[] y = sd.getSubSpectraDataY(i);
        System.arraycopy(y, circularShift, t, 0, size - circularShift);
        System.arraycopy(y, 0, t, size - circularShift, circularShift);
        System.arraycopy(t, 0, y, 0, size);
      }
    } else if (circularShift < 0) {
      // Skipped when the magnitude of the shift reaches the number of points. A shift of -2 turns
      // [a,b,c,d,e] into [d,e,a,b,c].
      if (sd.getNbPoints() + circularShift > 0) {
        final int size = sd.getNbPoints();
        final double[] t = new double[size];
        final int nbSubSpectrs = sd.getNbSubSpectra();
        for (int i = 0; i < nbSubSpectrs; i++) {
          final double[] y = sd.getSubSpectraDataY(i);
          System.arraycopy(y, size + circularShift, t, 0, -circularShift);
          System.arraycopy(y, 0, t, -circularShift, size + circularShift);
          System.arraycopy(t, 0, y, 0, size);
        }
      }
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
  public String getScriptingCommand() {
    // The command embeds the shift, so replaying it repeats the same rotation.
    return getCommandName() + "(spectraData," + circularShift + ");\r\n";
  }

  @Override
  public FilterType getFilterType() {
    return FilterType.UNKNOWN;
  }

  public int getCircularShift() {
    return circularShift;
  }

  public void setCircularShift(final int circularShift) {
    this.circularShift = circularShift;
  }
}
