/*
 * Fits a Whittaker baseline to the first real sub-spectrum and subtracts it in place. Index ranges
 * are held as Points, with x the inclusive start and y the inclusive end. apply turns them into a
 * 0/1 mask, which TridiagonalSolver receives along with the lambda. Ranges come from a comma list,
 * addRange or addRanges, and getScriptingCommand writes them back in the same comma form.
 */
package org.obvobex.hook.nemo.filters;

import java.awt.Point;
import java.util.Arrays;
import java.util.Vector;

import org.obvobex.hook.TridiagonalSolver;
import org.obvobex.hook.nemo.SpectraData;
import org.json.JSONException;
import org.json.JSONObject;

public class BaselineCorrectionWFilter extends SpectraFilter
{
	/**
	 * A raw Vector of java.awt.Point; every reader casts each element back to Point.
	 */
	private Vector ranges = null;
	private double whittakerLambda = 10000;

	public BaselineCorrectionWFilter()
	{
		ranges = new Vector();
	}

	public BaselineCorrectionWFilter(double lambdaValue)
	{
		ranges = new Vector();
		whittakerLambda = lambdaValue;
	}

	public BaselineCorrectionWFilter(double lambdaValue, String ranges)
	{
		whittakerLambda = lambdaValue;
		String[] rangesVector = ranges.split(",");
		this.ranges = new Vector(rangesVector.length / 2);
		for (int i = 0; i < rangesVector.length; i += 2)
		{
			// Pairs consecutive entries: "10,20,50,60" gives (10,20) and (50,60). An odd count
			// throws ArrayIndexOutOfBoundsException, and a non-number throws
			// NumberFormatException.
			Point aux = new Point(Integer.parseInt(rangesVector[i].trim()), Integer.parseInt(rangesVector[i + 1].trim()));
			this.ranges.add(aux);
		}
	}

	public void apply(SpectraData spectraData)
	{
		int nbPoints = spectraData.getNbPoints();
		int[] mask = new int[nbPoints];
		Arrays.fill(mask, 0);
		for (int counter = 0; counter < ranges.size(); counter++)
		{
			// Clamping keeps each range inside the array, and range (10,20) marks indices 10 to
			// 20. A range whose start lies past its clamped end, such as a reversed one, makes
			// Arrays.fill throw IllegalArgumentException.
			Arrays.fill(mask, Math.max(((Point) ranges.elementAt(counter)).x, 0), Math.min(((Point) ranges.elementAt(counter)).y + 1,
					nbPoints), 1);
		}
		double[] realData = spectraData.getSubSpectraDataY(0);
		double[] baseline = TridiagonalSolver.solveTridiagonal(realData, mask, whittakerLambda);

		for (int i = 0; i < nbPoints; i++)
		{
			// The subtraction writes straight into the array returned by getSubSpectraDataY.
			realData[i] = realData[i] - baseline[i];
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

	public String getFilterName()
	{

		return null;
	}

	public FilterType getFilterType()
	{
		return FilterType.BASELINE;
	}

	public String getScriptingCommand()
	{

		String command;

		String rangesValues = "";
		for (int i = 0; i < ranges.size(); i++)
		{
			if (i > 0)
			{
				rangesValues += ",";
			}
			// Produces the same comma list that the string constructor parses.
			rangesValues += ((Point) ranges.elementAt(i)).x + "," + ((Point) ranges.elementAt(i)).y;
		}

		command = getCommandName() + "(spectraData," + this.whittakerLambda + ",'" + rangesValues + "');\r\n";
		return command;
	}

	public boolean isApplicable(SpectraData spectraData)
	{

		if (spectraData.getDataType() == 1)
		{
			return true;
		}

		return false;
	}

	public double getWhittakerLambda()
	{
		return whittakerLambda;
	}

	public void setWhittakerLambda(double whittakerLambda)
	{
		this.whittakerLambda = whittakerLambda;
	}

	public void addRange(int rangeStart, int rangeEnd)
	{
		ranges.add(new Point(rangeStart, rangeEnd));
	}

	public void addRanges(int[] rangesArray)
	{
		// An array of odd length drops its last value.
		int nbRanges = rangesArray.length / 2;
		for (int counter = 0; counter < nbRanges; counter++)
		{
			ranges.add(new Point(rangesArray[2 * counter], rangesArray[2 * counter + 1]));
		}
	}

	public SpecificFilterType getSpecificFilterType()
	{
		return SpecificFilterType.BASELINE_WHITTAKER;
	}

}
