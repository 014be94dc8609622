/*
 * Weights the time-domain sub-spectra of a SpectraData in place with a chosen window function.
 * apply reads $SW, $SFO1 and $TD to derive a time step. It then walks the sub-spectra two at a
 * time, as real and imaginary parts, and hands each pair to the private routine chosen by the
 * ApodizationFunction enum. That routine multiplies both arrays point by point by the same weight
 * and leaves the weights in apodizationVector, so after apply that field holds the window of the
 * last pair. Names given to the constructor or setter are mapped through the enum, and
 * getScriptingCommand writes them back using the enum's display names.
 */
package org.obvobex.hook.nemo.filters;

import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class ApodizationFilter extends SpectraFilter
{
	private static final boolean isDebug = false;
	/**
	 * NONE makes apply return without touching any data; the default constructor starts with it.
	 */
	private ApodizationFunction apodizationFunction;
	/**
	 * Read by every window: it is the decay factor per time step for the exponential, Gaussian and
	 * TRAF windows, and the phase shift in degrees for both sine bells.
	 */
	private double lineBroadening = 1;
	/**
	 * Replaced by each routine call; for TRAF it holds the plain exponential taken before the TRAF
	 * reshaping, not the final weight.
	 */
	private double[] apodizationVector;

	public ApodizationFilter(String function, double broadening)
	{
		// trim is called on the name, so a null name throws NullPointerException; an unknown name
		// gives NONE.
		setApodizationFunction(function.trim());
		setLineBroadening(broadening);
	}

	public ApodizationFilter()
	{
		apodizationFunction = ApodizationFunction.NONE;
		lineBroadening = 1;
	}

	public ApodizationFunction getApodizationFunction()
	{
		return apodizationFunction;
	}

	public void setApodizationFunction(ApodizationFunction func)
	{
		this.apodizationFunction = func;
	}

	public void setApodizationFunction(String name)
	{
		this.apodizationFunction = ApodizationFunction.getTypeFromString(name);
	}

	public void apply(SpectraData spectraData)
	{

		if (this.apodizationFunction == ApodizationFunction.NONE)
		{
			// No apodization needed
			return;
		}

		/**
		 * Time step derived from the sweep width ($SW) and the spectrometer
		 * frequency ($SFO1)
		 */

		double acquisitionTime = 1 / (spectraData.getParamDouble("$SW", 0) * 2 * spectraData.getParamDouble("$SFO1", 0));
		// $TD falls back to the point count. For example, a time step of 0.0001 with 16384 points
		// gives about 1.64, which TRAF uses as the total acquisition length. If $SW or $SFO1 falls
		// back to 0, the time step above becomes infinite rather than throwing.
		double aquisitionTimeDomainPoints = acquisitionTime * spectraData.getParamInt("$TD", spectraData.getNbPoints());

		// Pairs are counted with integer division, so with 5 sub-spectra only (0,1) and (2,3) are
		// weighted and index 4 is left as it is.
		int nbSpectra = spectraData.getNbSubSpectra();

		double notApodizedReal[][] = new double[2][]; // used for the parts of
		// TPPI
		// expanded

		for (int counter = 0; counter < nbSpectra / 2; counter++)
		{ // Process
			// 2 subsets
			// at a
			// time
			notApodizedReal[0] = spectraData.getSubSpectraDataY(2 * counter);
			notApodizedReal[1] = spectraData.getSubSpectraDataY(2 * counter + 1);
			// The routines write the weighted values into the arrays just fetched, and nothing is
			// stored back through another call. The default branch covers NONE, which the early
			// return has already excluded.
			switch (this.apodizationFunction)
			{
				case TRAF:
					apodizeTRAF(notApodizedReal, acquisitionTime, aquisitionTimeDomainPoints);
					break;
				case EXPONENTIAL:
					apodizeExponential(notApodizedReal, acquisitionTime);
					break;
				case GAUSSIAN:
					apodizeGaussian(notApodizedReal, acquisitionTime);
					break;
				case SINE_BELL:
					apodizeSineBell(notApodizedReal);
					break;
				case SINE_BELL_SQUARED:
					apodizeSineBellSquared(notApodizedReal);
					break;
				default:
					break;

			}

		}
		// When a result log is attached, one OK record carrying the replayable command is appended
		// at the next index; a JSONException is only printed.
		if (jsonResult != null)
		{
			JSONObject result = new JSONObject();
			try
			{
				result.put("filter", this.getScriptingCommand());
				result.put("status", "OK");
				result.put("value", 0);
				jsonResult.put(jsonResult.length(), result);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	public FilterType getFilterType()
	{
		return FilterType.APODIZATION;
	}

	public String getScriptingCommand()
	{
		String command;

		// Uses the enum display name, giving for example (spectraData,'Sine Bell',1.0);
		// getTypeFromString accepts those same names, so the command rebuilds the same filter.
		command = getCommandName() + "(spectraData,'" + this.apodizationFunction.toString() + "'," + lineBroadening + ");\r\n";
		return command;
	}

	public boolean isApplicable(SpectraData spectraData)
	{
		// Only data type 2 qualifies, and apply itself does not repeat this check.
		if (spectraData.getDataType() == 2)
		{
			return true;
		}
		return false;
	}

	public boolean isUndoable()
	{
		// Weighting happens in place and no copy of the input is kept, so undo below has nothing
		// to restore.
		return false;
	}

	public void undo(SpectraData spectraData)
	{

	}

	public static String[] getAvailableFunctions()
	{

		return ApodizationFunction.getAvailableFunctions();

	}

	/*
	 * Different apodization functions. Each one weights the two given
	 * sub-spectra (real and imaginary parts) in place.
	 */

	private void apodizeExponential(double[][] spectralData, double acquitionTime)
	{
		int nbPoints = spectralData[0].length;
		double tmpReal;
		double tmpImg;
		double zValue;
		apodizationVector = new double[nbPoints];
		// The weight is exp(-lb*t*i); with lb 1 and t 0.001, point 1000 gets exp(-1), about 0.37.
		double decay = lineBroadening * acquitionTime;
		for (int counter = 0; counter < nbPoints; counter++)
		{
			zValue = Math.exp(-decay * counter);
			apodizationVector[counter] = zValue;
			// Each part is weighted by z. Both arrays must be at least as long as the first.
			tmpReal = zValue * spectralData[0][counter];
			tmpImg = zValue * spectralData[1][counter];
			spectralData[0][counter] = tmpReal;
			spectralData[1][counter] = tmpImg;
		}
	}

	private void apodizeGaussian(double[][] spectralData, double acquitionTime)
	{
		int nbPoints = spectralData[0].length;
		double tmpReal;
		double tmpImg;
		double zValue;
		double expValue;

		double decay = lineBroadening * acquitionTime;
		// Squaring lb*t makes the weight exp(-(lb*t*i)^2); with lb*t = 0.01, point 100 gets
		// exp(-1).
		expValue = decay * decay;
		apodizationVector = new double[nbPoints];

		for (int counter = 0; counter < nbPoints; counter++)
		{
			zValue = Math.exp(-expValue * counter * counter);
			apodizationVector[counter] = zValue;

			tmpReal = zValue * spectralData[0][counter];
			tmpImg = zValue * spectralData[1][counter];
			spectralData[0][counter] = tmpReal;
			spectralData[1][counter] = tmpImg;
		}
	}

	private void apodizeTRAF(double[][] notApodizedReal, double acquitionTime, double timeDomain)
	{
		double minusA;
		double b;
		double zValue;
		int nbPoints = notApodizedReal[0].length;
		double tmpReal;
		double tmpImg;
		// abs keeps both exponents negative whatever the sign of lineBroadening.
		minusA = -1 * Math.abs(lineBroadening * acquitionTime);
		b = -1 * Math.abs(lineBroadening * timeDomain);
		b = Math.exp(b);
		// b is exp(-|lb*T|) cubed, with T the total acquisition length passed from apply; it is
		// the constant added to the denominator below.
		b = Math.pow(b, 3);

		apodizationVector = new double[nbPoints];

		for (int counter = 0; counter < nbPoints; counter++)
		{
			zValue = Math.exp(counter * minusA);
			apodizationVector[counter] = zValue;
			// The weight is e^2/(e^3+b), with e the decaying exponential; at point 0, e is 1, so
			// the first weight is 1/(1+b).
			zValue = Math.pow(zValue, 2) / (Math.pow(zValue, 3) + b);
			tmpReal = zValue * notApodizedReal[0][counter];
			tmpImg = zValue * notApodizedReal[1][counter];
			notApodizedReal[0][counter] = tmpReal;
			notApodizedReal[1][counter] = tmpImg;
		}
	}

	private void apodizeSineBell(double[][] notApodizedReal)
	{

		/**
		 * Sine bell shifted by lineBroadening degrees:
		 * (sin(X + (pi - X) * t) + 1) / 2, with X the shift in radians
		 */
		int nbPoints = notApodizedReal[0].length;
		double apodizationV;
		// Steps take start from 0 to pi/2 across the points, half the span used by the squared
		// variant.
		double increments = (Math.PI / 2) / (nbPoints - 1);
		double start = 0;
		apodizationVector = new double[nbPoints];
		for (int counter = 0; counter < nbPoints; counter++)
		{
			// With lineBroadening 0 this is (sin(start)+1)/2, rising from 0.5 at the first point
			// to 1 at the last.
			apodizationV = (Math.sin(lineBroadening / 360 * 2 * Math.PI + (Math.PI - (lineBroadening / 360 * 2 * Math.PI)) * start) + 1) / 2;
			apodizationVector[counter] = apodizationV;
			double tmpReal = apodizationV * notApodizedReal[0][counter];
			double tmpImg = apodizationV * notApodizedReal[1][counter];
			notApodizedReal[0][counter] = tmpReal;
			notApodizedReal[1][counter] = tmpImg;
			start = start + increments;
		}
	}

	private void apodizeSineBellSquared(double[][] notApodizedReal)
	{

		/**
		 * See ApodizeSinebell documentation, almost the same algorithm
		 */

		int nbPoints = notApodizedReal[0].length;
		double apodizationV;

		// start runs from 0 to pi across the points.
		double increments = Math.PI / (nbPoints - 1);
		double start = 0;
		apodizationVector = new double[nbPoints];
		for (int counter = 0; counter < nbPoints; counter++)
		{

			// With lineBroadening 0 the weight is sin^2(start): 0 at both ends and 1 at the middle
			// point.
			apodizationV = Math.pow(Math.sin(lineBroadening / 360 * 2 * Math.PI + (Math.PI - (lineBroadening / 360 * 2 * Math.PI)) * start), 2);
			apodizationVector[counter] = apodizationV;
			double tmpReal = apodizationV * notApodizedReal[0][counter];
			double tmpImg = apodizationV * notApodizedReal[1][counter];
			notApodizedReal[0][counter] = tmpReal;
			notApodizedReal[1][counter] = tmpImg;
			start = start + increments;
		}

	}

	public double getLineBroadening()
	{
		return lineBroadening;
	}

	public void setLineBroadening(double lineBroadening)
	{
		this.lineBroadening = lineBroadening;
	}

	public boolean satisfyPrerequisites(SpectraData spectraData)
	{
		return BrukerSpectraFilter.applyBrukerIfNeeded(spectraData);
	}

	public void setApodizationVector(double[] apodizationVector)
	{
		// Stores the caller's array as given; the next apply replaces it.
		this.apodizationVector = apodizationVector;
	}

	public double[] getApodizationVector()
	{
		return apodizationVector;
	}

	public enum ApodizationFunction
	{
		NONE, EXPONENTIAL, GAUSSIAN, TRAF, SINE_BELL, SINE_BELL_SQUARED;

		/**
		 * These labels are what getScriptingCommand emits and getTypeFromString accepts; the
		 * trailing return is reached only by a constant that has no case.
		 */
		public final String toString()
		{
			switch (this)
			{
				case NONE:
					return "None";
				case EXPONENTIAL:
					return "Exponential";
				case GAUSSIAN:
					return "Gaussian";
				case TRAF:
					return "TRAF";
				case SINE_BELL:
					return "Sine Bell";
				case SINE_BELL_SQUARED:
					return "Sine Bell Squared";
			}
			return "";
		}

		public static ApodizationFunction getTypeFromString(String name)
		{
			// Matching is exact and case-sensitive against the display name or a short alias. Any
			// other string, including "None", yields NONE, so a misspelt name silently disables
			// weighting.
			if (name.equals("Exponential") || name.equals("exp"))
			{
				return EXPONENTIAL;
			}
			else if (name.equals("Gaussian") || name.equals("gauss"))
			{
				return GAUSSIAN;
			}
			else if (name.equals("TRAF") || name.equals("traf"))
			{
				return TRAF;
			}
			else if (name.equals("Sine Bell") || name.equals("sb"))
			{
				return SINE_BELL;
			}
			else if (name.equals("Sine Bell Squared") || name.equals("sb2"))
			{
				return SINE_BELL_SQUARED;
			}

			return NONE;
		}

		public static String[] getAvailableFunctions()
		{

			// Names follow declaration order and include "None".
			ApodizationFunction[] apodFunctions = ApodizationFunction.values();
			String[] apodFunctionsNames = new String[apodFunctions.length];

			for (int counter = 0; counter < apodFunctions.length; counter++)
			{
				apodFunctionsNames[counter] = apodFunctions[counter].toString();
			}
			return apodFunctionsNames;

		}

	}

}
