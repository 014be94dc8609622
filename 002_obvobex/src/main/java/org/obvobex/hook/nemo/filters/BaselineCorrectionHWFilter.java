/*
 * Removes a baseline from spectra by subtracting a curve that BaselineCorrection computes from a
 * wavelet scale and a Whittaker lambda. When no scale was given, apply first fills in defaults.
 * For data type 1 it corrects the single real row; otherwise it flattens every sub-spectrum into
 * one row-major array for the 2D routine. Both parameters stay in the fields after apply, so
 * getScriptingCommand reports the values actually used.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.math.peakdetection.BaselineCorrection;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Baseline correction based on Haar wavelets and Whittaker smoothing
 */

public class BaselineCorrectionHWFilter extends SpectraFilter
{

	public static boolean DEBUG = false;
	private double whittakerLambda = Double.NEGATIVE_INFINITY;
	/**
	 * -1 marks the scale as not chosen; apply then picks both the scale and the lambda, replacing
	 * the negative-infinity lambda.
	 */
	private int waveletScale = -1;

	public BaselineCorrectionHWFilter()
	{
	}

	public BaselineCorrectionHWFilter(int waveletScale, double whittakerLambda)
	{
		this.whittakerLambda = whittakerLambda;
		this.waveletScale = waveletScale;
		if (DEBUG)
		{
			System.out.println("whittakerLambda=" + this.whittakerLambda + "waveletScale=" + this.waveletScale);
		}
	}

	public static double getOptimalLambda(SpectraData spectraData)
	{
		// Constant, whatever the data.
		return 10000;
	}

	/**
	 * Wavelet scale proportional to the number of points, capped at 60
	 */
	public static int getOptimalWaveletScale(SpectraData spectraData)
	{
		int nbPoints = spectraData.getNbPoints();
		if (nbPoints > 30000)
		{
			return 60;
		}
		// The scale grows linearly with the point count: 16384 points give round(32.77)+1 = 34;
		// above 30000 points the scale is fixed at 60.
		return (int) Math.round((((double) nbPoints) * 60) / 30000) + 1;
	}

	public void apply(SpectraData spectraData)
	{

		if (waveletScale == -1)
		{
			waveletScale = getOptimalWaveletScale(spectraData);
			whittakerLambda = getOptimalLambda(spectraData);
		}
		if (spectraData.getDataType() == 1)
		{
			int nbPoints = spectraData.getNbPoints();
			double[] realData = spectraData.getSubSpectraDataY(0);
			// A clone goes to the baseline routine, so realData keeps its values until the
			// subtraction below.
			double[] baseline = BaselineCorrection.haarWhittakerBaselineCorrection(realData.clone(), waveletScale, whittakerLambda);

			for (int i = 0; i < nbPoints; i++)
			{
				realData[i] = realData[i] - baseline[i];
			}
			spectraData.setActiveElement(0);
			spectraData.resetMinMax();
		}
		else
		{

			// Any other data type overwrites both parameters, including values set by the caller,
			// and these values persist into later commands.
			this.waveletScale = 2;
			this.whittakerLambda = 100;
			baseline2D(spectraData);
		}

		if (this.jsonResult != null)
		{
			JSONObject result = new JSONObject();
			try
			{
				result.put("filter", this.getScriptingCommand());
				result.put("status", "OK");
				result.put("value", 0);
				this.jsonResult.put(this.jsonResult.length(), result);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void setWhittakerLambda(double whittakerLambda)
	{
		this.whittakerLambda = whittakerLambda;
	}

	public void setWaveletScale(int waveletScale)
	{
		this.waveletScale = waveletScale;
	}

	public String getScriptingCommand()
	{

		String command;

		command = getCommandName() + "(spectraData," + this.waveletScale + "," + this.whittakerLambda + ");\r\n";

		return command;
	}

	public boolean isApplicable(SpectraData spectraData)
	{
		if (spectraData != null && spectraData.getDataType() == 1)
		{
			return true;
		}
		return false;
	}

	public FilterType getFilterType()
	{
		return FilterType.BASELINE;
	}
	
	public SpecificFilterType getSpecificFilterType() {
		return SpecificFilterType.BASELINE_HAAR_WHITTAKER;
	}

	private void baseline2D(SpectraData spectraData)
	{
		/*
		 * First we allocate some memory...
		 */
		int nbSpectra = spectraData.getNbSubSpectra();

		int rowLength = spectraData.getNbPoints();
		// Row r, column c sits at r*rowLength+c; with 1024 points, row 3 column 5 is index 3077.
		int dataSize = nbSpectra * rowLength;
		double[] data = new double[dataSize];
		/*
		 * Next we copy to avoid over-modifying the original data...
		 */
		for (int rows = 0; rows < nbSpectra; rows++)
		{

			spectraData.setActiveElement(rows);
			int copyStartPosition = rows * rowLength;
			for (int columns = 0; columns < rowLength; columns++)
			{

				// getY reads from the active sub-spectrum, so setActiveElement must come first.
				data[copyStartPosition + columns] = spectraData.getY(columns);
			}
		}
		/*
		 * And compute...
		 */

		double[] baseline = BaselineCorrection.haarWhittakerBaselineCorrection2D(data, nbSpectra, rowLength, waveletScale, whittakerLambda);

		/*
		 * Put the corrected spectra back to the spectraData
		 */
		int columnPosition;
		int rowPosition;
		double y;
		for (int rows = 0; rows < nbSpectra; rows++)
		{

			spectraData.setActiveElement(rows);
			spectraData.resetMinMax();
			rowPosition = rows * rowLength;
			for (columnPosition = 0; columnPosition < rowLength; columnPosition++)
			{
				/* Spectrum - baseline */
				y = data[rowPosition + columnPosition] - baseline[rowPosition + columnPosition];
				spectraData.setYPoint(columnPosition, y);

			}

		}

	}

}
