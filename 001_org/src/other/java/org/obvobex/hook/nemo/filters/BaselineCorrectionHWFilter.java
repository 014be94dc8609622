/*
 * Subtracts an estimated baseline from spectra in one of two ways, chosen in apply by the data
 * type. For type 1, the first sub-spectrum is handed to TaskSlot.interpolate with the wavelet
 * scale and lambda. For other types, every sub-spectrum is packed into one row-major array and
 * process fits a baseline first along each sub-spectrum and then along each point column. Each fit
 * takes a signal mask from SignalDetector applied to a Haar transform and passes it to
 * WhittakerSmoother. The scale and lambda are kept on the instance, and getScriptingCommand
 * reports whatever values apply last stored there.
 */
package org.obvobex.hook.nemo.filters;

import app.workpool.TaskSlot;
import org.obvobex.hook.peaks.detect.SignalDetector;
import org.obvobex.hook.peaks.detect.WhittakerSmoother;
import org.obvobex.hook.peaks.wavelet.HaarTransform;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs the baseline correction for 1D or 2D spectra. A Haar wavelet transform is used to separate
 * the signal from the noise, then the baseline is fit with a Whittaker smoother.
 */
public class BaselineCorrectionHWFilter extends SpectraFilter {

  /**
   * Only read by apply; it is replaced there only when waveletScale is still -1, so otherwise it
   * stays as set here, by the constructor or by the setter.
   */
  private double whittakerLambda = Double.NEGATIVE_INFINITY;

  /**
   * -1 means no scale was given, and apply then picks both the scale and lambda from the data.
   */
  private int waveletScale = -1;

  public static boolean DEBUG = false;

  public BaselineCorrectionHWFilter() {
    super();
  }

  /**
   * 
   * @param scale wavelet scale
   * @param lambda Whittaker smoothing parameter
   */
  public BaselineCorrectionHWFilter(final int scale, final double lambda) {
    // A scale other than -1 makes apply use these two values as given on the type 1 path.
    whittakerLambda = lambda;
    waveletScale = scale;
    if (DEBUG) {
      System.out.println("whittakerLambda=" + whittakerLambda + "waveletScale=" + waveletScale);
    }
  }

  /**
   * Takes no account of the data: every spectrum gets 10000.
   */
  public static double getOptimalLambda(final SpectraData sd) {
    return 10000;
  }

  /**
   * Scales with the number of points: 15000 points gives round(30)+1 = 31, and 30000 gives 61.
   * Above 30000 the result is capped at 60.
   */
  public static int getOptimalWaveletScale(final SpectraData sd) {

    final int np = sd.getNbPoints();
    if (np > 30000) {
      return 60;
    }
    return (int) Math.round(np * 60. / 30000.) + 1;
  }

  @Override
  public void apply(final SpectraData sd) {

    Integer ws = null;
    Double wl = null;

    // Writes the chosen defaults back to the fields, so later applies and getScriptingCommand use
    // the same values.
    if (waveletScale == -1) {
      ws = getOptimalWaveletScale(sd);
      waveletScale = ws.intValue();
      wl = getOptimalLambda(sd);
      whittakerLambda = wl.doubleValue();
    }

    if (sd.getDataType() == 1) {
      final int np = sd.getNbPoints();
      final double[] y = sd.getSubSpectraDataY(0);

      // interpolate gets a copy, so y itself changes only in the subtraction loop below.
      final double[] z3 = TaskSlot.interpolate(y.clone(), waveletScale, whittakerLambda);

      for (int i = 0; i < np; i++) {
        y[i] -= z3[i];
      }
      sd.setActiveElement(0);
      sd.resetMinMax();
    } else {

      // The 2D path always uses scale 2 and lambda 100 and overwrites the fields, so the scripting
      // command then reports these values.
      waveletScale = 2;
      whittakerLambda = 100;
      final BaselineCorrectionHWFilter f = this;


      final SpectraData fff = sd;
      final int nSpectra = fff.getNbSubSpectra();
      final int nPoints = fff.getNbPoints();
      // Sub-spectrum n, point p is stored at n*nPoints+p. With 4 points, sub-spectrum 2, point 1
      // lands at 9.
      final double[] yArray = new double[nPoints * nSpectra];

      for (int n = 0; n < nSpectra; ++n) {
        fff.setActiveElement(n);
        for (int np = 0; np < nPoints; ++np) {
          yArray[n * nPoints + np] = fff.getY(np);
        }
      }

      final double[] z3 = f.process(yArray, nPoints, nSpectra, waveletScale, whittakerLambda);


      for (int n = 0; n < nSpectra; ++n) {
        fff.setActiveElement(n);
        fff.resetMinMax();
        for (int np = 0; np < nPoints; ++np) {
          // Each point is written back as its original value minus the combined baseline at the
          // same flat index.
          fff.setYPoint(np, yArray[n * nPoints + np] - z3[n * nPoints + np]);
        }

      }

    }
    // When a result list is attached, an OK record carrying the scripting command is appended at
    // its end.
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

  /**
   * Computes the baseline of 2D data stored row by row (nPoints values for each of the nSpectra
   * sub-spectra), fitting first along each sub-spectrum and then along each column.
   */
  private double[] process(final double[] data, final int nPoints, final int nSpectra, final int scale, final double lambda) {
    System.currentTimeMillis();
    // Holds the data minus the fits found so far, and at the end it is turned into the baseline.
    final double[] residual = new double[data.length];
    double[] row = new double[nPoints];
    for (int n = 0; n < nSpectra; n++) {
      System.arraycopy(data, n * nPoints, row, 0, nPoints);
      // The mask marks which points of the row count as signal and which as baseline for the
      // smoother.
      final int[] rowMask = SignalDetector.detect(HaarTransform.transform(row, scale));
      int last = rowMask.length - 1;
      // trailing zeros of the mask are set to one
      while (rowMask[last] == 0) {
        rowMask[last--] = 1;
      }
      row = WhittakerSmoother.smooth(row, rowMask, lambda);
      for (int np = 0; np < nPoints; np++) {
        // The row fit is taken out before the column pass, so columns are fitted only to what the
        // rows left.
        residual[n * nPoints + np] = data[n * nPoints + np] - row[np];
      }
    }
    double[] column = new double[nSpectra];
    // Walks each point column across the sub-spectra with a stride of nPoints through the
    // residual.
    for (int np = 0; np < nPoints; np++) {
      int index = np;
      for (int n = 0; n < nSpectra; n++) {
        column[n] = residual[index];
        index += nPoints;
      }
      final int[] columnMask = SignalDetector.detect(HaarTransform.transform(column, scale));
      int last = columnMask.length - 1;
      while (columnMask[last] == 0) {
        columnMask[last--] = 1;
      }
      column = WhittakerSmoother.smooth(column, columnMask, lambda);
      index = np;
      for (int n = 0; n < nSpectra; n++) {
        // After this step residual = data - rowFit - columnFit at each point.
        residual[index] -= column[n];
        index += nPoints;
      }
    }
    // the baseline is the data minus what remains after both fits
    for (int i = 0; i < residual.length; i++) {
      // data - (data - rowFit - columnFit) leaves rowFit + columnFit, which is the returned
      // baseline.
      residual[i] = data[i] - residual[i];
    }
    System.currentTimeMillis();
    return residual;
  }

  public void setWhittakerLambda(final double whittakerLambda) {
    this.whittakerLambda = whittakerLambda;
  }


  public void setWaveletScale(final int waveletScale) {
    this.waveletScale = waveletScale;
  }

  @Override
  public String getScriptingCommand() {
    return getCommandName() + "(spectraData," + waveletScale + "," + whittakerLambda + ");\r\n";
  }

  /**
   * Accepts only data type 1, although apply also has a path for other types.
   */
  @Override
  public boolean isApplicable(final SpectraData sd) {
    if (sd == null) {
      return false;
    }
    return sd.getDataType() == 1;
  }

  @Override
  public FilterType getFilterType() {
    return FilterType.BASELINE;
  }

  @Override
  public SpecificFilterType getSpecificFilterType() {
    return SpecificFilterType.BASELINE_HAAR_WHITTAKER;
  }

}
