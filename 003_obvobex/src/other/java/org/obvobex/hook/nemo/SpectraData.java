/*
 * Holds one or more spectra as a list of SpectrumRecord subspectra, together with a shared
 * parameter table with normalized keys, labels keyed by x position and a list of applied filters.
 * An active index picks the subspectrum that most getters and setters read or write. Creating or
 * duplicating a subspectrum makes the new one active, while toJcamp and toXY move the index as
 * they walk the list and leave it moved. Readers fill records point by point through addYPoint or
 * addXYPoint, which allocate arrays lazily and keep a running min/max, or they replace whole
 * arrays. Output goes to JCAMP-DX text, an XML wrapper, plain XY lines, JSON fields and resampled
 * int or byte fingerprints.
 */
package org.obvobex.hook.nemo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.obvobex.hook.ByteCodec;
import org.obvobex.hook.DoubleParameters;
import org.obvobex.hook.TypedHashtable;
import org.obvobex.hook.nemo.filters.AbstractSpectraFilter;
import org.obvobex.hook.nemo.filters.FilterType;
import org.obvobex.hook.nemo.filters.SpecificFilterType;
import org.obvobex.hook.nemo.nmr.ExperimentType;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the internal representation of one or more spectra, each
 * held as a subspectrum.
 */
public class SpectraData implements Externalizable {

	/**
	 * Records are kept in insertion order. Index 0 is the one read by getSpectraDataX/Y and the
	 * partial range getters, whatever the active index is. In this class each record's imagData is
	 * read as the X (abscissa) array and realData as the Y array.
	 */
	private Vector subSpectra; // This vector will contain SpectrumRecords
	/**
	 * Stays -1 until createNewSubSpectraData or duplicateSubSpectraData runs. While it is -1 or
	 * past the end, the getters that catch ArrayIndexOutOfBoundsException return 0, 0.0, "" or
	 * null instead of throwing, but the plain setters throw.
	 */
	private int activeIndex = -1; // This is the current dataSet pointed by the
									// variable subSpectra

	public static final int DATACLASS_XY = 1;
	/**
	 * Data-class codes are stored per record by setDataClass and tested by isDataClassXY and
	 * isDataClassPeak. They decide whether exports and unitsToArrayPoint treat the data as an
	 * evenly spaced curve or as a list of explicit x,y peaks.
	 */
	public static final int DATACLASS_PEAK = 2;

	/**
	 * Type codes are stored per record. setDataType(String) maps free text onto them,
	 * getDataTypeAsString and toJcamp map them back to text, and 0 stands for an unrecognized type
	 * or no active subspectrum.
	 */
	public static final int TYPE_NMR_SPECTRUM = 1;
	public static final int TYPE_NMR_FID = 2;
	public static final int TYPE_IR = 3;
	public static final int TYPE_RAMAN = 4;
	public static final int TYPE_UV = 5;
	public static final int TYPE_MASS = 6;
	public static final int TYPE_HPLC = 7;
	public static final int TYPE_GC = 8;
	public static final int TYPE_CD = 9;
	public static final int TYPE_2DNMR_SPECTRUM = 10;
	public static final int TYPE_2DNMR_FID = 11;
	public static final int TYPE_XY_DEC = 12;
	public static final int TYPE_XY_INC = 13;
	public static final int TYPE_IV = 14;

	/**
	 * Starts true, so the first resetDataChanged call reports a change; the two array setters and
	 * setDataChanged raise it again.
	 */
	private boolean dataChanged = true;

	// **************** Useful global infos
	private String title = "";
	private URL url;
	private String simulationDescriptor = "";

	private String totalJCamp = "";

	// *************** Spectral data processing applied
	private Vector appliedFilters = null;

	// **** The most common data
	private TypedHashtable params = new TypedHashtable();

	/**
	 * Maps Double x positions to label text. A second label at the same x replaces the first, and
	 * fillJson writes them in the HashMap's unspecified order.
	 */
	private HashMap labels = new HashMap();

	/**
	 * This is the default constructor
	 */
	public SpectraData() {
		// Only the lists are built here, so callers must add a subspectrum before any setter that
		// dereferences the active record.
		subSpectra = new Vector(); // Create the entries
		appliedFilters = new Vector();
	}

	// **********************************************************
	// Start of SUBSPECTRA Management functions
	// **********************************************************

	public double[] getSubSpectraDataX(int index) {
		// X values live in the record's imagData array. The array itself is returned, so changes
		// made by the caller show up in the record.
		return ((SpectrumRecord) subSpectra.get(index)).imagData;
	}

	public double[] getSubSpectraDataY(int index) {
		return ((SpectrumRecord) subSpectra.get(index)).realData;
	}

	/**
	 * get initial abscissa table
	 */
	public double[] getSpectraDataX() {
		return ((SpectrumRecord) subSpectra.get(0)).imagData;
	}

	/**
	 * get initial ordinate table
	 */
	public double[] getSpectraDataY() {
		return ((SpectrumRecord) subSpectra.get(0)).realData;
	}

	/**
	 * get partial initial ordinate table
	 * 
	 * @param startX
	 *            start value of the abscissa
	 * @param endX
	 *            end value of abscissa
	 */
	public double[] getSpectraDataY(double startX, double endX) {
		// Both ends are mapped through unitsToArrayPoint, which uses the active subspectrum's
		// firstX and interval, while the values are copied from subspectrum 0; the range is
		// inclusive. For firstX 0 and interval 1, startX 2.0 and endX 4.0 give points 2..4 and
		// three values.
		int startPoint = unitsToArrayPoint(startX);
		int endPoint = unitsToArrayPoint(endX);
		double[] values = new double[endPoint - startPoint + 1];
		for (int i = startPoint; i <= endPoint; i++) {
			values[i - startPoint] = ((SpectrumRecord) subSpectra.get(0)).realData[i];
		}
		return values;
	}

	/**
	 * get partial initial abscissa table
	 * 
	 * @param startX
	 * @param endX
	 */
	public double[] getSpectraDataX(double startX, double endX) {
		int startPoint = unitsToArrayPoint(startX);
		int endPoint = unitsToArrayPoint(endX);
		double[] values = new double[endPoint - startPoint + 1];
		for (int i = startPoint; i <= endPoint; i++) {
			values[i - startPoint] = ((SpectrumRecord) subSpectra.get(0)).imagData[i];
		}
		return values;
	}

	public void setSubSpectraDataX(int index, double[] xValues) {
		// The given array is stored by reference, not copied; the flag lets resetDataChanged tell
		// a caller that the data must be read again.
		dataChanged = true;
		((SpectrumRecord) subSpectra.get(index)).imagData = xValues;
	}

	public boolean isDataClassXY() {
		if (getDataClass() == DATACLASS_XY)
			return true;
		return false;
	}

	public void putLabel(Double x, String label) {
		labels.put(x, label);
	}

	public boolean isDataClassPeak() {
		if (getDataClass() == DATACLASS_PEAK)
			return true;
		return false;
	}

	public void setSubSpectraDataY(int index, double[] yValues) {
		dataChanged = true;
		((SpectrumRecord) subSpectra.get(index)).realData = yValues;
	}

	public boolean isNmrFid() {
		if ((getDataType() == TYPE_NMR_FID) || (getDataType() == TYPE_2DNMR_FID)) {
			return true;
		} else {
			return false;
		}
	}

	public void setTotalJCamp(String totalJCamp) {
		this.totalJCamp = totalJCamp;
	}

	public String getTotalJCamp() {
		return this.totalJCamp;
	}

	/**
	 * Ask a SpectraData if its data has changed from the last call to the
	 * method
	 */
	public boolean resetDataChanged() {
		// Read and clear: returns whether anything set the flag since the previous call, then
		// clears it. Two calls in a row with no change in between return true, then false.
		boolean returnValue = this.dataChanged;
		this.dataChanged = false;
		return returnValue;
	}

	public void setDataChanged() {
		this.dataChanged = true;
	}

	/*
	 * Prints all global parameters to standard output.
	 */
	public void dumpSpectraData() {
		Enumeration anEnum = params.keys();
		while (anEnum.hasMoreElements()) {
			String key = (String) anEnum.nextElement();
			String value = (String) params.get(key);
			System.out.println(key + "=" + value);
		}
	}

	final void fillJson(JSONObject jo) throws JSONException {
		// Type and title are always written. Nucleus, solvent and frequency are written only for
		// 1D and 2D NMR spectra, with is2D choosing between one nucleus field and separate X and Y
		// fields. Values come from the normalized parameter table with "" as the default.
		jo.put("type", getDataTypeAsString());
		jo.put("title", getTitle());
		switch (getDataType()) {
		case SpectraData.TYPE_2DNMR_SPECTRUM:
		case SpectraData.TYPE_NMR_SPECTRUM:
			if (is2D()) {
				jo.put("nucleusX", getNucleus(1));
				jo.put("nucleusY", getNucleus(2));
			} else {
				jo.put("nucleus", getNucleus());
			}
			// Angle brackets are removed from the solvent, so a stored "<CDCl3>" is written as
			// "CDCl3".
			jo.put("solvent", getParamString("$SOLVENT", "").replaceAll("[<>]", ""));
			jo.put("frequency", getParamString("$SFO1", ""));
			break;
		}
		// The labels array is attached before it is filled, which works because the JSONObject
		// holds the array by reference. With no labels the key is left out entirely.
		if (labels.size() > 0) {
			JSONArray labelsArray = new JSONArray();
			jo.put("labels", labelsArray);
			Set<Double> labelsSet = labels.keySet();

			for (Double x : labelsSet) {
				JSONObject label = new JSONObject();
				labelsArray.put(label);
				label.put("x", x);
				label.put("label", labels.get(x));
			}
		}
	}

	public int createNewSubSpectraData() {
		// The new empty record is appended and becomes active, so the following setters and
		// addYPoint calls fill it; the returned value is its index.
		SpectrumRecord newSubSpectra = new SpectrumRecord();
		subSpectra.addElement(newSubSpectra);
		activeIndex = subSpectra.size() - 1;
		return activeIndex;
	}

	/**
	 * Remove the second subspectrum, if there is one. The index argument is
	 * not used.
	 * 
	 * @param index
	 */
	final protected void removeSubSpectrum(int index) {
		// Only element 1 is ever removed. If the active index then points past the end, it falls
		// back to 0: with two subspectra and index 1 active, the list shrinks to one and the index
		// becomes 0.
		if (1 < subSpectra.size()) {
			subSpectra.removeElementAt(1);
			if (activeIndex > subSpectra.size() - 1)
				activeIndex = 0;
		}
	}

	public void putParamIfNotExists(String key, String value) {
		// Every parameter accessor runs the key through normalizeKey first, so "first Y",
		// "FIRST_Y" and "firstY" all reach the same entry.
		params.putStringIfAbsent(normalizeKey(key), value);
	}

	public void putParamIfNotExists(String key, double value) {
		params.putDoubleIfAbsent(normalizeKey(key), value);
	}

	public void putParam(String key, String value) {
		params.put(normalizeKey(key), value);
	}

	public void putParam(String key, double value) {
		params.putDouble(normalizeKey(key), value);
	}

	public String getParamString(String key, String defaultValue) {
		return params.getStringOrDefault(normalizeKey(key), defaultValue);
	}

	public int getParamInt(String key, int defaultValue) {
		return params.getInt(normalizeKey(key), defaultValue);
	}

	public double getParamDouble(String key, double defaultValue) {
		return params.getDoubleOrDefault(normalizeKey(key), defaultValue);
	}

	/**
	 * Put param as double. Does overwrite information if the parameter exists
	 * 
	 * @param key
	 *            The name of the parameter
	 * @param value
	 *            The double value of the parameter
	 */
	public void setParamDouble(String key, double value) {
		params.putDouble(normalizeKey(key), value);
	}

	/**
	 * Indicates if the paramTable contains a key
	 * 
	 * @param key
	 *            String
	 * @return boolean
	 */
	public boolean containsParam(String key) {
		return params.containsKey(normalizeKey(key));
	}

	public void putSubParam(String key, String value) {
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).setParameter(normalizeKey(key), value);
	}

	public void putSubParam(String key, double value) {
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).setParameter(normalizeKey(key), value);
	}

	/**
	 * Sub-parameters live in the active record, not in the shared table; with no active
	 * subspectrum, elementAt throws.
	 */
	public String getSubParamString(String key, String defaultValue) {
		return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).getParameter(normalizeKey(key), defaultValue);
	}

	public int getSubParamInt(String key, int defaultValue) {
		return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).getIntParameter(normalizeKey(key), defaultValue);
	}

	public double getSubParamDouble(String key, double defaultValue) {
		return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).getDoubleParameter(normalizeKey(key), defaultValue);
	}

	// *********************************************************
	// End of Params TABLE
	// *********************************************************

	/**
	 * normalize the key in order to have no spaces or "_" and only uppercase
	 * letters
	 * 
	 * @param key
	 * @return a adjusted String
	 */
	private static String normalizeKey(String key) {
		// Underscores and spaces are dropped before upper-casing. ".OBSERVE NUCLEUS" and
		// ".OBSERVENUCLEUS" both become ".OBSERVENUCLEUS", and "2D_Y_FIRST" becomes "2DYFIRST".
		return key.replaceAll("[_ ]", "").toUpperCase();
	}

	/**
	 * Duplicate current sub-spectra.
	 * 
	 * @return the index of the new spectrum
	 */
	public int duplicateSubSpectraData() {
		// Copies range, units, type, class, title, step and point count from the active record but
		// no data arrays, so the copy reads as empty until filled. The copy then becomes active
		// and its index is returned.
		SpectrumRecord newSubSpectra = new SpectrumRecord();
		SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);
		newSubSpectra.minX = record.minX;
		newSubSpectra.maxX = record.maxX;
		newSubSpectra.xUnits = record.xUnits;
		newSubSpectra.yUnits = record.yUnits;
		newSubSpectra.dataType = record.dataType;
		newSubSpectra.dataClass = record.dataClass;
		newSubSpectra.title = record.title;
		newSubSpectra.firstX = record.firstX;
		newSubSpectra.lastX = record.lastX;
		newSubSpectra.interval = record.interval;
		newSubSpectra.pointCount = record.pointCount;
		subSpectra.addElement(newSubSpectra);
		activeIndex = subSpectra.size() - 1;
		return activeIndex;
	}

	public void setURL(URL url) {
		this.url = url;
	}

	final protected URL getUrl() {
		return url;
	}

	public String getSimulationDescriptor() {
		return this.simulationDescriptor;
	}

	public void setSimulationDescriptor(String sDescriptor) {
		this.simulationDescriptor = sDescriptor;
	}

	/**
	 * returns the number of subspectra
	 */
	public int getNbSubSpectra() {
		return subSpectra.size();
	}

	public void setActiveElement(int index) {
		// There is no range check here; an invalid index makes the later catching getters return
		// their fallbacks and the plain setters throw.
		activeIndex = index;
	}

	/**
	 * @param doubleParameters
	 *            DoubleParameters
	 */
	public void setGlobalCoord(DoubleParameters doubleParameters) {
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).metadata = doubleParameters;
	}

	public void removeSubSpectraDatas(int count) {
		// Removes count records from the end. activeIndex is not adjusted, and a count larger than
		// the list size throws once the index goes negative.
		int index = subSpectra.size();
		for (int i = 0; i < count; i++) {
			subSpectra.remove(--index);
		}
	}

	// **************************** End of ACTIVE_PAGE Management functions

	public void setAbscissaSymbol(String symbol) {
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).comment = symbol;
	}

	public String getAbscissaSymbol() {
		// The abscissa symbol is kept in the record's comment field and the ordinate symbol in
		// notes. toJcamp compares comment against the reference record to decide whether to repeat
		// ##SYMBOL.
		return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).comment;
	}

	public void setOrdinateSymbol(String symbol) {
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).notes = symbol;
	}

	public String getOrdinateSymbol() {
		return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).notes;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).title = title;
		// Each record keeps its own title. The global title used by getTitle, fillJson and toJcamp
		// is set only while it is still null or empty, so the first non-empty title sticks.
		if (this.title == null || this.title.compareTo("") == 0)
			this.title = title;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	public void setDataType(String dataType) {
		// Case and spaces are ignored, then substring tests run in a fixed order and the first hit
		// wins; text that matches none stores 0. Unlike setDataType(int), this path does not call
		// normalizeOrientation.
		String temp = dataType.toUpperCase().replaceAll(" ", "");
		int type = 0;
		// Order matters. "INFRARED" is tested before the bare "IR" test, "NDNMRSPEC" before its
		// substring "NMRSPEC", and "IR" is skipped when "DICHRO" is present. For "CIRCULAR
		// DICHROISM", the "IR" inside CIRCULAR would match, but DICHRO excludes it, so the text
		// falls through to TYPE_CD.
		if (temp.indexOf("INFRARED") >= 0)
			type = TYPE_IR;
		else if ((temp.indexOf("IR") >= 0) && (temp.indexOf("DICHRO") < 0))
			type = TYPE_IR;
		else if (temp.indexOf("IV") >= 0)
			type = TYPE_IV;
		else if (temp.indexOf("NDNMRSPEC") >= 0)
			type = TYPE_2DNMR_SPECTRUM;
		else if (temp.indexOf("NDNMRFID") >= 0)
			type = TYPE_2DNMR_FID;
		else if (temp.indexOf("NMRSPEC") >= 0)
			type = TYPE_NMR_SPECTRUM;
		else if (temp.indexOf("NMRFID") >= 0)
			type = TYPE_NMR_FID;
		else if (temp.indexOf("HPLC") >= 0)
			type = TYPE_HPLC;
		else if (temp.indexOf("MASS") >= 0)
			type = TYPE_MASS;
		else if (temp.indexOf("UV") >= 0)
			type = TYPE_UV;
		else if (temp.indexOf("RAMAN") >= 0)
			type = TYPE_RAMAN;
		else if ((temp.indexOf("GC") >= 0) || ((temp.indexOf("GASCHROMATOGRAPH") >= 0)))
			type = TYPE_GC;
		else if ((temp.indexOf("CD") >= 0) || ((temp.indexOf("DICHRO") >= 0)))
			type = TYPE_CD;
		else if ((temp.indexOf("XY") >= 0) && (temp.indexOf("DEC") >= 0))
			type = TYPE_XY_DEC;
		else if (temp.indexOf("XY") >= 0)
			type = TYPE_XY_INC;
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).dataType = type;
	}

	public String getDataTypeAsString() {
		// The two XY types and 0 fall to the default and give an empty string.
		switch (((SpectrumRecord) subSpectra.elementAt(activeIndex)).dataType) {
		case TYPE_NMR_SPECTRUM:
			return "NMR SPECTRUM";
		case TYPE_NMR_FID:
			return "NMR FID";
		case TYPE_IR:
			return "IR";
		case TYPE_RAMAN:
			return "RAMAN";
		case TYPE_UV:
			return "UV";
		case TYPE_MASS:
			return "MASS";
		case TYPE_HPLC:
			return "HPLC";
		case TYPE_GC:
			return "GC";
		case TYPE_CD:
			return "CD";
		case TYPE_2DNMR_SPECTRUM:
			return "2D NMR";
		case TYPE_2DNMR_FID:
			return "ND NMR FID";
		case TYPE_IV:
			return "IV Spectrum";
		default:
			return "";
		}
	}

	/**
	 * @param dataType
	 */
	public void setDataType(int dataType) {
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).dataType = dataType;
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).normalizeOrientation();
	}

	public int getDataType() {
		try {
			// With no active subspectrum (index -1 or past the end), elementAt throws
			// ArrayIndexOutOfBoundsException and the method reports 0, which matches no type
			// constant.
			return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).dataType;
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0;
		}
	}

	public void setDataClass(int dataClass) {
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).dataClass = dataClass;
	}

	final protected int getFirstDataClass(int index) {
		try {
			// Always reads subspectrum 0, whatever index is passed.
			return ((SpectrumRecord) subSpectra.elementAt(0)).dataClass;
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0;
		}
	}

	private int getDataClass() {
		try {
			return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).dataClass;
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0;
		}
	}

	public void setXVariable(String var) {
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).xVariable = var;
	}

	public void setYVariable(String var) {
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).yVariable = var;
	}

	public String getXVariable() {
		try {
			return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).xVariable;
		} catch (ArrayIndexOutOfBoundsException e) {
			return "";
		}
	}

	public String getYVariable() {
		try {
			return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).yVariable;
		} catch (ArrayIndexOutOfBoundsException e) {
			return "";
		}
	}

	private boolean hasActiveSubSpectrum() {
		// Guards setFirstX and setLastX: with no valid active index, a message is printed and the
		// setter does nothing.
		if (activeIndex >= getNbSubSpectra() || activeIndex < 0) {
			System.out.println("Trying to access non existing subspectra");
			return false;
		}
		return true;
	}

	public void setFirstX(double val) {
		if (!hasActiveSubSpectrum()) {
			return;
		}
		SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);
		record.firstX = (val);
		// The step is recomputed from the new firstX with lastX held fixed: firstX 0, lastX 10 and
		// 11 points give interval 1. With pointCount 0, the old interval is kept.
		if (record.pointCount != 0) {
			record.interval = (record.lastX - val) / (record.pointCount - 1);
		}
	}

	public double getFirstX() {
		try {
			return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).firstX;
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println("ARRAY OUT OF RANGE in getFirstX of SpectraData. Current subspectra: " + activeIndex);
			return 0.0;
		}
	}

	public void setLastX(double val) {
		if (!hasActiveSubSpectrum()) {
			return;
		}
		SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);
		record.lastX = (val);
		// The same rule works from the other end: firstX 0, new lastX 20 and 11 points give
		// interval 2.
		if (record.pointCount != 0) {
			record.interval = (val - record.firstX) / (record.pointCount - 1);
		}
	}

	/**
	 * The baseline set here, with the scale set by setDefinedMaxY, is the target range that
	 * updateY stretches the Y data onto.
	 */
	public void setDefinedMinY(double val) {
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).baseline = (val);
	}

	public void setDefinedMaxY(double val) {
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).scale = (val);
	}

	public double getLastX() {
		try {
			return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).lastX;
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0.0;
		}
	}

	public void setXUnits(String units) {
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).xUnits = units;
	}

	public String getXUnits() {

		try {
			return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).xUnits;
		} catch (ArrayIndexOutOfBoundsException e) {
			return "";
		}
	}

	public void setYUnits(String units) {
		((SpectrumRecord) subSpectra.elementAt(activeIndex)).yUnits = units;
	}

	public String getYUnits() {
		try {
			return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).yUnits;
		} catch (ArrayIndexOutOfBoundsException e) {
			return "";
		}
	}

	public double getInterval() {
		try {
			return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).interval;
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0.0;
		}
	}

	public void setNbPoints(int val) {
		SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);
		// The interval is recomputed from the current firstX and lastX. Whichever of setFirstX,
		// setLastX and setNbPoints runs last therefore sees all three final values, so their order
		// does not matter once the point count is non-zero.
		record.pointCount = (val);
		if (record.pointCount != 0) {
			record.interval = (record.lastX - record.firstX) / (record.pointCount - 1);
		}
	}

	public int getNbPoints() {
		try {
			return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).pointCount;
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0;
		}
	}

	public int getAddedPoints() {
		try {
			// Returns segmentCount, the number of points appended so far by addYPoint and
			// addXYPoint.
			return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).segmentCount;
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0;
		}
	}

	public double getX(int index) {
		try {
			return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).imagData[index];
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0.0;
		}
	}

	public void addYPoint(double yVal) {
		SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);
		try {
			// The Y array is allocated at pointCount on first use, so setNbPoints must run before
			// the first point. Each call writes at segmentCount. An append beyond the array is
			// caught and printed, but the count still advances and min/max still update.
			if (record.realData == null) {
				record.realData = new double[record.pointCount];
			}
			record.realData[(int) (record.segmentCount)] = yVal;
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println(
					"ArrayIndexOutOfBoundsException: tried to add point " + record.segmentCount + " to array of length "
							+ record.realData.length);
		}

		// The first point seeds both minY and maxY; later points only widen the range.
		if (record.segmentCount == 0) {
			record.maxY = yVal;
			record.minY = yVal;
		} else {
			if (yVal < record.minY)
				record.minY = yVal;
			if (yVal > record.maxY)
				record.maxY = yVal;
		}
		record.segmentCount++;
	}

	public void addYPoint(int index, double yVal) {
		SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);
		if (record.realData == null) {
			record.realData = new double[record.pointCount];
		}
		record.realData[index] = yVal;
		// minY equal to Double.MIN_VALUE is taken to mean that the range is not yet set, so the
		// first value seeds both ends.
		if (record.minY == Double.MIN_VALUE) {
			record.maxY = yVal;
			record.minY = yVal;
		} else {
			if (yVal < record.minY)
				record.minY = yVal;
			if (yVal > record.maxY)
				record.maxY = (yVal);
		}
		record.segmentCount++;
	}

	/**
	 * Works like addYPoint(int, double), except that segmentCount is left unchanged, so it
	 * overwrites a point without counting it as added.
	 */
	public void setYPoint(int index, double yVal) {
		SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);
		if (record.realData == null) {
			record.realData = new double[record.pointCount];
		}
		record.realData[index] = yVal;
		if (record.minY == Double.MIN_VALUE) {
			record.maxY = yVal;
			record.minY = yVal;
		} else {
			if (yVal < record.minY)
				record.minY = yVal;
			if (yVal > record.maxY)
				record.maxY = (yVal);
		}

	}

	public void addXYPoint(double xVal, double yVal) {
		SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);
		if (record.realData == null) {
			record.realData = new double[record.pointCount];
		}
		if (record.imagData == null) {
			record.imagData = new double[record.pointCount];
		}
		// X and Y arrays are allocated at pointCount on first use. firstX is taken from the first
		// point appended and lastX from the point at index pointCount - 1, so they follow input
		// order, while minX and maxX track the extremes.
		if (record.segmentCount == 0) {
			record.firstX = xVal;
		}
		if (record.segmentCount == record.pointCount - 1) {
			record.lastX = xVal;
		}
		record.realData[record.segmentCount] = yVal;

		record.imagData[record.segmentCount] = xVal;
		if (record.segmentCount == 0) {
			record.maxY = yVal;
			record.minY = yVal;
			record.maxX = xVal;
			record.minX = xVal;
		} else {
			if (yVal < record.minY)
				record.minY = yVal;
			if (yVal > record.maxY)
				record.maxY = (yVal);
			if (xVal < record.minX)
				record.minX = xVal;
			if (xVal > record.maxX)
				record.maxX = (xVal);
		}
		record.segmentCount++;
	}

	private double[] getYValues() {
		// Copies the first getNbPoints values of the active record. Returns null when there is no
		// Y array, when it is empty, or when it is shorter than the point count.
		int max = getNbPoints();
		double[] table = new double[max];
		try {
			SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);
			if (record.realData == null || record.realData.length == 0) {
				return null;
			}
			for (int i = 0; i < max; i++) {
				table[i] = record.realData[i];
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
		return table;
	}

	private double[] getXValues() {
		int max = getNbPoints();
		double[] table = new double[max];

		try {
			SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);
			if (record.imagData == null || record.imagData.length == 0) {
				if (record.realData == null || record.realData.length == 0) {
					return null;
				}
				// Without an X array, X values are spread evenly from firstX to lastX: firstX 0,
				// lastX 10 and 11 points give 0, 1, ..., 10. Returns null when neither array holds
				// data.
				double dx = (record.lastX - record.firstX) / (max - 1);
				for (int i = 0; i < max; i++) {
					table[i] = (record.firstX + i * dx);
				}
				return table;
			}
			for (int i = 0; i < max; i++) {
				table[i] = record.imagData[i];
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}

		return table;
	}

	public double[][] getXYData() {
		// The two rows allocated here are replaced by the helper results, so either row can be
		// null when the active record lacks that data.
		double[][] results = new double[2][getNbPoints()];
		results[0] = getXValues();
		results[1] = getYValues();
		return results;
	}

	public double getY(int index) {
		try {
			SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);
			if (record.realData == null) {
				return 0.0;
			}
			return record.realData[index];
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0.0;
		}
	}

	final protected double getYOfSubSpectrum(int index, int subSpectrum) {
		try {
			SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(subSpectrum);
			if (record.realData == null) {
				return 0.0;
			}
			return record.realData[index];
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0.0;
		}
	}

	final protected double getYAtX(double x) {
		try {
			SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);
			// The cast truncates toward zero: with firstX 0 and interval 0.5, x = 1.3 gives 2.6
			// and point 2. Points out of range come back as 0.0 from getY.
			int point = (int) ((x - record.firstX) / record.interval);

			return getY(point);
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println("Out of Bound");
			return 0.0;
		}
	}

	public double getZForUnits(double x, double y) {
		try {
			double lastY = getParamDouble("lastY", 0.0);
			double firstY = getParamDouble("firstY", 0.0);
			int subSpectrum;
			// Rows of a 2D spectrum are laid out evenly between the firstY and lastY parameters.
			// firstY 0, lastY 100 and four subspectra give a row height of 25, so y = 60 selects
			// subspectrum 2; X is then mapped inside that row using the row's own firstX and
			// interval.
			subSpectrum = (int) ((y - firstY) / ((lastY - firstY) / subSpectra.size()));

			SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(subSpectrum);
			int point = (int) ((x - record.firstX) / record.interval);

			return getYOfSubSpectrum(point, subSpectrum);
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println("Out of Bound");
			return 0.0;
		}
	}

	public double getMinY() {
		try {
			return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).minY;
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0.0;
		}
	}

	public double getMaxY() {
		try {
			return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).maxY;
		} catch (ArrayIndexOutOfBoundsException e) {
			return 0.0;
		}
	}

	/**
	 * returns the equally spaced Y values of the current active spectrum
	 * between firstX and lastX, encoded as a string
	 * 
	 * @param count
	 *            the number of target points
	 * @return an encoded string
	 */
	public String getEquallySpacedDataString(double firstX, double lastX, int count) {
		return new String(ByteCodec.encode(getEquallySpacedDataByte(firstX, lastX, count)));
	}

	/**
	 * Resamples the active subspectrum onto count evenly spaced X positions between firstX and
	 * lastX and scales the result to non-negative ints whose range tops out near 1E07. Returns
	 * null if an index goes out of range.
	 */
	public int[] getEquallySpacedDataInt(double firstX, double lastX, int count) {
		int fx = unitsToArrayPoint(firstX);
		int lx = unitsToArrayPoint(lastX);
		int dir = 1;
		// When firstX maps to a higher array index than lastX (X falling along the array), the
		// bounds and indices are swapped and dir becomes -1, so the averaging loop flips its X
		// comparison.
		if (fx > lx) {
			double temp = firstX;
			firstX = lastX;
			lastX = temp;
			temp = fx;
			fx = lx;
			lx = (int) temp;
			dir = -1;
		}

		// Each output covers a step of (lastX - firstX) / count; for example, 0..10 with 1024
		// outputs gives about 0.0098 per output.
		double dx = (lastX - firstX) / count;
		double targetX = firstX;
		int sourcePoint = 0;
		double maxY = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;

		double sum;
		double nbAverage;

		double[] tempResult = new double[count];

		// Indices are clipped to the stored points, but the X bounds are not, so samples taken
		// outside the data read as 0.0 through getY.
		if (fx < 0)
			fx = 0;
		if (lx >= getNbPoints())
			lx = getNbPoints() - 1;
		try {
			// With more outputs than source points, each output takes the point that
			// unitsToArrayPoint returns for its X. Otherwise consecutive source points are
			// averaged into each output.
			if (count > Math.abs(lx - fx)) { // we do interpolation
				for (int i = 0; i < count; i++) {
					tempResult[i] = getY(unitsToArrayPoint(targetX));
					targetX += dx;
				}
			} else {
				targetX = firstX;
				sourcePoint = fx;
				for (int i = 0; i < count; i++) {
					sum = getY(sourcePoint);
					nbAverage = 1;
					targetX += dx;
					double currentX = arrayPointToUnits(sourcePoint++);
					// Points are added to the running sum until their X passes the output's end
					// (compared through dir) or the data runs out. The crossing point is included,
					// so each bin averages at least one point and the next bin starts after it.
					while (dir * currentX < dir * targetX && sourcePoint < getNbPoints()) {
						sum += getY(sourcePoint);
						currentX = arrayPointToUnits(sourcePoint++);
						nbAverage++;
					}
					tempResult[i] = sum / nbAverage;
				}
			}

			for (int i = tempResult.length - 1; i >= 0; i--) {
				if (tempResult[i] > maxY) {
					maxY = tempResult[i];
				}
				if (tempResult[i] < minY) {
					minY = tempResult[i];
				}
			}

			int[] finalResult = new int[count];
			// The smallest value maps to 0 and the largest to 1E07: outputs 2, 4 and 6 give
			// rescale 2.5E06 and ints 0, 5000000 and 10000000.
			double rescale = 1E07 / (maxY - minY);

			if ((maxY - minY) * rescale >= 1.0737418235E09) {
				rescale = rescale * (1.0737418235E09 / ((maxY - minY) * rescale));
			}

			for (int i = 0; i < count; i++) {
				finalResult[i] = (int) ((tempResult[i] - minY) * rescale);
			}
			return finalResult;
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println("Out of Bound");
			return null;
		}
	}

	/**
	 * Returns the equally spaced Y values scaled to bytes
	 * 
	 * @param count
	 *            the number of target points
	 */
	public byte[] getEquallySpacedDataByte(double firstX, double lastX, int count) {
		byte[] finalResult = new byte[count];
		int[] tempResult = getEquallySpacedDataInt(firstX, lastX, count);
		for (int i = 0; i < count; i++) {
			// Each int is multiplied by 2.55e-05, so the top of the range lands near 255 and 0
			// stays 0. The cast to byte keeps the low eight bits, so values from 128 to 255 come
			// out negative; for example, 200 becomes -56.
			finalResult[i] = (byte) (int) (tempResult[i] * 2.55e-05);

		}
		return finalResult;

	}

	public byte[] getEquallySpacedDataByte() {
		// Known nuclei get fixed windows with 1024 outputs: 0..200 for 13C, -200..0 for 19F and
		// 0..10 for 1H. Any other nucleus uses the active subspectrum's own firstX and lastX.
		if (getNucleus() == Nucleus.NUC_13C) {
			return getEquallySpacedDataByte(0.0, 200.0, 1024);
		}
		if (getNucleus() == Nucleus.NUC_19F) {
			return getEquallySpacedDataByte(-200.0, 0.0, 1024);
		}
		if (getNucleus() == Nucleus.NUC_1H) {
			return getEquallySpacedDataByte(0.0, 10.0, 1024);
		}
		return getEquallySpacedDataByte(getFirstX(), getLastX(), 1024);
	}

	public String getEquallySpacedDataString() {
		return new String(ByteCodec.encode(getEquallySpacedDataByte()));
	}

	/*
	 * Recalculate the minY and maxY.
	 */
	public void resetMinMax() {
		// The range is first set to the opposite extremes, so the first value found replaces both
		// ends; only the first pointCount Y values are scanned. With pointCount 0, the range stays
		// at those extremes.
		try {
			((SpectrumRecord) subSpectra.elementAt(activeIndex)).maxY = -Double.MAX_VALUE;
			((SpectrumRecord) subSpectra.elementAt(activeIndex)).minY = Double.MAX_VALUE;
			SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);

			for (int i = 0; i < record.pointCount; i++) {
				if (record.realData[i] > record.maxY) {
					record.maxY = record.realData[i];
				}
				if (record.realData[i] < record.minY) {
					record.minY = record.realData[i];
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	public void resetFirstLast() {
		try {
			((SpectrumRecord) subSpectra.elementAt(activeIndex)).lastX = -Double.MAX_VALUE;
			((SpectrumRecord) subSpectra.elementAt(activeIndex)).firstX = Double.MAX_VALUE;
			SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);

			for (int i = 0; i < record.pointCount; i++) {
				if (record.imagData[i] > record.lastX) {
					record.lastX = record.imagData[i];
				}
				if (record.imagData[i] < record.firstX) {
					record.firstX = record.imagData[i];
				}
			}
			// The loop leaves the smallest X in firstX, which minX then takes; lastX ends up
			// holding the largest X.
			record.minX = record.firstX;
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	public void updateY() {
		try {
			SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);
			// Returns early when either range is empty, which also keeps the ratio from dividing
			// by zero.
			if (record.scale == record.baseline || record.minY == record.maxY)
				return;
			// Maps minY..maxY linearly onto baseline..scale. minY 0, maxY 10, baseline 0 and scale
			// 100 give ratio 10, so y = 5 becomes 50; the stored range is then set to the target.
			double ratio = (record.scale - record.baseline) / (record.maxY - record.minY);
			for (int i = 0; i < record.realData.length; i++) {
				record.realData[i] = (record.realData[i] - record.minY) * ratio + record.baseline;
			}
			record.minY = record.baseline;
			record.maxY = record.scale;
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println("updateY problem");
			return;
		}
	}

	final protected boolean isFlagged() {
		try {
			return ((SpectrumRecord) subSpectra.elementAt(activeIndex)).isUniform;
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
	}

	final protected SpectrumType getExtra() {
		try {
			SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(activeIndex);
			return record.transform;
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	public void updateDefaults() {
		// Runs each record's normalizeOrientation, the same call that setDataType(int) makes for
		// the active record.
		for (int i = 0; i < subSpectra.size(); i++) {
			((SpectrumRecord) subSpectra.elementAt(i)).normalizeOrientation();
		}
	}

	/**
	 * Converts all abscissa (X-axis) values from Hz to ppm if the x-units are
	 * "HZ" using the parameter "observe frequency"
	 */
	public void convertHzToPPM() {

		// Only NMR spectra are converted. The type check reads the active subspectrum, but every
		// record is then processed.
		if ((this.getDataType() == TYPE_NMR_SPECTRUM) || (this.getDataType() == TYPE_2DNMR_SPECTRUM)) {

			for (int i = 0; i < subSpectra.size(); i++) {
				try {
					SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(i);
					// Units are matched case-insensitively. They become "PPM" even when
					// observeFrequency is absent and the values were left unscaled. setXUnits
					// writes the active record, which need not be this one.
					if (record.xUnits.toUpperCase().equals("HZ")) {
						double observeFrequency = getParamDouble("observeFrequency", 0d);
						if (observeFrequency != 0.0) {
							record.firstX = (record.firstX / observeFrequency);
							record.lastX = (record.lastX / observeFrequency);
							record.interval = (record.interval / observeFrequency);
						}
						record.xUnits = "PPM";
						this.setXUnits(record.xUnits);
					}

					// referencing with offset in param brukerReference
					double reference = getParamDouble("brukerReference", 0d);
					if (reference != 0.0) {
						// The Bruker shift moves the axis so that firstX equals the reference
						// while keeping the width: firstX 12, lastX -1 and reference 11 give
						// offset 1, then 11 and -2.
						double offset = record.firstX - reference;
						record.firstX = (record.firstX - offset);
						record.lastX = (record.lastX - offset);
					}

					reference = getParamDouble("varianReference", 0d);
					if (reference != 0.0) {
						// The Varian reference is taken in Hz and divided by observeFrequency (1
						// when absent) before both ends are shifted down by the result.
						double referenceppm = reference / this.getParamDouble("observeFrequency", 1d);
						record.firstX = (record.firstX - referenceppm);
						record.lastX = (record.lastX - referenceppm);
					}

				} catch (ArrayIndexOutOfBoundsException e) {
				}
			}
			// For 2D spectra, firstY ends up equal to 2D_Y_OFFSET, because shift is firstY in ppm
			// minus that offset; lastY gets the same shift. With first 1000 Hz, last 200 Hz,
			// frequency 100 and offset 8, firstY is 8 and lastY is 2 - 2 = 0.
			if (getDataType() == TYPE_2DNMR_SPECTRUM) {
				double tempy1 = getParamDouble("2D_Y_FIRST", 0);
				double frequencyy = getParamDouble("2D_Y_FREQUENCY", 0);
				double tempy1ppm = tempy1 / frequencyy;
				double shift = tempy1ppm - getParamDouble("2D_Y_OFFSET", 0);
				this.putParam("firstY", tempy1ppm - shift);
				this.putParam("lastY", getParamDouble("2D_Y_LAST", 0) / getParamDouble("2D_Y_FREQUENCY", 0) - shift);
			}

		}
	}

	/**
	 * Returns the current subspectra in string format
	 */
	@Override
	public String toString() {
		String result = "";

		// Reports the count and the active index, then the active record's own text; with no
		// active subspectrum, only the first two lines appear.
		result += "Number of subspectra: " + this.getNbSubSpectra() + "\r\n";
		result += "Current subspectra: " + this.activeIndex + "\r\n";
		try {
			result += ((SpectrumRecord) subSpectra.elementAt(activeIndex)).toString();
		} catch (ArrayIndexOutOfBoundsException e) {

		}
		return result;
	}

	/**
	 * returns XML code wrapping the JCamp data <br>
	 * <br>
	 * <code>
	 * &lt;xmlFile&gt;<br>
	 * &lt;entry&gt;<br>
	 * &lt;groupName&gt;...&lt;/groupName&gt;<br>
	 * ...<br>
	 * &lt;appIdentifier&gt;<br>
	 * &lt;jcamp&gt<br>
	 * contents of toJcamp()<br>
	 * &lt;/jcamp&gt<br>
	 * &lt;/appIdentifier&gt<br>
	 * &lt;/entry&gt;<br>
	 * &lt;/xmlFile&gt;<br>
	 * </code>
	 * 
	 * @param appIdentifier
	 *            The string that will be the tag name of the element
	 * @return An XML String
	 */

	public String toXML(String appIdentifier) {
		String result;
		result = "<xmlFile>\r\n";
		// Construct the Result
		result += "<entry>\r\n";
		// Group, catalog and batch values come from the active subspectrum's parameters. They are
		// read before toJcamp runs, because toJcamp moves the active index.
		result += "<groupName>" + getSubParamString("owner", "") + "</groupName>\r\n";
		result += "<catalogID>" + getSubParamString("productID", "") + "</catalogID>\r\n";
		result += "<batchID>" + getSubParamString("batchID", "") + "</batchID>\r\n";
		result += "<" + appIdentifier + ">\r\n";
		result += "<jcamp>\r\n";
		result += this.toJcamp() + "\r\n";
		result += "</jcamp>\r\n";
		result += "</" + appIdentifier + ">\r\n";
		result += "</entry>\r\n";
		result += "</xmlFile>";
		return result;
	}

	/**
	 * Convert the object into a JCamp-DX 5.0 string
	 */
	public String toJcamp() {

		// Writes one NTUPLES block: a global header from subspectrum 0, a shared variable header
		// from a reference subspectrum, then one PAGE per subspectrum built from the metadata that
		// setGlobalCoord stored. The active index is moved throughout and left on the last
		// subspectrum.
		String ntuplesType = "";
		String NEW_LINE = "\r\n";
		StringBuffer XYData = new StringBuffer();
		/*
		 * The global buffer will contain in the following order: --> the global
		 * header --> the NTUPLE header --> the NTUPLE data
		 */

		setActiveElement(0); // Always start with the first element
		// We first write the first page header
		// Write the title
		XYData.append("##TITLE= " + this.title + NEW_LINE);
		// Write the JCAMP-DX version
		XYData.append("##JCAMP-DX= 5.00" + NEW_LINE);
		// Write the DATA CLASS
		XYData.append("##DATA CLASS= NTUPLES" + NEW_LINE);
		// Write the OWNER
		String owner = this.getSubParamString("owner", "");
		XYData.append("##OWNER= " + owner + NEW_LINE);

		// Only the listed types get an ##NTUPLES line. For 2D, XY and IV types the line is
		// omitted, and ##END NTUPLES is written with an empty name.
		switch (this.getDataType()) {
		case TYPE_NMR_SPECTRUM:
			XYData.append("##NTUPLES= NMR_SPECTRUM" + NEW_LINE);
			ntuplesType = "NMR_SPECTRUM";
			break;
		case TYPE_NMR_FID:
			XYData.append("##NTUPLES= NMR_FID" + NEW_LINE);
			ntuplesType = "NMR_FID";
			break;
		case TYPE_IR:
			XYData.append("##NTUPLES= IR" + NEW_LINE);
			ntuplesType = "IR";
			break;
		case TYPE_CD:
			XYData.append("##NTUPLES= CIRCULAR DICHROISM" + NEW_LINE);
			ntuplesType = "CIRCULAR DICHROISM";
			break;
		case TYPE_RAMAN:
			XYData.append("##NTUPLES= RAMAN" + NEW_LINE);
			ntuplesType = "RAMAN";
			break;
		case TYPE_UV:
			XYData.append("##NTUPLES= UV" + NEW_LINE);
			ntuplesType = "UV";
			break;
		case TYPE_MASS:
			XYData.append("##NTUPLES= MASS" + NEW_LINE);
			ntuplesType = "MASS";
			break;
		case TYPE_HPLC:
			XYData.append("##NTUPLES= HPLC" + NEW_LINE);
			ntuplesType = "HPLC";
			break;
		case TYPE_GC:
			XYData.append("##NTUPLES= GC" + NEW_LINE);
			ntuplesType = "GC";
			break;
		}
		/*
		 * Go through all PAGES to find the most common x units
		 */
		String units = "";
		// Counts how many subspectra use each X unit, so that the most common unit can pick the
		// reference subspectrum.
		Hashtable counters = new Hashtable();
		for (int i = 0; i < this.getNbSubSpectra(); i++) {
			setActiveElement(i);
			if (counters.containsKey(this.getXUnits())) {
				counters.put(this.getXUnits(),
						new Integer(((Integer) counters.get(this.getXUnits())).intValue() + 1));
			} else {
				counters.put(this.getXUnits(), new Integer(1));
			}
		}

		Enumeration enumerate = counters.keys();
		// Strict > keeps the earlier-enumerated unit on a tie, and Hashtable enumeration order is
		// unspecified, so a tie may pick either unit. With no subspectra, nextElement throws.
		units = (String) enumerate.nextElement();
		while (enumerate.hasMoreElements()) {
			String u = (String) enumerate.nextElement();
			if (((Integer) counters.get(u)).intValue() > ((Integer) counters.get(units)).intValue())
				units = u;
		}

		// The reference is the first subspectrum using the chosen unit. Its size, units, symbols
		// and X range form the shared header, and later pages repeat only what differs from it.
		int referenceIdx = -1;
		for (int i = 0; i < this.getNbSubSpectra(); i++) {
			setActiveElement(i);
			if (getXUnits().compareTo(units) == 0) {
				referenceIdx = i;
				break;
			}
		}
		setActiveElement(referenceIdx);
		SpectrumRecord reference = (SpectrumRecord) subSpectra.elementAt(referenceIdx);

		XYData.append("##VAR_NAME= " + getXUnits() + ", " + getYUnits() + NEW_LINE);

		XYData.append("##SYMBOL= " + getAbscissaSymbol() + ", " + getOrdinateSymbol() + NEW_LINE);

		XYData.append("##VAR_TYPE= INDEPENDENT, DEPENDENT" + NEW_LINE);

		XYData.append("##VAR_FORM= AFFN, AFFN" + NEW_LINE);

		// ++++++++++++ BEGIN GLOBAL HEADER ++++++++++++++++++++++
		XYData.append("##VAR_DIM= " + getNbPoints() + "," + NEW_LINE);
		XYData.append("##UNITS= " + getXUnits() + ", " + getYUnits() + NEW_LINE);
		XYData.append("##FIRST= " + getFirstX() + ", " + NEW_LINE);
		XYData.append("##LAST= " + getLastX() + ", " + NEW_LINE);
		// ++++++++++++ END GLOBAL HEADER ++++++++++++++++++++++

		// Write the data table
		for (int i = 0; i < this.getNbSubSpectra(); i++) {
			this.setActiveElement(i);

			XYData.append(
					"##PAGE= " + ((SpectrumRecord) subSpectra.elementAt(activeIndex)).metadata.toDelimitedString()
							+ NEW_LINE);

			// Write the keywords that differ from the reference subspectrum
			if (this.getNbPoints() != reference.pointCount) {
				XYData.append(
						"##NPOINTS= " + this.getNbPoints() + NEW_LINE);
			}
			if (this.getXUnits().compareTo(reference.xUnits) != 0) {
				XYData.append(
						"##XUNITS= " + this.getXUnits() + NEW_LINE);
			}
			if (this.getYUnits().compareTo(reference.yUnits) != 0) {
				XYData.append(
						"##YUNITS= " + this.getYUnits() + NEW_LINE);
			}
			if (this.getAbscissaSymbol().compareTo(reference.comment) != 0) {
				XYData.append("##SYMBOL= "
						+ this.getAbscissaSymbol() + ",")
						.append(this.getOrdinateSymbol() + NEW_LINE);
			}
			if (this.getFirstX() != reference.firstX) {
				XYData.append(
						"##FIRSTX= " + getFirstX() + NEW_LINE);
			}
			if (this.getLastX() != reference.lastX) {
				XYData.append(
						"##LASTX= " + getLastX() + NEW_LINE);
			}
			// Fill the data table
			XYData.append("##DATA TABLE= ");
			// Peak data is written as explicit "x, y" lines and XY data as compressed rows of Y
			// values; any other class gets only the ##DATA TABLE= prefix and no table.
			if (isDataClassPeak()) {
				XYData.append("(XY..XY), PEAKS" + NEW_LINE);
				for (int j = 0; j < this.getNbPoints(); j++) {
					XYData.append(getX(j) + ", " + getY(j) + NEW_LINE);
				}
			} else if (isDataClassXY()) {
				XYData.append("(X++(Y..Y)), XYDATA" + NEW_LINE);
				// Lines are kept shorter than 80 characters
				StringBuffer buffer = new StringBuffer();
				// Each row starts with the index of its first point, not its X value. Each Y
				// follows directly, with "+" added before non-negative values so the sign
				// separates them: Y values 5.0 and -3.0 give the row 0+5.0-3.0.
				buffer.append("" + 0);
				for (int j = 0; j < this.getNbPoints(); j++) {
					boolean positive = false;
					if (getY(j) >= 0) {
						positive = true;
					}
					// A value is appended only while the row stays under 80 characters including
					// its sign. Otherwise the row is flushed and a new one starts with the index j
					// of the value that did not fit.
					if (buffer.length() + String.valueOf(getY(j)).length() + ((positive) ? 1 : 0) < 80) {
						if (positive) {
							buffer.append("+");
						}
						buffer.append("" + getY(j));

					} else {
						buffer.append(NEW_LINE);
						XYData.append(buffer);
						buffer = new StringBuffer();
						buffer.append("" + j);
						if (positive) {
							buffer.append("+");
						}
						buffer.append("" + getY(j));
					}
				}
				XYData.append(buffer + NEW_LINE);
			}
		}
		// Closes the block with the type name chosen in the switch above.
		XYData.append("##END NTUPLES= " + ntuplesType + NEW_LINE);
		XYData.append("##END= " + NEW_LINE);
		return XYData.toString();
	}

	public String toXY(Integer subspectraAlone) {

		// Writes comma-separated pairs with a blank line after each subspectrum. Peak data uses
		// stored X values; XY data rebuilds X from firstX, lastX and the point count. Other data
		// classes produce an empty string.
		StringBuffer XYData = new StringBuffer();

		if (isDataClassPeak()) {

			for (int i = 0; i < this.getNbSubSpectra(); i++) {
				// A null argument writes every subspectrum; otherwise only the one at that index
				// is written. The active index moves to each written subspectrum and stays on the
				// last one.
				if ((subspectraAlone == null) || (subspectraAlone.intValue() == i)) {
					this.setActiveElement(i);
					for (int j = 0; j < this.getNbPoints(); j++) {
						XYData.append(getX(j) + ", " + getY(j) + "\r\n");
					}
					XYData.append("\r\n");
				}
			}
		} else if (isDataClassXY()) {

			for (int i = 0; i < this.getNbSubSpectra(); i++) {
				if ((subspectraAlone == null) || (subspectraAlone.intValue() == i)) {
					this.setActiveElement(i);

					// Uses (lastX - firstX) / (nbPoints - 1) as the step. For example, 0..10 with 11
					// points writes x = 0..10.
					double dx = (this.getLastX() - this.getFirstX()) / (this.getNbPoints() - 1);
					double xPos = this.getFirstX();
					for (int j = 0; j < this.getNbPoints(); j++) {

						XYData.append(xPos + ", " + getY(j) + "\r\n");
						xPos += dx;

					}
					XYData.append("\r\n");
				}

			}
		}

		return XYData.toString();
	}

	public String toXY() {
		return toXY(null);
	}

	public void prepareSpectraData() {
		// Make sure firstX is not greater than lastX.
		for (int i = 0; i < subSpectra.size(); i++) {
			// Any record stored with firstX above lastX is flipped: both arrays are reversed, the
			// ends are swapped and the interval is negated, so X rises along the array. A record
			// with firstX 10, lastX 0 and interval -1 becomes 0..10 with interval 1.
			SpectrumRecord record = (SpectrumRecord) subSpectra.elementAt(i);
			if (record.firstX > record.lastX) {
				if (record.realData != null) {
					double[] temp = new double[record.realData.length];
					for (int j = 0; j < record.realData.length; j++) {
						temp[j] = record.realData[record.realData.length - j - 1];
					}
					record.realData = temp;
				}
				if (record.imagData != null) {
					double[] temp = new double[record.imagData.length];
					for (int j = 0; j < record.imagData.length; j++) {
						temp[j] = record.imagData[record.imagData.length - j - 1];
					}
					record.imagData = temp;
				}
				double oldFirstX = record.firstX;
				record.firstX = record.lastX;
				record.lastX = oldFirstX;
				record.interval = -(record.interval);
			}
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(42);
	}

	public void readExternal(ObjectInput in) {
	}

	/**
	 * Apply a spectral data processing
	 * 
	 * @param filter
	 */
	public boolean applyFilter(AbstractSpectraFilter filter) {

		// Nothing runs unless the filter accepts this data and its prerequisites hold; each
		// refusal is printed and false is returned.
		if (!filter.isApplicable(this)) {
			System.out.println("Filter " + filter.getClass().getCanonicalName() + " not application");
			return false;
		}
		if (!filter.satisfyPrerequisites(this)) {
			System.out.println("Filter " + filter.getClass().getCanonicalName() + " does not satisfy prerequesites");
			return false;
		}

		SpectraData spectraData = this;
		// The active index is saved and restored after apply, so that whatever index the filter
		// leaves active, the caller gets its original subspectrum back.
		int subSpectraID = activeIndex;
		filter.apply(this);
		// A filter already in the list (by equals) is not added again, so reapplying it leaves a
		// single entry.
		if (!appliedFilters.contains(filter))
			appliedFilters.add(filter);
		spectraData.setActiveElement(subSpectraID);
		return true;
	}

	/**
	 * Returns Vector of applied data processing
	 * 
	 * @return Vector
	 */
	public Vector getAppliedFilters() {
		return appliedFilters;
	}

	public AbstractSpectraFilter getAppliedFilterByFilterType(FilterType filtertype) {
		// Scans the whole list and keeps the last match, so the most recently added filter of that
		// type wins; returns null when none matches.
		AbstractSpectraFilter spectraFilter = null;
		for (int i = 0; i < appliedFilters.size(); i++) {
			if (((AbstractSpectraFilter) appliedFilters.elementAt(i)).getFilterType() == filtertype) {
				spectraFilter = (AbstractSpectraFilter) appliedFilters.elementAt(i);
			}
		}
		return spectraFilter;
	}

	public AbstractSpectraFilter getAppliedFilterBySpecificFilterType(SpecificFilterType specificFilterType) {
		// Runs the same scan as getAppliedFilterByFilterType, matching on the specific type
		// instead.
		AbstractSpectraFilter spectraFilter = null;
		for (int i = 0; i < appliedFilters.size(); i++) {
			if (((AbstractSpectraFilter) appliedFilters.elementAt(i)).getSpecificFilterType() == specificFilterType) {
				spectraFilter = (AbstractSpectraFilter) appliedFilters.elementAt(i);
			}
		}
		return spectraFilter;
	}

	public Nucleus getNucleus(int nucleusID) {
		// Dimension 1 reads the X nucleus parameter and dimension 2 the Y nucleus parameter; any
		// other number gives Nucleus.UNDEF without reading the table.
		switch (nucleusID) {
		case 1:
			return Nucleus.fromString(getParamString("2D_X_NUCLEUS", ""));
		case 2:
			return Nucleus.fromString(getParamString("2D_Y_NUCLEUS", ""));
		}

		return Nucleus.UNDEF;
	}

	public Nucleus getNucleus() {
		// Reads the same normalized key that setNucleus writes; when the key is absent, "" is
		// passed to Nucleus.fromString.
		return Nucleus.fromString(getParamString(".OBSERVENUCLEUS", ""));
	}

	/**
	 * Set only the first nucleus (1D or 2D 1st dimension)
	 * 
	 * @param nucleus
	 *            Nucleus
	 */
	public void setNucleus(Nucleus nucleus) {
		putParam(".OBSERVENUCLEUS", nucleus.toString());
	}

	public ExperimentType getExperimentType() {
		return ExperimentType.fromPulseProgram(getParamString("$PULPROG", ""));
	}

	public boolean is2D() {
		if (getDataType() == TYPE_2DNMR_SPECTRUM) {
			return true;
		} else {
			return false;
		}
	}

	public int unitsToArrayPoint(double value) {
		if (isDataClassXY()) {
			// For evenly spaced data the index is ceil((value - firstX) / interval), rounding up
			// to the next point. With firstX 0 and interval 0.5, value 1.2 gives ceil(2.4) = 3. A
			// descending axis works too, since its interval is negative: firstX 10, interval -0.5
			// and value 8.8 also give 3.
			return (int) Math.ceil((getFirstX() - value) * (-1 / getInterval()));
		}

		if (isDataClassPeak()) {
			// For peak data, a binary search runs over the X array; the bounds start from the far
			// end when X falls along the array, and the closer of the two final neighbours is
			// returned. Data classes other than XY and peak give 0.
			int startpoint = 0;
			int endpoint = getNbPoints() - 1;
			if (getFirstX() > getLastX()) {
				startpoint = getNbPoints() - 1;
				endpoint = 0;
			}
			int midpoint = 0;
			// binary search for the closest point
			while (Math.abs(startpoint - endpoint) > 1) {
				midpoint = (int) Math.floor((startpoint + endpoint) / 2);
				if (getX(midpoint) > value) {
					endpoint = midpoint;
				} else {
					startpoint = midpoint;
				}
			}
			if (Math.abs(getX(startpoint) - value) > Math.abs(getX(endpoint) - value)) {
				return endpoint;
			}
			return startpoint;

		}
		return 0;
	}

	public double arrayPointToUnits(int point) {
		// Without an X array, X is interpolated as firstX - (firstX - lastX) / nbPoints * point,
		// so firstX 0, lastX 10, 10 points and point 5 give 5. Peak data, and XY data with stored
		// X, read the array instead.
		if ((isDataClassXY()) && (getSubSpectraDataX(activeIndex) == null)) {
			return (double) (getFirstX() - (getFirstX() - getLastX()) / getNbPoints() * point);
		} else {
			return getX(point);
		}
	}

	public double arrayPointToUnits(double point) {
		// A fractional version of the same formula, applied whether or not X is stored: point 2.5
		// with firstX 0, lastX 10 and 10 points gives 2.5.
		return (getFirstX() - point * (getFirstX() - getLastX()) / getNbPoints());
	}

	public double getNStddevPeakDetection() {

		if (getDataType() == SpectraData.TYPE_NMR_SPECTRUM) {
			// The key with the space normalizes to the same entry that getNucleus reads, and a
			// missing nucleus defaults to "1H". For 1D NMR spectra, 1H gives 3 and 13C gives 5
			// standard deviations; other nuclei and other types give 1.
			String nucleus = getParamString(".OBSERVE NUCLEUS", "1H");
			if (nucleus.indexOf("1H") != -1) {
				return 3d;
			} else if (nucleus.indexOf("13C") != -1) {
				return 5d;
			}
			return 1;
		}
		return 1d;
	}

	public double getNStddevBaseline() {
		if (getDataType() == SpectraData.TYPE_NMR_SPECTRUM) {
			// Uses the same lookup as getNStddevPeakDetection, returning 1 for 1H, 3 for 13C and 1
			// otherwise.
			String nucleus = getParamString(".OBSERVE NUCLEUS", "1H");
			if (nucleus.indexOf("1H") != -1) {
				return 1d;
			} else if (nucleus.indexOf("13C") != -1) {
				return 3d;
			}
			return 1;
		}
		return 1;
	}

}
