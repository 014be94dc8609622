package org.obvobex.hook.nemo;

import java.io.Serializable;
import java.util.Set;

import org.obvobex.hook.DoubleParameters;
import org.obvobex.hook.TypedHashtable;

/**
 * Data structure to hold the values read from the JCAMP tags together with the
 * spectrum parameters.
 */

final class SpectrumHeader implements Serializable {

	int nbPoints, dimension;

	double firstX, lastX, interval;

	double minX, maxX, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

	// shift in X and Y values
	double shiftX = 0;
	double shiftY = 0;
	
	String xUnits, yUnits, origin;

	String title, xVariable, yVariable;

	int dataType = 0;

	int dataClass;

	/**
	 * Mode 13 gives a flag of 0 until reverseIfDescending recomputes the flag from dataType.
	 */
	ModeFlag direction = new ModeFlag(13);

	double xData[], yData[];

	DoubleParameters peakList;

	String remark = "";

	String annotation = "";

	private TypedHashtable params = new TypedHashtable();

	protected SpectrumHeader() {
		super();
		nbPoints = 0;
		dimension = 0;
		lastX = 0;
		firstX = 0;
		peakList = new DoubleParameters();
	}

	/**
	 * Return number of spectrum parameters
	 * 
	 * @return number of parameters
	 */

	final int paramCount() {
		return params.size();
	}

	/**
	 * Return names of spectrum parameters
	 * 
	 * @return names of parameters
	 */

	final Set paramNames() {
		return params.keySet();
	}

	/**
	 * Add a spectrum's parameter
	 * 
	 * @param name
	 *            parameter name
	 * @param value
	 *            parameter value
	 */

	protected final void putParam(String name, String value) {
		params.put(name, value);
	}

	protected final void putDoubleParam(String name, double value) {
		params.putDouble(name, value);
	}

	/**
	 * get the value of arbitrary string spectrum parameter
	 * 
	 * @param name
	 *            name of parameter
	 * @param def
	 *            default value of parameter
	 * @return value of parameter with the given name
	 * @see putParam
	 */

	protected final String getParam(String name, String def) {
		return params.getStringOrDefault(name, def);
	}

	/**
	 * get the value of an integer spectrum parameter
	 * 
	 * @param name
	 *            name of parameter
	 * @param def
	 *            default value of parameter
	 * @return value of parameter with the given name
	 */

	protected final int getIntParam(String name, int def) {
		return params.getInt(name, def);
	}

	/**
	 * get the value of a double spectrum parameter
	 * 
	 * @param name
	 *            name of parameter
	 * @param def
	 *            default value of parameter
	 * @return value of parameter with the given name
	 */

	protected final double getDoubleParam(String name, double def) {
		return params.getDoubleOrDefault(name, def);
	}

	/**
	 * Reverses the order of the points and swaps first and last X when the
	 * direction flag for the data type is 1 and first X is smaller than last X
	 */

	protected final void reverseIfDescending() {
		if (this.dataClass == 2) {
			if (nbPoints >= 50) {
				double oldStep = xData[1] - xData[0];
				for (int i = 0; i < (nbPoints - 1); i++) {
					if ((xData[i + 1] - xData[i]) > (1.05 * oldStep)) {
						break;
					}
					if ((xData[i + 1] - xData[i]) < (0.95 * oldStep)) {
						break;
					}
				}
			}
		}
		// The flag is rebuilt from dataType on every call, so dataType must be set before this
		// runs.
		this .direction = new ModeFlag(this.dataType);
		// The points are reversed only when the flag is 1 and X is ascending. After the swap
		// firstX is greater than lastX, so a second call does not reverse again.
		if (this .direction.value == 1
				&& (this .firstX < this .lastX)) {
			// The step changes sign to match the reversed order of the points.
			this .interval = -this .interval;
			this .swapYX();
		}
	}

	/**
	 * Reverses both data arrays and swaps first and last X
	 */

	private void swapYX() {
		if (xData != null) {
			// With an odd length the middle element stays in place. For example, length 5 swaps 0
			// with 4 and 1 with 3. A null array is skipped, and the two arrays are reversed
			// independently.
			int half = xData.length / 2;
			int last = xData.length - 1;
			for (int i = 0; i < half; i++) {
				double tmp = xData[i];
				xData[i] = xData[last - i];
				xData[last - i] = tmp;
			}
		}
		if (yData != null) {
			int half = yData.length / 2;
			int last = yData.length - 1;
			for (int i = 0; i < half; i++) {
				double tmp = yData[i];
				yData[i] = yData[last - i];
				yData[last - i] = tmp;
			}
		}
		double tmpX = firstX;
		firstX = lastX;
		lastX = tmpX;
	}

	/**
	 * print info on a SpectrumHeader object in its current state
	 */

	@Override
	public final String toString() {
		String str = "";
		str = str + "Number of points : " + nbPoints + "\n";
		str = str + "first X : " + firstX + "\n";
		str = str + "last X : " + lastX + "\n";
		str = str + "observed Frequency : "
				+ getDoubleParam("observeFrequency", 0) + "\n";
		str = str + "NMR reference : " + getDoubleParam("nmrReference", 0)
				+ "\n";
		str = str + "interval : " + this.interval + "\n";
		str = str + "min X : " + this.minX + "\n";
		str = str + "max X : " + this.maxX + "\n";
		str = str + "min Y : " + this.minY + "\n";
		str = str + "max Y : " + this.maxY + "\n";
		str = str + "X Units : " + this.xUnits + "\n";
		str = str + "Y Units : " + this.yUnits + "\n";
		str = str + "dataType : " + this.dataType + "\n";
		str = str + "dataClass (1:XY, 2:peaks): " + this.dataClass + "\n";
		str = str + "title : " + this.title + "\n";
		str = str + "xVariable : " + this.xVariable + "\n";
		str = str + "yVariable : " + this.yVariable + "\n";
		return str;
	}
}
