/*
 * Turns a peak list into a continuous spectrum by summing Lorentzian line shapes onto a grid of
 * points. The constructor fixes the mode. Mode 1 builds a fresh evenly spaced grid on each apply,
 * and mode 2 takes its grid from a spectrum given at construction. apply copies the peaks out and
 * installs the grid as sub-spectrum 0. It then walks outwards from each peak in both directions,
 * adding the line shape until it falls below one percent of the peak height.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Semi defined Lorentz-function
 */
public class LorentzienFilter extends SpectraFilter
{

   private double peakWidth;
   private int nbPoints;
   /**
    * Grid bounds and spacing: set once by the mode 2 constructor, recomputed on every apply in
    * mode 1.
    */
   private double firstX, lastX, step;

   // 1: fixed number of points, 2: pregenerated points
   private int mode = 0;

   // Y and X values of the generated spectrum
   private double[] ys, xs;

   /**
    * Each constructor sets the mode of its own instance, which decides which branch apply takes.
    */
   public LorentzienFilter(int nbPoints, double peakWidth) {
      mode = 1;
      this.nbPoints = nbPoints;
      this.peakWidth = peakWidth;
   }

   /**
    * Mode 2 copies the X positions of the given spectrum as the grid and zeroes the matching Y
    * array, so apply does not rebuild them.
    */
   public LorentzienFilter(SpectraData spectraData, double peakWidth) {
      mode = 2;
      nbPoints = spectraData.getNbPoints();
      firstX = spectraData.getFirstX();
      lastX = spectraData.getLastX();
      step = (lastX - firstX) / (nbPoints - 1);
      ys = new double[nbPoints];
      xs = new double[nbPoints];
      for (int i = 0; i < nbPoints; i++) {
         ys[i] = 0;
         xs[i] = spectraData.getX(i);
      }
      this.peakWidth = peakWidth;
   }

   /**
    * This constructor uses mode 1, a fixed number of points.
    */
   public LorentzienFilter(JSONObject json) {
      // Defaults are set before parsing, so a missing key or a JSONException keeps them; an
      // exception while reading nbPoints also skips the peakWidth lookup.
      mode = 1;
      this.peakWidth = 0.1;
      this.nbPoints = 16384;
      try {
         if (json.has("nbPoints")) {
            this.nbPoints = json.getInt("nbPoints");
         }
         if (json.has("peakWidth")) {
            this.peakWidth = json.getDouble("peakWidth");
         }
      }
      catch (JSONException e) {
         e.printStackTrace();
      }
   }

   @Override
   public void apply(SpectraData spectraData) {
      double x, peakE;

      if (mode == 1) {
         firstX = spectraData.getFirstX();
         lastX = spectraData.getLastX();
         ys = new double[nbPoints];
         xs = new double[nbPoints];
         // Example: firstX 0, lastX 10 and nbPoints 11 give step 1 and xs 0, 1, ..., 10, with all
         // ys zero; nbPoints 1 divides by zero, which for doubles gives infinity or NaN rather
         // than an exception.
         step = (lastX - firstX) / (nbPoints - 1);
         x = firstX;
         for (int i = 0; i < nbPoints; i++) {
            ys[i] = 0;
            xs[i] = x;
            x += step;
         }
      }

      // half the full width at half maximum is the Lorentzian half-width. Example: peakWidth 0.1
      // gives 0.05.
      double stdDev = peakWidth / 2;

      double[] spX, spY;
      // Every input point is treated as one peak; they are copied out first because the write-back
      // below replaces the spectrum's data.
      int nbPeaks = spectraData.getNbPoints();
      spX = new double[nbPeaks];
      spY = new double[nbPeaks];

      for (int i = 0; i < nbPeaks; i++) {
         spX[i] = spectraData.getX(i);
         spY[i] = spectraData.getY(i);
      }
      // Write back the values to the spectraData
      spectraData.setFirstX(firstX);
      spectraData.setLastX(lastX);
      spectraData.setNbPoints(nbPoints);
      spectraData.setSubSpectraDataX(0, xs);
      spectraData.setSubSpectraDataY(0, ys);
      spectraData.setDataClass(1);

      // Read after the write-back, so the interval is taken once the new grid is installed.
      double freq = spectraData.getInterval();
      int pointsEachDir = nbPoints;
      // Add the Lorentzian value for each peak
      for (int i = 0; i < spX.length; i++) {
         // from the peak upwards
         boolean go = true;
         // The cast truncates: with firstX 0 and interval 0.5, a peak at 1.3 starts at index 2 (x
         // = 1.0); indices outside the grid are skipped but still counted towards end.
         int idxFreq = (int) ((spX[i] - firstX) / freq);
         int end = idxFreq + pointsEachDir;
         for (int idx = idxFreq; idx < end && go; idx++) {
            if (idx >= 0 && idx < nbPoints) {
               x = idx * freq + firstX;
               peakE = spY[i] * stdDev
                     / Math.PI
                     / ((x - spX[i]) * (x - spX[i]) + stdDev * stdDev);
               // The centre value is height/(pi*stdDev): height 1 and stdDev 0.05 give 6.37, and
               // the walk stops about 1.26 away, where the value drops under 0.01. A zero height
               // never stops early, since 0 < 0 is false.
               if (peakE < spY[i] / 100.0) {
                  go = false;
               } else {
                  spectraData.setYPoint(idx, spectraData.getY(idx) + peakE);
               }
            }
         }
         // from the peak downwards
         go = true;
         end = idxFreq - pointsEachDir;
         // Starts one below idxFreq so the starting point, already added by the upward walk, is
         // not counted twice.
         for (int idx = idxFreq - 1; idx > end && go; idx--) {
            if ((idx >= 0) && (idx < nbPoints)) {
               x = idx * freq + firstX;
               peakE = spY[i] * stdDev
                     / Math.PI
                     / ((x - spX[i]) * (x - spX[i]) + stdDev * stdDev);
               if (peakE < spY[i] / 100.0) {
                  go = false;
               } else {
                  spectraData.setYPoint(idx, spectraData.getY(idx) + peakE);
               }
            }
         }
      }

      if (jsonResult != null) {
         JSONObject filterResult = new JSONObject();
         try {
            filterResult.put("filter", getScriptingCommand());
            filterResult.put("status", "OK");
            filterResult.put("value", 0);
            jsonResult.put(jsonResult.length(), filterResult);
         }
         catch (JSONException e) {
            e.printStackTrace();
         }
      }
   }

   // **** GETTERS AND SETTERS ****
   public double getPeakWidth() {
      return peakWidth;
   }

   public void setPeakWidth(double peakWidth) {
      this.peakWidth = peakWidth;
   }

   public int getNbPoints() {
      return nbPoints;
   }

   public void setNbPoints(int nbPoints) {
      this.nbPoints = nbPoints;
   }

   @Override
   public FilterType getFilterType() {
      return FilterType.LORENTZIEN;
   }

   @Override
   public String getScriptingCommand() {
      return getCommandName() + "(spectraData," + nbPoints + ","
            + peakWidth + ");\r\n";
   }

   @Override
   public boolean isApplicable(SpectraData spectraData) {
      // True only when the data is flagged as a peak list.
      if (spectraData.isDataClassPeak()) {
         return true;
      } else {
         return false;
      }
   }

}
