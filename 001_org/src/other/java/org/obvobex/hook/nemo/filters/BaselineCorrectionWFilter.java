package org.obvobex.hook.nemo.filters;

import java.awt.Point;
import java.util.Arrays;
import java.util.Vector;

import org.obvobex.hook.peaks.detect.WhittakerSmoother;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs the baseline correction of the first sub-spectrum with a Whittaker smoother. The ranges,
 * given as pairs of point indices, are marked in the mask used for the fit.
 */
public class BaselineCorrectionWFilter extends SpectraFilter {
  /**
   * vector of ranges: one point (start, end) for each range
   */
  private Vector ranges = null;

  /**
   * smoothing parameter of the Whittaker baseline fit
   */
  private double whittakerLambda = 1e4;

  public BaselineCorrectionWFilter() {
    super();
    ranges = new Vector();
  }

  /**
   * 
   * @param lambda Whittaker smoothing parameter
   */
  public BaselineCorrectionWFilter(final double lambda) {
    super();
    ranges = new Vector();
    whittakerLambda = lambda;
  }

  /**
   * 
   * @param lambda Whittaker smoothing parameter
   * @param ranges2 comma separated list of start and end indices
   */
  public BaselineCorrectionWFilter(final double lambda, final String ranges2) {
    super();

    whittakerLambda = lambda;
    // ranges2 must hold an even number of integers as start,end pairs. An odd count makes tst[i +
    // 1] throw ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
    // getScriptingCommand writes this format, so a script line rebuilds the same ranges.
    final String[] tst = ranges2.trim().length() == 0 ? new String[0] : ranges2.split(",");
    ranges = new Vector(tst.length / 2);

    for (int i = 0; i < tst.length; i += 2) {
      final Point p = new Point(Integer.parseInt(tst[i].trim()), Integer.parseInt(tst[i + 1].trim()));
      ranges.add(p);
    }
  }

  @Override
  public void apply(final SpectraData sd) {
    final int size = sd.getNbPoints();
    final int[] mask = new int[size];
    Arrays.fill(mask, 0);
    for (int i = 0; i < ranges.size(); i++) {
      // Ranges are inclusive and clipped to the spectrum: (5, 9) marks points 5 to 9. After
      // clipping the start must not exceed end + 1, or Arrays.fill throws
      // IllegalArgumentException.
      Arrays.fill(mask, Math.max(((Point) ranges.elementAt(i)).x, 0), Math.min(((Point) ranges.elementAt(i)).y + 1, size), 1);
    }

    // Only the first sub-spectrum is corrected.
    final double[] y = sd.getSubSpectraDataY(0);
    final double[] z3 = WhittakerSmoother.smooth(y, mask, whittakerLambda);

    for (int i = 0; i < size; i++) {
      y[i] -= z3[i];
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
  public String getFilterName() {
    return null;
  }

  @Override
  public FilterType getFilterType() {
    return FilterType.BASELINE;
  }

  @Override
  public String getScriptingCommand() {
    String rangesS = "";

    for (int i = 0; i < ranges.size(); i++) {
      if (i > 0) {
        rangesS += ",";
      }
      rangesS += ((Point) ranges.elementAt(i)).x + "," + ((Point) ranges.elementAt(i)).y;
    }

    return getCommandName() + "(spectraData," + whittakerLambda + ",'" + rangesS + "');\r\n";
  }

  @Override
  public boolean isApplicable(final SpectraData sd) {
    if (sd.getDataType() == 1) {
      return true;
    }
    return false;
  }

  public double getWhittakerLambda() {
    return whittakerLambda;
  }

  public void setWhittakerLambda(final double whittakerLambda) {
    this.whittakerLambda = whittakerLambda;
  }

  /**
   * 
   * @param startPeak
   * @param endPeak
   */
  public void addRange(final int startPeak, final int endPeak) {

    final Point p = new Point(startPeak, endPeak);
    ranges.add(p);
  }

  /**
   * 
   * @param peaks pairs of start and end indices
   */
  public void addRanges(final int[] peaks) {

    // An odd-length array drops its last value: five values give two ranges.
    for (int i = 0; i < (peaks.length / 2); i++) {
      final Point p = new Point(peaks[2 * i], peaks[2 * i + 1]);
      ranges.add(p);
    }

  }

  @Override
  public SpecificFilterType getSpecificFilterType() {
    return SpecificFilterType.BASELINE_WHITTAKER;
  }

}
