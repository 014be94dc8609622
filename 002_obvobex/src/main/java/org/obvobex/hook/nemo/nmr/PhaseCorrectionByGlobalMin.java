/*
 * Estimates two phase values by finding the lowest point of spectrum element 0, reading element 1
 * at the same index, and minimising a PhaseErrorFunction built from those values. The minimisation
 * uses a Nelder-Mead simplex started at the given guess. The call leaves element 1 active on the
 * shared SpectraData.
 */
package org.obvobex.hook.nemo.nmr;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.optimizer.NelderMeadMethod;

public class PhaseCorrectionByGlobalMin
{
  SpectraData spectraData = null;

  public PhaseCorrectionByGlobalMin(SpectraData spectraData)
  {
    super();
    this.spectraData = spectraData;
  }

  public double[] getPhaseCorrection(double x, double y)
  {
    if (spectraData == null)
      return null;
    /* Get min point */
    int ind = - 1;
    double minPoint = Double.MAX_VALUE;
    int nbPoints = spectraData.getNbPoints();

    spectraData.setActiveElement(0);
    for (int k = 0; k < nbPoints; k++)
    {
      double dat;
      // Strict less-than keeps the first index when the minimum value repeats.
      if ((dat = spectraData.getY(k)) < minPoint)
      {
        minPoint = dat;
        ind = k;
      }
    }

    double min = minPoint;
    spectraData.setActiveElement(1);
    double pmin = spectraData.getY(ind);

    /* Prepare function of errors */
    PhaseErrorFunction pef = new PhaseErrorFunction(this, min, pmin, ((double) nbPoints - ind - 1.0) / nbPoints);

    // The fraction is the share of points after the minimum, e.g. 1000 points with the minimum at
    // index 249 give 750/1000 = 0.75; PhaseErrorFunction receives the same value.
    System.out.println("frac=" + (nbPoints - ind - 1) / (double) nbPoints);

    /* Optimize function now */
    NelderMeadMethod nmm = new NelderMeadMethod();

    nmm.setThreshold(1e-7);
    nmm.setDataProducer(pef);
    nmm.setMaxIterations(100);
    nmm.setCoordinates(new double[] { x, y, x, y + 1, x + 1, y });

    double[] result = nmm.compute();

    return result;
  }

}
