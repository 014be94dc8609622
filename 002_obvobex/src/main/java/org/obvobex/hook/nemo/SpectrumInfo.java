/*
 * Holds one spectrum's points, axis bounds, labels and a keyed property table, with typed put and
 * get helpers over that table. Once the fields are filled, updateCharacteristics does three
 * things. For peak tables it decides whether the X values are evenly spaced. It rebuilds the mode
 * flag from dataType. When that flag's value is 1 and X rises, it flips the interval sign and
 * reverses the point order through reverseOrder. toString prints a text summary, reading two
 * frequency values from the properties.
 */
package org.obvobex.hook.nemo;

import java.io.Serializable;
import java.util.Set;

import org.obvobex.hook.DoubleParameters;
import org.obvobex.hook.util.StringHashTable;

final class SpectrumInfo implements Serializable {

    int numberOfPoints;

    int dataIndex;

    double firstX;

    double lastX;

    double interval;

    double maxX;

    double minX;

    /**
     * maxY starts at the most negative finite double and minY at the largest, so until they are
     * updated the pair reads maxY below minY.
     */
    double maxY = -Double.MAX_VALUE;

    double minY = Double.MAX_VALUE;

    int dataType = 0;

    double[] xValues;

    double[] yValues;

    boolean evenlySpaced;

    ModeFlag characteristics = new ModeFlag(13);

    double offsetX = 0;

    double offsetY = 0;

    String title;

    int dataClass;

    String xVariable; // the X variable Name if any

    String xUnits; // the XVariable Units if any

    String xLabel = "";

    String yVariable; // the YVariable Name if any

    String yUnits; // the YVariable Units if any

    String yLabel = "";

    /**
     * The get methods pass their default value along to this table's typed reads.
     */
    private StringHashTable properties;

    DoubleParameters globalCoord;

    protected SpectrumInfo() {
	properties = new StringHashTable();
	numberOfPoints = 0;
	firstX = 0;
	lastX = 0;
	dataIndex = 0;
	globalCoord = new DoubleParameters();

    }

    final int getPropertyCount() {

	return (properties.size());

    }

    final Set getPropertyNames() {

	return (properties.keySet());

    }

    protected final void putString(String key, String value) {

	properties.put(key, value);

    }

    protected final void putInt(String key, int value) {

	properties.put(key, value);

    }

    protected final void putDouble(String key, double value) {

	properties.put(key, value);

    }

    protected final String getString(String key, String defaultValue) {

	return (properties.getAsString(key, defaultValue));

    }

    protected final int getInt(String key, int defaultValue) {

	return (properties.getAsInt(key, defaultValue));

    }

    protected final double getDouble(String key, double defaultValue) {

	return (properties.getAsDouble(key, defaultValue));

    }

    /**
     * Reverses xValues and yValues in place by swapping mirrored pairs up to the midpoint, then
     * swaps firstX and lastX. Example: [1, 2, 3] becomes [3, 2, 1] with the middle element
     * untouched; a null array is skipped, and an empty one loops zero times.
     */
    private void reverseOrder() {

	// X values have to be swapped if they exist
	if (xValues != null) {
	    int nBPointsOnDisplayDiv2 = xValues.length / 2;
	    int nBPointsOnDisplayMin1 = xValues.length - 1;
	    for (int i = 0; i < nBPointsOnDisplayDiv2; i++) {
		double temp = xValues[i];
		xValues[i] = xValues[nBPointsOnDisplayMin1 - i];
		xValues[nBPointsOnDisplayMin1 - i] = temp;
	    }

	}

	// We have to swap Y data
	if (yValues != null) {
	    int nBPointsOnDisplayDiv2 = yValues.length / 2;
	    int nBPointsOnDisplayMin1 = yValues.length - 1;
	    for (int i = 0; i < nBPointsOnDisplayDiv2; i++) {
		double temp = yValues[i];
		yValues[i] = yValues[nBPointsOnDisplayMin1 - i];
		yValues[nBPointsOnDisplayMin1 - i] = temp;
	    }
	}

	double previousFirstX = firstX;
	firstX = lastX;
	lastX = previousFirstX;

    }

    protected final void updateCharacteristics() {

	// data class 2 is a peak table
	if (dataClass == 2) {
	    //we must verify if it is a continuous Spectrum
	    boolean continuous = true;
	    // Fewer than 50 points counts as not evenly spaced. Otherwise each step must lie within 5%
	    // of the first step; taking the max and min of the two bounds keeps the test right when
	    // the first step is negative. Example: a first step of 0.1 allows steps from 0.095 to
	    // 0.105, and -0.1 allows -0.105 to -0.095.
	    if (numberOfPoints >= 50) {
		int limit = (int) numberOfPoints - 1;
		double diff = xValues[1] - xValues[0];
		for (int i = 0; i < limit; i++) {
		    if (((xValues[i + 1] - xValues[i]) > Math.max(diff * 1.05, diff * 0.95))
			    || ((xValues[i + 1] - xValues[i]) < Math.min(diff * 1.05, diff * 0.95))) {
			continuous = false;
			break;
		    }
		}
	    }
	    else {
		continuous = false;
	    }
	    for (int i = 0; i < numberOfPoints; i++)
		System.out.print(xValues[i] + " ");
	    evenlySpaced = continuous;
	}
	characteristics = new ModeFlag(dataType);

	// a reverse X ordered spectrum in Increasing order, we assume in Decreasing order
	if (characteristics.value == 1 && firstX < lastX) {
	    interval = -interval;
	    reverseOrder();
	} // end if has to reverse

    }

    @Override
    public final String toString() {

	String ret = "";

	ret += "Number of points : " + numberOfPoints + "\n";

	ret += "first X : " + firstX + "\n";

	ret += "last X : " + lastX + "\n";

	// Read under the keys observeFrequency and nmrReference, with 0.0 passed as the default.
	ret += "observed Frequency : " + getDouble("observeFrequency", 0.0) + "\n";

	ret += "NMR reference : " + getDouble("nmrReference", 0.0) + "\n";

	ret += "interval : " + interval + "\n";

	ret += "min X : " + minX + "\n";
	ret += "max X : " + maxX + "\n";

	ret += "min Y : " + minY + "\n";
	ret += "max Y : " + maxY + "\n";

	ret += "X Units : " + xUnits + "\n";
	ret += "Y Units : " + yUnits + "\n";

	ret += "dataType : " + dataType + "\n";
	ret += "dataClass (1:XY, 2:peaks): " + dataClass + "\n";

	ret += "title : " + title + "\n";
	ret += "xVariable : " + xVariable + "\n";
	ret += "yVariable : " + yVariable + "\n";

	return (ret);

    }

}
