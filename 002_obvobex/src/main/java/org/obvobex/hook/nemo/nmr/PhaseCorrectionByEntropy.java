/*
 * Finds two phase values by minimising an entropy score of a two-row spectrum with a Nelder-Mead
 * simplex. The spectrum is either given as an array or subsampled from SpectraData, and it must be
 * set before getPhaseCorrection. That method configures an EntropyCalculator, derives its gamma
 * from negative intensities, and returns the optimiser's result.
 */
package org.obvobex.hook.nemo.nmr;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.optimizer.NelderMeadMethod;

public class PhaseCorrectionByEntropy
{
  double[][] nmrSpectrum = null;

  public PhaseCorrectionByEntropy()
  {
  }

  public PhaseCorrectionByEntropy(double[][] nmrSpectrum)
  {
    this.nmrSpectrum = nmrSpectrum;
  }

  public double[][] getNmrSpectrum()
  {
    return nmrSpectrum;
  }

  public void setNmrSpectrum(double[][] nmrSpectrum)
  {
    this.nmrSpectrum = nmrSpectrum;
  }

  public void setNmrSpectrum(SpectraData sp)
  {
    /* Get subsampled spectrum */
    int datCount = sp.getNbPoints() / 4;

    // Keeps every fourth point of sub-spectra 0 and 1 (k << 2 is 4k), and integer division drops
    // the tail; for example, 1026 points give 256 values taken from indices 0 to 1020.
    nmrSpectrum = new double[2][datCount];

    for (int k = 0; k < datCount; k++)
    {
      nmrSpectrum[0][k] = sp.getSubSpectraDataY(0)[k << 2];
      nmrSpectrum[1][k] = sp.getSubSpectraDataY(1)[k << 2];
    }

  }

  public double[] getPhaseCorrection(double ph0, double ph1)
  {
    EntropyCalculator sc = new EntropyCalculator();
    sc.setNDerivative(2);
    sc.setWaveletScale(40);

    sc.setNmrSpectrum(nmrSpectrum);

    int[] noise_index = sc.getBitmask();

    // Sums the squares of negative row-0 values, each weighted by the calculator's bitmask entry
    // for that index.
    double an = 0;
    for (int i = 0; i < nmrSpectrum[0].length; i++)
      if (nmrSpectrum[0][i] < 0)
      {
        double b = nmrSpectrum[0][i];
        an += b * b * noise_index[i];
      }
    // Gamma is 100 over the masked sum of squared negative values in row 0. If that sum is 0,
    // the calculator keeps its own gamma.
    double ga = 100.0 / an;
    if (an > 0)
      sc.setGamma(ga);

    NelderMeadMethod nmm = new NelderMeadMethod();

    nmm.setThreshold(1e-7);
    nmm.setDataProducer(sc);
    nmm.setMaxIterations(100);
    // The six values read as three starting pairs: the guess, and the guess shifted by one in each
    // coordinate.
    nmm.setCoordinates(new double[] { ph0, ph1, ph0, ph1 + 1, ph0 + 1, ph1 });

    double[] result = nmm.compute();

    return result;
  }

}
