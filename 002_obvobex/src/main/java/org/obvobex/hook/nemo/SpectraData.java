/*
 * Holds one spectrum file as an ordered list of SpectrumInfo sub-spectra plus a global parameter
 * table, and offers the means to fill, query, convert and export them. Most accessors and setters
 * act on the sub-spectrum selected by the cursor currentSubSpectraData, so callers create or
 * select one first with createNewSubSpectraData, duplicateSubSpectraData or setActiveElement.
 * Loading code sets the point count and x range, then feeds values through addYPoint or
 * addXYPoint, which keep each sub-spectrum's fill counter and y (and x) extremes current. Range
 * queries turn x units into array indices through unitsToArrayPoint and back through
 * arrayPointToUnits, both reading the active sub-spectrum. The exporters toJcamp and toXY move the
 * cursor over the sub-spectra and leave it on the last one they visit, and applyFilter records
 * each filter it applies in appliedFilters.
 */
package org.obvobex.hook.nemo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;
import org.obvobex.hook.Sample;
import org.obvobex.hook.SampleComparator;
import org.obvobex.hook.nemo.filters.FilterType;
import org.obvobex.hook.nemo.filters.SpecificFilterType;
import org.obvobex.hook.nemo.filters.SpectraFilter;
import org.obvobex.hook.nemo.nmr.ExperimentType;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.DoubleParameters;
import org.obvobex.hook.util.StringHashTable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains a table for all parameters of a whole file tree,
 * a vector of subspectra information.
 * It also contains all methods to access to spectra information and spectra values
 * @see SpectrumInfo
 * */
public class SpectraData implements Externalizable
{
    
    /**
     * Line separator used by toString, toXML and toJcamp when they build their text output.
     */
    static final String CRLF = "\r\n";
    /**
     * Vector of SpectrumInfo; a position in this vector is the sub-spectrum index that every
     * index-taking method and the cursor refer to.
     */
    private Vector subSpectraDatas;
    /**
     * Seeded with two entries by the constructor, so indices 0 and 1 resolve to stored objects
     * from the start.
     */
    private Vector spectraVariables;
    /**
     * Cursor into subSpectraDatas; -1 means none selected, in which case getters that catch
     * ArrayIndexOutOfBoundsException return their defaults and unguarded setters throw.
     */
    private int currentSubSpectraData = -1;

    
    /**
     * Data class codes stored per sub-spectrum; they decide how unitsToArrayPoint, toJcamp, toXY
     * and prepareSpectraData treat the points.
     */
    public static final int DATACLASS_XY = 1;
    public static final int DATACLASS_PEAK = 2;

    
    /**
     * Data type codes stored per sub-spectrum; setDataType(String) maps free text onto them and
     * getDataTypeAsString and toJcamp map them back to text.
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
    public static final int TYPE_2DNMR_FID= 11;
    public static final int TYPE_XY_DEC= 12;
    public static final int TYPE_XY_INC= 13;
    public static final int TYPE_IV= 14;


    /**
     * Starts true so the first resetDataChanged call after construction reports a change.
     */
    private boolean dataChanged = true;
    private static final boolean DEBUG = false;
    
    /**
     * Global title; setTitle fills it from the first non-empty sub-spectrum title while it is
     * still empty or null.
     */
    private String title = "";
    private URL url;
    private String simulationDescriptor = "";
    private String totalJCamp = "";
    private Vector appliedFilters = null;
    /**
     * Global parameters; every key passes through simplifyKey before being stored or looked up, so
     * spelling variants of a key share one entry.
     */
    private StringHashTable spectraInformation = new StringHashTable();
    /**
     * Maps an x position (Double) to a label text; toJSON exports the entries as a labels array.
     */
    private HashMap labels = new HashMap();
    
    /**
     * Constructs an empty SpectraData
     * */
    public SpectraData()
    {
        // Sub-spectra start empty; nothing is active until one is created, since the cursor stays
        // at -1.
        subSpectraDatas = new Vector();
        
        appliedFilters = new Vector();
        spectraVariables = new Vector();
        // Two default variables are added so getSpectraVariable(0) and getSpectraVariable(1)
        // return stored objects.
        spectraVariables.add(new SpectraVariable());
        spectraVariables.add(new SpectraVariable());

    }
    
    /**
     * An index at or past the end yields a new, unstored SpectraVariable, so changes made to it
     * are not kept; a negative index reaches Vector.get and throws.
     */
    public SpectraVariable getSpectraVariable(int i) {
    	if(i >= spectraVariables.size()){
    		return new SpectraVariable();
    	}
    	return (SpectraVariable)spectraVariables.get(i);
    }
    
    public boolean addSpectraVariable(SpectraVariable var){
    	return spectraVariables.add(var);
    }
    
    /**
     * Returns the stored array reference of the given sub-spectrum, ignoring the cursor; it is
     * null when no x values were stored.
     */
    public double [] getSubSpectraDataX(int index){
    	return ((SpectrumInfo)subSpectraDatas.get(index)).xValues;
    }
    
    public double [] getSubSpectraDataY(int index){
    	return ((SpectrumInfo)subSpectraDatas.get(index)).yValues;
    }
    
    /**
     * Reads sub-spectrum 0, whatever sub-spectrum is active.
     */
    public double[] getSpectraDataX(){
    	return ((SpectrumInfo)subSpectraDatas.get(0)).xValues;
    }
    
    public double[] getSpectraDataY(){
    	return ((SpectrumInfo)subSpectraDatas.get(0)).yValues;
    }
    
    /**
     * Units are turned into indices with unitsToArrayPoint, which uses the active sub-spectrum,
     * while the values are read from sub-spectrum 0. Indices are swapped into ascending order but
     * not clamped, so the range must lie inside the data; with firstX 0 and interval 1, units 5
     * and 2 give points 2..5 and four values.
     */
    public double[] getSpectraDataY(double firstUnits, double secondUnits){
	   
		int point;
		int startPoint = unitsToArrayPoint(firstUnits);
		int endPoint = unitsToArrayPoint(secondUnits);
		if(startPoint > endPoint){
			int k=endPoint;
			endPoint = startPoint;
			startPoint = k;
		}
		double [] yValues = new double [endPoint - startPoint + 1];
		for (point = startPoint; point <= endPoint; point++) {
			yValues[point - startPoint] = ((SpectrumInfo)subSpectraDatas.get(0)).yValues[point];
		}
		return yValues;
	    
    }
    
    /**
     * Unlike the y variant, no swap is done here, so firstUnits must map to an index no greater
     * than secondUnits; indices are not clamped either.
     */
    public double[] getSpectraDataX(double firstUnits, double secondUnits){
	    
    	int point;
		int startPoint = unitsToArrayPoint(firstUnits);
		int endPoint = unitsToArrayPoint(secondUnits);
		double [] xValues = new double [endPoint - startPoint + 1];
		for (point = startPoint; point <= endPoint; point++) {
			xValues[point - startPoint] = ((SpectrumInfo)subSpectraDatas.get(0)).xValues[point];
		}
		return xValues;
	    
    }

    /**
     * Replaces the stored array and raises dataChanged so the next resetDataChanged call reports
     * it.
     */
    public void setSubSpectraDataX(int index, double [] xValues){
    	dataChanged = true;
    	((SpectrumInfo)subSpectraDatas.get(index)).xValues=xValues;
    }
    
    public boolean isDataClassXY(){
    	if(this.getDataClass() == SpectraData.DATACLASS_XY){
    		return true;
    	}
    	return false;
    }
    
    /**
     * A position already present gets its label replaced, since the map keys on the Double
     * position.
     */
    public void putLabel(Double position,String label){
    	this.labels.put(position, label);
    }
    
    public boolean isDataClassPeak(){
    	if(this.getDataClass() == SpectraData.DATACLASS_PEAK){
    		return true;
    	}
    	return false;
    }
    
    public void setSubSpectraDataY(int index, double [] yValues){
    	dataChanged = true;
    	((SpectrumInfo)subSpectraDatas.get(index)).yValues=yValues;
    }
    
    /**
     * True for both the one- and the multi-dimensional FID codes of the active sub-spectrum.
     */
    public boolean isNmrFid(){
    	if(this.getDataType() == SpectraData.TYPE_NMR_FID || this.getDataType() == SpectraData.TYPE_2DNMR_FID){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Sets the total jcamp.
     * This is the complete jcamp from file
     * @param total the total jcamp file to set
     * */
    public void setTotalJCamp(String total){
    	this.totalJCamp = total;
    }
    
    /**
     * Gets the total jcamp.
     * This is the complete jcamp from file
     * */
    public String getTotalJCamp(){
    	return this.totalJCamp;
    }
    
    /**
     * Returns whether data changed since the last call and clears the flag, so a poller sees each
     * change once.
     */
    public boolean resetDataChanged(){
    	boolean changed = dataChanged;
    	dataChanged = false;
    	return changed;
    }
    
    public void setDataChanged(){
    	dataChanged = true;
    }
    
    /**
     * For debugging purpose
     * */
    public void dumpSpectraData(){
    	// Prints each global key with its value; the order follows the table's key enumeration.
    	Enumeration e = spectraInformation.keys();
    	
    	while(e.hasMoreElements()){ 			
    		String key = (String) e.nextElement();
    		String value = (String) spectraInformation.get(key);
    		System.out.println(key+"="+value);
    	}
    }

    /**
     * Adds a new subspectra data and makes it the active one
     * */
    public int createNewSubSpectraData(){
    	// Appends a fresh sub-spectrum, moves the cursor onto it and returns its index, so the
    	// following setters and add*Point calls fill it.
    	SpectrumInfo subRange = new SpectrumInfo();
        subSpectraDatas.addElement(subRange);
        this.currentSubSpectraData = subSpectraDatas.size()-1;
        return this.currentSubSpectraData;
    }

    /**
     * Indices at or past the end are ignored. If the removal leaves the cursor past the last
     * element it is set to 0; when the list becomes empty that index is also absent and guarded
     * getters fall back to defaults.
     */
    protected void deleteSubSpectraData(int index){
    	if (index < subSpectraDatas.size()){
    		subSpectraDatas.removeElementAt(index);
    		if(currentSubSpectraData > (subSpectraDatas.size() -1)){
    			currentSubSpectraData = 0; 
    		}
    	}
    }

	/**
	 * Stores the value only when the simplified key is not present yet.
	 */
	public void putParamIfNotExists(String key,String val){
        spectraInformation.putIfNotExists(simplifyKey(key),val);
    }
    
    public void putParamIfNotExists(String key,double val){
        spectraInformation.putIfNotExists(simplifyKey(key),val);
    }



    /**
     * Global parameter setters and getters all simplify the key first, so putParam("observe
     * frequency", ...) and getParamDouble("OBSERVE_FREQUENCY", ...) address the same entry.
     */
    public void putParam(String key,String val){
        spectraInformation.put(simplifyKey(key),val);
    }


    protected void putParam(String key,int val){
        spectraInformation.put(simplifyKey(key),val);
    }

    public void putParam(String key,double val){
        spectraInformation.put(simplifyKey(key),val);
    }
    public String getParamString(String key,String val){
        return spectraInformation.getAsString(simplifyKey(key), val);
    }
    public int getParamInt(String key, int val){
        return spectraInformation.getAsInt(simplifyKey(key), val);
    }
    public double getParamDouble(String key, double val){
        return spectraInformation.getAsDouble(simplifyKey(key),val);
    }
    
    public void setParamDouble(String key, double val){
        spectraInformation.put(simplifyKey(key),val);
    }
    
    public boolean containsParam(String key){
    	return spectraInformation.containsKey(simplifyKey(key));
    }
    
    /**
     * Adds an information key, without spaces and in Uppercase
     * for current SpectraData
     * */

    public void putSubParam(String key,String val){
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).putString(simplifyKey(key),val);
    }
    /**
     * Writes to the active sub-spectrum with the upper-case simplified key that getSubParam* also
     * use.
     */
    protected void putSubParam(String key,int val){
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).putInt(simplifyKey(key),val);
    }
    public void putSubParam(String key,double val){
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).putDouble(simplifyKey(key),val);
    }

    /**
     * These indexed variants write to the given sub-spectrum without moving the cursor, and build
     * the key by removing underscores and spaces and lower-casing it.
     */
    protected void putSubParam(String key,String val,int index){
        ((SpectrumInfo)subSpectraDatas.elementAt(index)).putString(key.replaceAll("[_ ]","").toLowerCase(),val);
    }
    
    protected void putSubParam(String key,int val, int index){
        ((SpectrumInfo)subSpectraDatas.elementAt(index)).putInt(key.replaceAll("[_ ]","").toLowerCase(),val);
    }

    protected void putSubParam(String key,double val,int index){
        ((SpectrumInfo)subSpectraDatas.elementAt(index)).putDouble(key.replaceAll("[_ ]","").toLowerCase(),val);
    }

    /**
     * Gets an String information
     * for current SpectraData
     * */

    public String getSubParamString(String key, String def){
        // The key is simplified the same way as in putSubParam(key, val), and the value is read
        // from the active sub-spectrum.
        return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).getString(simplifyKey(key),def);
    }

    /**
     * Gets an Integer information
     * for current SpectraData
     * */
    public int getSubParamInt(String key, int def){
        return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).getInt(simplifyKey(key), def);
    }

    /**
     * Gets an Double information
     * for current SpectraData
     * */
    public double getSubParamDouble(String key, double def)
    {
        return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).getDouble(simplifyKey(key), def);
    }
    
    /**
     * Gets the number of parameters defined for a certain subspectra
     * @return the number of parameters
     */
    public int getSubParametersLength(){
        // Counts the entries of the active sub-spectrum only, not the global table.
        return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).getPropertyCount();
    }
    
    public Set getSubParametersKeySet(){
    	return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).getPropertyNames();
    }
    
    /**
     * Simplifies a key
     * @param key The key
     * @return The simplified
     * */
    private String simplifyKey(String key)
    {
        // Removes underscores and spaces and upper-cases the rest, so "first_x value" becomes
        // "FIRSTXVALUE".
        return key.replaceAll("[_ ]","").toUpperCase();
    }

    /**
     * Duplicates current subspectradata
     * (characteristics only)
     * @return index of new subspectradata
     */
    public int duplicateSubSpectraData()
    {
        // Copies only the listed range, unit, type, class and count fields of the active
        // sub-spectrum; point arrays, labels, global coordinates and offsets are not copied, so
        // the new sub-spectrum has no points yet.
        SpectrumInfo sub = new SpectrumInfo();
        SpectrumInfo currentSubRange = (SpectrumInfo) this.subSpectraDatas.elementAt(currentSubSpectraData);
        sub.minX = currentSubRange.minX;
        sub.maxX = currentSubRange.maxX;
        sub.xUnits = currentSubRange.xUnits;
        sub.yUnits = currentSubRange.yUnits;
        sub.dataType = currentSubRange.dataType;
        sub.dataClass = currentSubRange.dataClass;
        sub.title = currentSubRange.title;
        sub.firstX = currentSubRange.firstX;
        sub.lastX = currentSubRange.lastX;
        sub.interval = currentSubRange.interval;
        sub.numberOfPoints = currentSubRange.numberOfPoints;
        
        // The copy is appended and becomes the active one, so later setters affect it and not the
        // source.
        subSpectraDatas.addElement(sub);
        currentSubSpectraData = subSpectraDatas.size() - 1;
       
        return currentSubSpectraData;
    }
    
    /**
     * Sets the URL of this file
     * @param url
     * */
    public void setURL(URL url)
    {
        this.url = url;
    }
    
    /**
     * Returs the URL of this file
     * */
    protected URL getURL()
    {
        return url;
    }

    /**
     * Returns the simulation descriptor
     * @return simDes
     * */
    public String getSimulationDescriptor() {
        return simulationDescriptor;
    }

    /**
     * Sets the simulation descriptor
     * @param simDes
     * */
    public void setSimulationDescriptor(String simDes) {
        this.simulationDescriptor = simDes;
    }

    /**
     * Returns the number of subspectra in this file
     * */
    public int getNbSubSpectra()
    {
        // Also the exclusive upper bound for any index given to setActiveElement.
        return subSpectraDatas.size();
    }

    /**
     * Sets the active subspectra
     * @param index SubSpectra index
     * */
    public void setActiveElement(int index){
        // No range check is made; an invalid index makes guarded getters return defaults and makes
        // unguarded setters throw.
        this.currentSubSpectraData = index;
    }

    /**
     * Gets the active subspectra
     * */
    protected int getActiveElement(){
        return this.currentSubSpectraData;
    }


    /**
     * Sets the title of all file
     * @param title
     * */
    protected void setGlobalTitle(String title){
        // Sets the global title directly, unlike setTitle which writes the sub-spectrum title and
        // only fills the global one when empty.
        this.title = title;
    }
    
    /**
     * Sets the global coordinates
     * @param globalCoord
     * */
    public void setGlobalCoord(DoubleParameters globalCoord)
    {
    	((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).globalCoord = globalCoord;
    }
    
    /**
     * Removes subspectra datas
     * @param nb number of objects to remove
     */
    public void removeSubSpectraDatas(int nb){
    	// Removes nb sub-spectra from the end of the list; nb larger than the list size throws.
    	// The cursor is left as it was.
    	int lastElement = subSpectraDatas.size();
    	for(int i = 0; i < nb; i++){
    		subSpectraDatas.remove(--lastElement);
    	}
    }

    
    /**
     * Gets the global coordinates for active subspectra
     * */
    protected DoubleParameters getGlobalCoord(){
        // Each sub-spectrum has its own global coordinates; toJcamp writes them on the ##PAGE line
        // and getSubSpectraByGlobalCoord searches them.
        return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).globalCoord;
    }

    /**
     * Sets abscissa symbol
     * @param symbol symbol
     * */
    public void setAbscissaSymbol(String symbol){
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).xLabel = symbol;
    }
    /**
     * Returns abscissa symbol as string.
     * @return String - abscissa symbol.
     */
    public String getAbscissaSymbol(){
        // The abscissa symbol is stored in the sub-spectrum's xLabel field, which toJcamp compares
        // across pages.
        return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).xLabel;
    }

    /**
     * Sets ordinate symbol
     * @param symbol symbol
     * */
    public void setOrdinateSymbol(String symbol){
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yLabel = symbol;
    }
    /**
     * Returns ordinate symbol as string.
     * @return String - ordinate symbol.
     */
    public String getOrdinateSymbol(){
        return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yLabel;
    }


    /**
     * Sets title of this subspectrum, and the global title if none is set yet
     * @param newTitle the title
     * */
    public void setTitle(String newTitle){
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).title = newTitle;
        // The global title is filled only while it is null or empty, so the first titled
        // sub-spectrum names the whole file.
        if(title == null || title.compareTo("") == 0){
            title = newTitle;
        }
    }

    /**
     * Gets the global title
     * @return title
     * */
    public String getTitle(){
        return title;
    }
    /**
     * Gets global title of spectra file
     * @return global title
     * */
    protected String getGlobalTitle(){
        return this.title;
    }


    /**
     * Defines data type
     * @param type
     * */
    public void setDataType(String type){
        // The text is upper-cased and spaces are removed, then tested by substring in the order
        // below, and the first match wins. "NMR SPECTRUM" becomes "NMRSPECTRUM" and matches
        // NMRSPEC; "CIRCULAR DICHROISM" holds "IR" but also "DICHRO", so it skips the IR branch
        // and lands on TYPE_CD. Text matching nothing stores 0.
        int result = 0;
        String dataType = type.toUpperCase().replaceAll(" ","");
        if(dataType.indexOf("INFRARED") >= 0)
        {
            result = SpectraData.TYPE_IR;
        }
        else if(dataType.indexOf("IR") >= 0 && dataType.indexOf("DICHRO") < 0)
        {
            result = SpectraData.TYPE_IR;
        }
        else if(dataType.indexOf("IV") >= 0)
        {
            result = SpectraData.TYPE_IV;
        }
        else if(dataType.indexOf("NDNMRSPEC") >= 0)
        {
            result = SpectraData.TYPE_2DNMR_SPECTRUM;
        }
        else if(dataType.indexOf("NDNMRFID") >= 0)
        {
            result = SpectraData.TYPE_2DNMR_FID;
        }
        else if(dataType.indexOf("NMRSPEC") >= 0)
        {
            result = SpectraData.TYPE_NMR_SPECTRUM;
        }
        else if(dataType.indexOf("NMRFID") >= 0)
        {
            result = SpectraData.TYPE_NMR_FID;
        }
        else if(dataType.indexOf("HPLC") >= 0)
        {
            result = SpectraData.TYPE_HPLC;
        }
        else if(dataType.indexOf("MASS") >= 0)
        {
            result = SpectraData.TYPE_MASS;
        }
        else if(dataType.indexOf("UV") >= 0)
        {
            result = SpectraData.TYPE_UV;
        }
        else if(dataType.indexOf("RAMAN") >= 0)
        {
            result = SpectraData.TYPE_RAMAN;
        }
        else if(dataType.indexOf("GC") >= 0 || dataType.indexOf("GASCHROMATOGRAPH") >= 0 )
        {
            result = SpectraData.TYPE_GC;
        }
        else if(dataType.indexOf("CD") >= 0 || dataType.indexOf("DICHRO") >= 0 )
        {
            result = SpectraData.TYPE_CD;
        }
        else if(dataType.indexOf("XY") >= 0 && dataType.indexOf("DEC") >= 0 )
        {
            result = SpectraData.TYPE_XY_DEC;
        }
        else if(dataType.indexOf("XY") >= 0)
        {
            result = SpectraData.TYPE_XY_INC;
        }
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataType = result;
    }


    /**
     * Codes without a case here, such as the two XY codes and 0, give an empty string.
     */
    public String getDataTypeAsString(){

    	switch(((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataType){
    	case SpectraData.TYPE_NMR_SPECTRUM:
    		return "NMR SPECTRUM";
    	case SpectraData.TYPE_NMR_FID:
    		return "NMR FID";
    	case SpectraData.TYPE_IR:
    		return "IR";
    	case SpectraData.TYPE_RAMAN:
    		return "RAMAN";
    	case SpectraData.TYPE_UV:
    		return "UV";
    	case SpectraData.TYPE_MASS:
    		return "MASS SPECTRUM";
    	case SpectraData.TYPE_HPLC:
    		return "HPLC";
    	case SpectraData.TYPE_GC:
    		return "GC";
    	case SpectraData.TYPE_CD:
    		return "CD";
    	case SpectraData.TYPE_2DNMR_SPECTRUM:
    		return "nD NMR SPECTRUM";
    	case SpectraData.TYPE_2DNMR_FID:
    		return "ND NMR FID";
    	case SpectraData.TYPE_IV:
    		return "IV Spectrum";
    	}
    	return "";
    }

    /**
     * Defines data type
     * @param type
     * */
    public void setDataType(int type)
    {
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataType = type;
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).updateCharacteristics();
    }

    /**
     * Gets data type
     * */
    public int getDataType(){
    	// Returns 0 when the cursor does not point at an existing sub-spectrum.
    	try {
    		return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataType;
    	} catch(ArrayIndexOutOfBoundsException e){
    		return 0;
    	}
    }
    
    /**
     * Gets data type for a certain subspectra
     * @param index
     * @return dataType
     */
    protected int getDataType(int index){
    	try {
    		return ((SpectrumInfo)subSpectraDatas.elementAt(index)).dataType;
    	} catch(ArrayIndexOutOfBoundsException e){
    		return 0;
    	}
    }
    
    
    /**
     * Defines data class
     * @param dataClass
     * */
    public void setDataClass(int dataClass)
    {
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataClass = dataClass;
    }

    /**
     * Gets data class
     * */
    private int getDataClass(){
    	// Class code of the active sub-spectrum, or 0 when none is active; isDataClassXY and
    	// isDataClassPeak build on it.
    	try {
    		return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataClass;
    	} catch(ArrayIndexOutOfBoundsException e){
    		return 0;
    	}
    }
    
    /**
     * Gets data class for a certain index
     * @param index
     * @return dataClass
     */
    protected int getDataClass(int index){
    	try {
    		return ((SpectrumInfo)subSpectraDatas.elementAt(index)).dataClass;
    	} catch(ArrayIndexOutOfBoundsException e){
    		return 0;
    	}
    }
    
    
    /**
     * sets X variable
     * @param xVar
     */
    public void setXVariable(String xVar){
    	((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).xVariable = xVar;
    }
    
    /**
     * sets Y variable
     * @param yVar
     */
    public void setYVariable(String yVar){
    	((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yVariable = yVar;
    }
    
    /**
     * gets XVariable
     * @return xVariable
     */
    public String getXVariable(){

    	// Returns an empty string when no sub-spectrum is active.
    	try {
    		return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).xVariable;
    	} catch(ArrayIndexOutOfBoundsException e){
    		return "";
    	}
    }
    
    /**
     * gets YVariable
     * @return yVariable
     */
    public String getYVariable(){

    	try {
    		return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yVariable;
    	} catch(ArrayIndexOutOfBoundsException e){
    		return "";
    	}
    }
    
	
    /**
     * Used by setFirstX and setLastX so that, with no valid sub-spectrum, they print a message and
     * return instead of throwing.
     */
    private boolean rangeOk() {
		if( currentSubSpectraData >= getNbSubSpectra() || currentSubSpectraData < 0){
			System.out.println("Trying to access non existing subspectra");
			return false;
		}
		return true;
	}

	/**
     * Sets first X value on specttra
     * @param val value
     * */
    public void setFirstX(double val){
    	// Each of setFirstX, setLastX and setNbPoints recomputes interval from the other two as
    	// (lastX - firstX) / (points - 1), so the last of the three calls fixes it; firstX 0,
    	// lastX 10 and 11 points give 1. With a single point the divisor is zero and double
    	// division yields an infinity or NaN, not an exception.
    	if (!rangeOk()) return;
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).firstX = val;
        if (((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).numberOfPoints != 0)
        {
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).interval
            = (((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).lastX - val)
            /(((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).numberOfPoints-1);

        }
    }

    
    /**
     * Gets first X value on spectra
     * @return value
     * */
    public double getFirstX()
    {
		// On a missing sub-spectrum it prints the cursor value and returns 0.
		try {
			return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).firstX;
		} catch(ArrayIndexOutOfBoundsException e){
			System.out.println("ARRAY OUT OF RANGE in getFirstX of SpectraData. Current subspectra: " + currentSubSpectraData);
			return 0;
		}

    }

    /**
     * Sets last X value on specttra
     * @param val value
     * */
    public void setLastX(double val)
    {
    	// Same recomputation as setFirstX, with the new value taken as lastX.
    	if (!rangeOk()) return;
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).lastX = val;
        if (((SpectrumInfo) subSpectraDatas.elementAt(currentSubSpectraData)).numberOfPoints != 0)
        {
            ((SpectrumInfo) subSpectraDatas.elementAt(currentSubSpectraData)).interval
            = (val - ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).firstX)
            /(((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).numberOfPoints-1);
        }
    }
    
    /**
     * The value is stored in offsetX, which updateY uses as the target for the lowest y.
     */
    public void setDefinedMinY(double offsetX){
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).offsetX = offsetX;
    }
    
    /**
     * The value is stored in offsetY, which updateY uses as the target for the highest y.
     */
    public void setDefinedMaxY(double offsetY){
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).offsetY = offsetY;
    }
    
    /**
     * Gets last X value on spectra
     * @return value
     * */
    public double getLastX(){
		try {
			return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).lastX;
		} catch(ArrayIndexOutOfBoundsException e){
			return 0;
		}
    }

    /**
     * Sets X units
     * @param value
     * */
    public void setXUnits(String value)
    {
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).xUnits = value;
    }
    
    /**
     * Gets X units
     * @return X units
     * */
    public String getXUnits(){
		try {
			return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).xUnits;
		} catch(ArrayIndexOutOfBoundsException e){
			return "";
		}
    }

    /**
     * Sets Y units
     * @param value
     * */
    public void setYUnits(String value)
    {
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yUnits = value;
    }
    /**
     * Gets Y units
     * @return units
     * */
    public String getYUnits(){
		try {
			return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yUnits;
		} catch(ArrayIndexOutOfBoundsException e){
			return "";
		}
    }

    
    /**
     * Gets interval between each point
     * @return interval
     * */
    public double getInterval(){
		try {
			return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).interval;
		} catch(ArrayIndexOutOfBoundsException e){
			return 0;
		}
    }
    /**
     * Sets number of points
     * @param nbp of points
     * */
    public void setNbPoints(int nbp)
    {
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).numberOfPoints = nbp;
        // Points must be set before the first addYPoint or addXYPoint, since those size their
        // arrays from this count when the arrays are still null.
        if (((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).numberOfPoints != 0){
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).interval
            = (((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).lastX
                    -((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).firstX)
                    /(((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).numberOfPoints-1);
        }
    }

    /**
     * Gets number of points
     * @return nbPoints
     * */
    public int getNbPoints(){
		try {
			return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).numberOfPoints;
		} catch(ArrayIndexOutOfBoundsException e){
			return 0;
		}
    }

    
    /**
     * Gets number of points actually loaded
     * @return nbPoints
     * */
    public int getAddedPoints(){
		// dataIndex counts the points appended so far, which can differ from the declared count.
		try {
			return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataIndex;
		} catch(ArrayIndexOutOfBoundsException e){
			return 0;
		}
    }

    /**
     * Gets xValue for a certain point of the active subspectra
     * @param point
     * @return xValue
     * */
    public double getX(int point){
    	// When stored x values are missing or too short, any exception falls back to computing the
    	// position from firstX, lastX and the point count through arrayPointToUnits.
    	try {
    		return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).xValues[point];
    	}
    	catch (Exception e){
    		return arrayPointToUnits((double) point);
    	}
    }
    
    /**
     * Gets xValue for a certain point of a certain subspectra
     * @param point
     * @param subSpectra
     * @return xValue
     * */
    protected double getX(int point, int subSpectra){
    	// Any failure, including a missing sub-spectrum or x array, gives 0.
    	try {
    		return ((SpectrumInfo)subSpectraDatas.elementAt(subSpectra)).xValues[point];
    	}
    	catch (Exception e){
    		return 0;
    	}
    }


    /**
     * Adds a yValue
     * @param val value
     * */
    public void addYPoint(double val)
    {
    	
        // The y array is created lazily with numberOfPoints slots, so setNbPoints has to come
        // first or the array has length 0.
        if (((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yValues == null)
        {
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yValues
            = new double[((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).numberOfPoints];
        }

        // A write past the end is caught and printed, but the extremes and dataIndex below are
        // still updated.
        try {
        	
        	((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yValues[((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataIndex] = val;
        }
        catch(ArrayIndexOutOfBoundsException e){
        	System.out.println("ArrayIndexOutOfBoundsException: tried to add point " + ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataIndex + " to array of length " + ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yValues.length);
        }
        
        // The first point seeds both extremes so later points compare against real data.
        if (((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataIndex == 0)
        {
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxY = val;
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minY = val;
        }
        else
        {
            if (val < ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minY)
            {
                ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minY = val;
            }
            if (val > ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxY)
            {
                ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxY = val;
            }
        }
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataIndex++;
    }
    
    /**
     * Adds a yValue at a given point
     * @param i point
     * @param val value
     * */
    public void addYPoint(int i, double val)
    {
    	
        // Writes at the given index, yet still advances dataIndex as the appending variant does;
        // an index out of range throws.
        if (((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yValues == null)
        {
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yValues
            = new double[((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).numberOfPoints];
        }
        
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yValues[i] = val;

        // A minY equal to Double.MIN_VALUE is treated as "no value yet", and the first value then
        // seeds both extremes.
        if (((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minY == Double.MIN_VALUE)
        {
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxY = val;
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minY = val;
        }
        else
        {
            if (val < ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minY)
            {
                ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minY = val;
            }
            if (val > ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxY)
            {
                ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxY = val;
            }
        }
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataIndex++;
    }
    
    
    /**
     * Set yValue at index i
     * @param i point
     * @param val yValue
     * */
    public void setYPoint(int i, double val)
    {
    	
        // Same as addYPoint(int, double) except that dataIndex is left alone, so it can overwrite
        // values without changing the fill count.
        if (((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yValues == null)
        {
        
			((SpectrumInfo) subSpectraDatas.elementAt(currentSubSpectraData)).yValues = new double[((SpectrumInfo) subSpectraDatas.elementAt(currentSubSpectraData)).numberOfPoints];        
        }

        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yValues[i] = val;

        if (((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minY == Double.MIN_VALUE)
        {
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxY = val;
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minY = val;
        }
        else
        {
            if (val < ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minY)
            {
                ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minY = val;
            }
            if (val > ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxY)
            {
                ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxY = val;
            }
        }
    }

    /**
     * Adds x, y point for the current subspectra
     * @param valX xValue
     * @param valY yValue
     * */
    public void addXYPoint(double valX, double valY)
    {
    	
        // Both arrays are created lazily from numberOfPoints, so the point count must be set
        // before the first call.
        if (((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yValues == null)
        {
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yValues
            = new double[((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).numberOfPoints];
        }

        if (((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).xValues == null)
        {
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).xValues
            = new double[((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).numberOfPoints];
        }

        // firstX and lastX record the x of the first and of the final expected point in arrival
        // order, while minX and maxX below track the extremes; for x 5, 3, 9 with three points,
        // firstX 5, lastX 9, minX 3, maxX 9.
        if (((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataIndex == 0)
        {
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).firstX = valX;
        }
        if (((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataIndex
                == ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).numberOfPoints - 1)
        {
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).lastX = valX;
        }

        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).yValues[((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataIndex] = valY;
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).xValues[((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataIndex] = valX;

        if (((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataIndex == 0)
        {
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxY = valY;
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minY = valY;
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxX = valX;
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minX = valX;
        }
        else
        {
            if (valY < ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minY)
            {
                ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minY = valY;
            }
            if (valY > ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxY)
            {
                ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxY = valY;
            }
            if (valX < ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minX)
            {
                ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minX = valX;
            }
            if (valX > ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxX)
            {
                ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxX = valX;
            }
        }
        ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).dataIndex++;
    }

    /** returns array of yValues
     * @return array of yValues
     */
    protected double[] getYData()
    {
    	// Copies the first getNbPoints() values of the active sub-spectrum. It returns null when
    	// there are no values, or when the array is shorter than the count and the copy runs off
    	// its end.
    	int count = getNbPoints();
        double[] yValues = new double[ count ];
		try {
			SpectrumInfo current = ((SpectrumInfo) subSpectraDatas.elementAt(currentSubSpectraData));
	        if(current.yValues == null || current.yValues.length==0)
	        {
	            return null;
	        }
	        
	        for (int i=0; i<count; i++)
	        {
	            yValues[i] = current.yValues[i];
	        }

	        return yValues;
			
		} catch(ArrayIndexOutOfBoundsException e){
			return null;
		}
		

    }


    
    /** returns array of xValues
     * @return array of xValues
     */
    protected double[] getXData()
    {
    	// Stored x values are copied when present and non-empty; otherwise they are spread evenly
    	// from firstX to lastX, so firstX 0, lastX 10 and 5 points give 0, 2.5, 5, 7.5, 10. Null
    	// results when neither x nor y values exist.
    	int nbp = getNbPoints();
        double[] xValues = new double[ nbp ];
        
		try {
			SpectrumInfo current = ((SpectrumInfo) subSpectraDatas.elementAt(currentSubSpectraData));
	        
	        if(current.xValues != null) {
	        	
	        	if(current.xValues.length==0)
	        	{
	        		if(current.yValues == null || current.yValues.length==0) {
	        			return null;
	        		}	        			
	        		
	        		double interval = (current.lastX-current.firstX)/(nbp-1);
	        		for(int i=0; i<nbp; i++){
	        			xValues[i] = current.firstX+(i*interval);
	        		}
	        		
	        		return xValues;
	        	}
	        	else {
	        		for (int i=0; i<nbp; i++)
	        		{
	        			xValues[i] = current.xValues[i];
	        		}

	        		return xValues;
	        	}
	        }
	        else {
	        	if(current.yValues == null || current.yValues.length==0) {
	    			return null;
	    			}	        			
	    		
	    		double interval = (current.lastX-current.firstX)/(nbp-1);
	    		for(int i=0; i<nbp; i++){
	    			xValues[i] = current.firstX+(i*interval);
	    		}
	    		
	        	return xValues;
	        }
		}
		catch(ArrayIndexOutOfBoundsException e){
			return null;
		}
    }


    /** returns 2d table,
     * 0 correspond to xValues,
     * 1 correspond to yValues
     * @return xyData[2][yValues.length]
     */
    public double[][] getXYData()
    {
        // The rows allocated here are replaced by the arrays from getXData and getYData, so either
        // row can be null.
        int nbp = getNbPoints();
        double[][] xyData = new double[2][nbp];

        xyData[0] = getXData();
        xyData[1] = getYData();

        return xyData;
    }

    /** returns the yValues between two units,
     * or null if the range lies completely outside the spectrum
     */
    public double[] getYData(double firstUnits, double secondUnits){
    	// The bounds are first put in the spectrum's own direction, larger first for a descending
    	// spectrum and smaller first otherwise. A range lying wholly outside gives null; otherwise
    	// the indices are clamped to the data, and both ends are inclusive.
    	double[] yData;
    	
    	if(this.getFirstX() > this.getLastX()){
    		if(firstUnits < secondUnits){
    			double tmp = firstUnits;
    			firstUnits = secondUnits;
    			secondUnits = tmp;
    		}
			
			if(secondUnits > this.getFirstX()) return null;
			if(firstUnits < this.getLastX()) return null;

		} else {
			if(firstUnits > secondUnits){
				double tmp = firstUnits;
				firstUnits = secondUnits;
				secondUnits =  tmp;
			}

			if(secondUnits < this.getFirstX()) return null;
			if(firstUnits > this.getLastX()) return null;
		}

    	
    	int point;
		// On an ascending spectrum 0..10, units 12 and 4 become 4..12, pass the outside tests, and
		// the end index is clamped to the last point.
		int startPoint = this.unitsToArrayPoint(firstUnits);
		
		startPoint = Math.max(0,startPoint);
		
		int endPoint = this.unitsToArrayPoint(secondUnits);
		
		
		endPoint = Math.min(getNbPoints() - 1, endPoint);

		yData = new double [endPoint - startPoint + 1];

		for (point = startPoint; point <= endPoint; point++) {
			yData[point - startPoint] = getY(point);
	    }
		
		return yData;
	}
    
	/** returns 2d table,
     * 0 correspond to xValues,
     * 1 correspond to yValues
     */
    public double[][] getXYData(double firstUnits, double secondUnits)
    {
    	// Both full columns are built first, then the index range is cut out of them; the end
    	// index is exclusive here, so points 2..5 give three entries.
    	double[][] tmpData = new double[2][getNbPoints()];
    	double[][] data;

    	tmpData[0] = this.getXData();
        tmpData[1] = getYData();
        
       
    	int point;
		int startPoint = this.unitsToArrayPoint(firstUnits);
		int endPoint = this.unitsToArrayPoint(secondUnits);
		
		if(startPoint > endPoint) {
			int k=endPoint;
			endPoint = startPoint;
			startPoint = k;
		}
		startPoint = Math.max(0,startPoint);
		// The end is limited to the point count and never drops below the start, so an inverted or
		// outside range gives empty rows instead of a negative array size.
		endPoint = Math.max(startPoint, Math.min(getNbPoints(),endPoint));

		data = new double [2][endPoint - startPoint]; 

		for (point = startPoint; point < endPoint; point++) {
			data[0][point - startPoint] = tmpData[0][point];
			data[1][point - startPoint] = tmpData[1][point];
		}
        
        return data;
    }

    /**
     *returns a yValue for a specifical point
     */
    public double getY(int i)
    {
		// Returns 0 for a missing y array or an out-of-range index, so range loops may run past
		// the data.
		try {
    		SpectrumInfo sub = (SpectrumInfo) subSpectraDatas.elementAt(currentSubSpectraData);
			if(sub.yValues == null) return 0;
						
			return  sub.yValues[i];
		}
		catch(ArrayIndexOutOfBoundsException e){
			return 0;
		}
    }
    
    /**
     *returns a yValue for a specifical point of a certain subspectra
     */
    protected double getY(int i, int subUsuraCool)
    {
		try {
			SpectrumInfo sub = (SpectrumInfo) subSpectraDatas.elementAt(subUsuraCool);
			if(sub.yValues == null) return 0;
			return  sub.yValues[i];
		}
		catch(ArrayIndexOutOfBoundsException e){
			return 0;
		}
    }
    
    /**
     * Returns a value for a specified unit
     * @param unit unit
     * @return value
     * */
    protected double getYForUnits(double unit){
		try {
			// The index is (unit - firstX) / interval truncated toward zero; firstX 0, interval
			// 0.5 and unit 1.2 give 2.4, so point 2.
			return getY((int)((unit-((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).firstX)/((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).interval));
		}
		catch(ArrayIndexOutOfBoundsException e){
			System.out.println("Out of Bound");
			return 0;
		}
    }
    
    /**
     * Returns a three dimensional value for a specified unit
     * @param x coordinate in X
     * @param y coordinate in Y
     * @return z value
     */
    public double getZForUnits(double x, double y){
		try {
			double lastY = this.getParamDouble("lastY",0);
			double firstY = this.getParamDouble("firstY",0);
			// The y span between the global lastY and firstY is cut into one equal band per
			// sub-spectrum; firstY 0, lastY 100 and 4 sub-spectra give 25-unit bands, so y 60
			// selects sub-spectrum 2. The x position is then found within that sub-spectrum as in
			// getYForUnits.
			int subUsuraCool = (int) ((y - firstY)/((lastY-firstY)/subSpectraDatas.size()));
			
			double z = getY((int) ((x-((SpectrumInfo)subSpectraDatas.elementAt(subUsuraCool)).firstX)/((SpectrumInfo)subSpectraDatas.elementAt(subUsuraCool)).interval), subUsuraCool);
			
			return z;
		}
		catch(ArrayIndexOutOfBoundsException e){
			System.out.println("Out of Bound");
			return 0;
		}
    }

    /**
     * Gets MinimunValue for actual spectra
     * */
    public double getMinY()
    {
		try {
			return ((SpectrumInfo) subSpectraDatas.elementAt(currentSubSpectraData)).minY;
		}
		catch(ArrayIndexOutOfBoundsException e){
			return 0;
		}
    }


    /**
     * Gets MaximunValue for actual spectra
     * */
    public double getMaxY()
    {
    	try {
    		return ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxY;
    	}
    	catch(ArrayIndexOutOfBoundsException e){
    		return 0;
    	}
    }

    /**
     * Gets equally spaced data from data
     * result is encoded as a string
     * @param start, double, start
     * @param stop, double, stop
     * @param nbPoints, int, number of points
     * */
    public String getEquallySpacedDataString(double start, double stop, int nbPoints){
        // Base64 text of the byte form from getEquallySpacedDataByte.
        return new String(Base64.encodeBase64(getEquallySpacedDataByte(start,stop,nbPoints)));
    }

    /**
     * Gets equally spaced data from data by averaging the values
     * @param firstUnits double, from
     * @param lastUnits double, to
     * @param nbPoints int, number of points
     * */
    public double[] getVector(double firstUnits, double lastUnits, int nbPoints) {
    	
    	// Each output point averages the y values in [units, units + step] with step = span /
    	// (nbPoints - 1); first 0, last 10 and 3 points use windows [0,5], [5,10] and [10,15].
    	// getYData includes both ends, so neighbouring windows share their boundary point.
    	double[] vector = new double[nbPoints];
    	double step = (lastUnits - firstUnits)/(nbPoints - 1);
    	double units = firstUnits;
    	double [] values;
    	
    		for(int i=0 ; i< nbPoints; i ++) {
    			values  = getYData(units, units + step);
    			
    			if(values != null) {
	    			int z=0;
	    			
	    			for(double y : values) {
	    				vector [i]  += y;
	    				z++;
	    			}
	    			vector [i] /= (double)z;
	    		}else {
	    			vector [i] = 0;
	    		}
    			units += step;
    		} 
    	
    	return vector;
    	
    }
    
    /**
     * Gets equally spaced data from data,
     * scaled to integers
     * @param firstX, double, start
     * @param lastX, double, stop
     * @param nbPoints, int, number of points
     * @return the scaled values, or null if out of bound
     * */
    public int[] getEquallySpacedDataInt(double firstX, double lastX, int nbPoints)
    {
	
    	// sign becomes -1 when the units map to decreasing indices; the bounds are then swapped so
    	// firstX is the lower-index end, and sign keeps the averaging loop moving in the data's
    	// direction.
    	int sign=1;
    	int startPoint = this.unitsToArrayPoint(firstX);
		int endPoint = this.unitsToArrayPoint(lastX);
		
		if(startPoint > endPoint) {
			double k=lastX;
			lastX = firstX;
			firstX = k;
			k=endPoint;
			endPoint = startPoint;
			startPoint = (int) k;
			sign = -1;
		}
		
		double step = (lastX - firstX)/(nbPoints-1);
		double currentStep = firstX;
		
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		double[] Y = new double[nbPoints];
		
		// Indices are clamped to the data before they decide which sampling branch is used.
		startPoint = Math.max(0,startPoint);
		endPoint = Math.min(this.getNbPoints() - 1, endPoint);
		
    	try {
    		// When more output points are asked for than source points span the range, each output
    		// takes the value at the nearest index; otherwise consecutive source points are
    		// averaged.
    		if(nbPoints > Math.abs(endPoint - startPoint))
    		{	
        		for(int i=0; i<Y.length;i++){     			
        			Y[i] = this.getY(unitsToArrayPoint(currentStep));
    				currentStep += step;
        		}
        		
    		} else {
    			
    			double currentUnit = firstX;
    			int index = startPoint;
    			double indexUnit = 0;
    			int k = 0;
    			
    			for(int i = 0; i < Y.length; i++){
    				double value = getY(index);
    				currentUnit += step;
    				System.out.println("This index " + index + ", " + i);
    				indexUnit = arrayPointToUnits(index++);
    				System.out.println("After this index");
					// Adds following points while the x of the last consumed point is still before
					// the next output position in the data's direction; k counts the points
					// summed, so value / k is their mean.
					for(k=1; sign*indexUnit < sign*currentUnit && index < this.getNbPoints();k++){
						value += getY(index);
						indexUnit = arrayPointToUnits(index++);
					}

    				Y[i] = value / k;
    			}
    		}
    		
    		
    		// Extremes are taken from the resampled values, not from the stored minY and maxY.
    		for( int i=Y.length-1; i>=0; i--){
    			if(Y[i] > max) max = Y[i];
    			if(Y[i] < min) min = Y[i];
    		}	
    		
    		int [] intArray = new int[nbPoints];
    		// Scales so min maps to 0 and max to 10,000,000; Y {2, 4, 6} gives factor 2,500,000
    		// and output 0, 5,000,000, 10,000,000. Flat data makes factor infinite, and 0 times
    		// infinity is NaN, which the int cast turns into 0.
    		double factor = 10000000/(max - min);
    		
    		if((max - min) * factor >= Integer.MAX_VALUE / 2.0){
    			double factor2 = (Integer.MAX_VALUE / 2.0) / ((max - min) * factor);
    			factor = factor * factor2;
    		}
    		
    		for(int i=0; i<intArray.length; i++) {
    			intArray[i] =(int) ((Y[i] - min) * factor);
    		}

            return intArray;
    	}catch (ArrayIndexOutOfBoundsException e) {
    		System.out.println("Out of Bound");
    		return null;
    	}
    }
    
    

    /**
     * Gets equally spaced data from data,
     * scaled to bytes
     * @param firstUnit, double, start
     * @param lastUnit, double, stop
     * @param nbPoints, int, number of points
     * */
    public byte[] getEquallySpacedDataByte(double firstUnit, double lastUnit, int nbPoints)
    {
        byte [] byteArray = new byte[nbPoints];

    	int[] intData = getEquallySpacedDataInt(firstUnit, lastUnit, nbPoints);
    	for(int i=0; i<nbPoints; i++){
    		// The factor brings 10,000,000 down to 255 before the narrowing to byte, which keeps
    		// the low eight bits.
    		byteArray[i] = (byte)(int)(intData[i] * 2.55e-05);
    	}
    	

        return byteArray;
    }

    
    /**
     * Gets a standard equally spaced data from data
     * */

    public byte[] getEquallySpacedDataByte()
    {
    	// Fixed unit windows of 1024 points are used for these three nuclei; any other nucleus
    	// uses the active sub-spectrum's own firstX to lastX.
    	if(getNucleus() == Nucleus.NUC_13C){
    		return getEquallySpacedDataByte(0,200,1024);
    	}
    	if(getNucleus() == Nucleus.NUC_19F){
    		return getEquallySpacedDataByte(-200,0,1024);
    	}
    	if(getNucleus() == Nucleus.NUC_1H){
    		return getEquallySpacedDataByte(0,10,1024);
    	}
    	return getEquallySpacedDataByte(getFirstX(),getLastX(),1024);
    }

    /**
     * Gets a standard equally spaced string from data
     * */
    public String getEquallySpacedDataString()
    {
        return new String(Base64.encodeBase64(getEquallySpacedDataByte()));
    }



    /**
     * Recalculate maximum and minimum unit
     * */
    public void resetMinMax()
    {
        // The extremes are seeded with opposite sentinels so any real value replaces them; with
        // zero points the sentinels stay in place.
        try {
        	((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).maxY = -Double.MAX_VALUE;
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).minY = Double.MAX_VALUE;
            
            SpectrumInfo curSub = (SpectrumInfo) subSpectraDatas.elementAt(currentSubSpectraData);
            
            for(int i=0; i<curSub.numberOfPoints; i++)
            {
                if( curSub.yValues[i] > curSub.maxY)
                {
                    curSub.maxY = curSub.yValues[i];
                }
                if( curSub.yValues[i] < curSub.minY)
                {
                    curSub.minY= curSub.yValues[i];
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
        	e.printStackTrace();
        }
    }


    /**
     * Recalculate first and last unit
     * */
    public void resetFirstLast()
    {
        // firstX becomes the smallest and lastX the largest stored x, so the range reads as
        // ascending whatever the storage order, and minX is copied from the new firstX.
        try {
        	((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).lastX = -Double.MAX_VALUE;
            ((SpectrumInfo)subSpectraDatas.elementAt(currentSubSpectraData)).firstX = Double.MAX_VALUE;
            
            SpectrumInfo curSub = (SpectrumInfo) subSpectraDatas.elementAt(currentSubSpectraData);
            
            for(int i=0; i<curSub.numberOfPoints; i++)
            {
                if( curSub.xValues[i] > curSub.lastX)
                {
                    curSub.lastX = curSub.xValues[i];
                }
                if( curSub.xValues[i] < curSub.firstX)
                {
                    curSub.firstX= curSub.xValues[i];
                }
            }
            curSub.minX = curSub.firstX;
        }
        catch (ArrayIndexOutOfBoundsException e) {
        	e.printStackTrace();
        }
    }

    /**
     * Update all Y units by the ratios ymax-ymin
     * */
    public void updateY()
    {
    	try {
        	SpectrumInfo curSub = (SpectrumInfo) subSpectraDatas.elementAt(currentSubSpectraData);
        	
            // Rescaling happens only when a target range was set (offsets differ) and the data is
            // not flat; minY 2, maxY 6 and targets 0..100 give ratio 25, so 4 maps to 50.
            if(curSub.offsetY != curSub.offsetX)
            {
            	if(curSub.minY == curSub.maxY){
            		return;
            	}
            	
                double ratio = (curSub.offsetY-curSub.offsetX) / (curSub.maxY-curSub.minY);
                
                for (int i=0; i<curSub.yValues.length; i++)
                {
                    // We have Y = (Y-minY)*ratio+offsetX
                    curSub.yValues[i] = ( curSub.yValues[i] - curSub.minY ) * ratio + curSub.offsetX;
                }
                // The extremes are set to the targets so a later updateY with the same offsets
                // computes ratio 1.
                curSub.minY = curSub.offsetX;
                curSub.maxY = curSub.offsetY;
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
        	System.out.println("updateY problem");
        }
    }

    /**
     * Checks if peaks are evenly spaced
     * @return boolean
     * */
    protected boolean isFakePeaks()
    {
    	try {
    		// Returns the sub-spectrum's evenlySpaced flag, or false when no sub-spectrum is
    		// active.
    		return ((SpectrumInfo) subSpectraDatas.elementAt(currentSubSpectraData)).evenlySpaced;
    	} catch( ArrayIndexOutOfBoundsException e){
    		return false;
    	}
    }

    /**
     * Gets default characteristics (zoom, width,height ...)
     * @return characteristics
     * */
    public ModeFlag getDefaults()
    {
    	try {
    		return ((SpectrumInfo) subSpectraDatas.elementAt(currentSubSpectraData)).characteristics;
    	} catch (ArrayIndexOutOfBoundsException e){
    		return null;
    	}
    }
    
    /**
     * Calculates defaults  (zoom, width,height ...)
     * for all subspectra
     * */
    public void updateDefaults()
    {
		// Recomputes the display characteristics of every sub-spectrum, not just the active one.
		for( int i=0; i<subSpectraDatas.size(); i++){
		    ((SpectrumInfo) subSpectraDatas.elementAt(i)).updateCharacteristics();
		}
    }
  
    /**
     * Conversion from Hertz to PPM
     * */
    public void convertHzToPPM()
    {
       // Only runs when the active sub-spectrum holds an NMR spectrum type, but then adjusts every
       // sub-spectrum.
       if(getDataType() == SpectraData.TYPE_NMR_SPECTRUM 
    		   || getDataType() == SpectraData.TYPE_2DNMR_SPECTRUM ){
    	   for(int i=0; i < this.subSpectraDatas.size(); i++){
    		   try {
                   SpectrumInfo current = ((SpectrumInfo) subSpectraDatas.elementAt(i));
                   SpectraData sp = this;
				   // Hz axes are divided by the global observeFrequency when it is non-zero, and
				   // relabelled PPM either way.
				   if(current.xUnits.toUpperCase().equals("HZ")){
                       double factor = sp.getParamDouble("observeFrequency", 0);
                       if (factor != 0){
	                       current.firstX /= factor;
	                       current.lastX /= factor;
	                       current.interval /= factor;
                       }

                       current.xUnits = "PPM";
                       sp.setXUnits(current.xUnits);
				   }
				   // A non-zero reference moves firstX onto the reference and lastX by the same
				   // amount: firstX 12, lastX -2 and reference 11 give diff 1, so 11 and -3;
				   // interval is not changed.
				   double factor = sp.getParamDouble("brukerReference", 0);
				   if(factor !=0){
					   double diff = current.firstX - factor;
					   current.firstX -= diff;
					   current.lastX -= diff;
				   }
				   // Shifts both ends by reference / observeFrequency, using divisor 1 when the
				   // frequency is absent; reference 400 at frequency 400 shifts by 1.
				   factor = sp.getParamDouble("varianReference", 0);
				   if(factor != 0){
					   double diff = factor / sp.getParamDouble("observeFrequency", 1);
					   current.firstX -= diff;
					   current.lastX -= diff;
				   }
                   
               }
               catch (ArrayIndexOutOfBoundsException e) {}
    	   }
    	   if(getDataType() == SpectraData.TYPE_2DNMR_SPECTRUM){
    		   // For 2D data, the second axis is converted from the 2D_Y_* parameters and stored
    		   // as global firstY and lastY, which getZForUnits reads. First 4000 at frequency 400
    		   // gives 10; offset 9 gives diff 1, so firstY 9; last 400 gives 1 - 1 = 0.
    		   double factor = getParamDouble("2D_Y_FIRST", 0) / getParamDouble("2D_Y_FREQUENCY", 0);
    		   double diff = factor - getParamDouble("2D_Y_OFFSET", factor);
    		   putParam("firstY", factor - diff);
    		   putParam("lastY", getParamDouble("2D_Y_LAST", 0) / getParamDouble("2D_Y_FREQUENCY", 0) - diff);
    	   }

       }

    }

    /**
     * Find a subspectra for a globalCoord
     * @param globalCoord
     * @return index of subspectra
     */
    protected int getSubSpectraByGlobalCoord(DoubleParameters globalCoord)
    {
        // Linear search returning the first sub-spectrum whose coordinates match, or -1 when none
        // does.
        for(int i=0;i<getNbSubSpectra(); i++)
        {
            if( ((SpectrumInfo) subSpectraDatas.elementAt(i)).globalCoord.isEqual(globalCoord))
            {
                return i;
            }
        }
        return -1;
    }

    /** {@inheritDoc} */
    public String toString()
    {
        String result = "";
        result += "Number of subspectra: "+getNbSubSpectra()+CRLF;
        result += "Current subspectra: " + currentSubSpectraData + CRLF;
        // Without an active sub-spectrum only the count and cursor lines are returned.
        try {
        	result += ((SpectrumInfo) subSpectraDatas.elementAt(currentSubSpectraData)).toString();
        }catch (ArrayIndexOutOfBoundsException e)
        {
        }
        
        return result;
    }

    /**
     * Gets XML representation of spectraData
     * @param jcamp 
     * @return String XML.
     * */
    public String toXML(String jcamp){
        // The jcamp argument becomes the wrapping element name. The header fields are read from
        // the active sub-spectrum before toJcamp moves the cursor to 0 and on through every page.
        String result = "";
        
        result += "<xmlFile>"+CRLF;
        result += "<entry>"+CRLF;
        result += "<groupName>"+this.getSubParamString("owner","")+"</groupName>"+CRLF;
        result += "<catalogID>"+this.getSubParamString("productID", "")+"</catalogID>"+CRLF;
        result += "<batchID>"+this.getSubParamString("batchID", "")+"</batchID>"+CRLF;
        result += "<"+jcamp+">"+CRLF;
        result += "<jcamp>"+CRLF;
        result += this.toJcamp()+"\r\n";
        result += "</jcamp>"+CRLF;
        result += "</"+jcamp+">"+CRLF;
        result += "</entry>"+CRLF;
        result += "</xmlFile>";
        
        return result;
    }

    /**
     * Gets XDX file representation of spectraData
     * @return String XDX Jcamp representation.
     * */

    public String toJcamp(){
        String ls = CRLF;
        StringBuffer result = new StringBuffer();
        String table = "";
        
        // Resets the cursor to 0 so the header and NTUPLES type come from the first sub-spectrum;
        // the cursor ends on the last sub-spectrum.
        setActiveElement(0);
        /***
         *************GLOBAL PARAMETERS**************
         */
        result.append("##TITLE= "+this.getGlobalTitle()+ls);
        result.append("##JCAMP-DX= 5.00"+ls);
        result.append("##DATA CLASS= NTUPLES"+ls);
        result.append("##OWNER= "+this.getSubParamString("owner","")+ls);

        
        // Only the first nine type codes produce an NTUPLES line; the others leave table empty, so
        // the closing line has no name.
        switch(getDataType()){
        case TYPE_NMR_SPECTRUM:
            result.append("##NTUPLES= NMR_SPECTRUM"+ls);
            table = "NMR_SPECTRUM";
            break;
        case TYPE_NMR_FID:
            result.append("##NTUPLES= NMR_FID"+ls);
            table = "NMR_FID";
            break;
        case TYPE_IR:
            result.append("##NTUPLES= IR"+ls);
            table = "IR";
            break;
        case TYPE_RAMAN:
            result.append("##NTUPLES= RAMAN"+ls);
            table = "RAMAN";
            break;
        case TYPE_UV:
            result.append("##NTUPLES= UV"+ls);
            table = "UV";
            break;
        case TYPE_MASS:
            result.append("##NTUPLES= MASS SPECTRUM"+ls);
            table = "MASS SPECTRUM";
            break;
        case TYPE_HPLC:
            result.append("##NTUPLES= HPLC"+ls);
            table = "HPLC";
            break;
        case TYPE_GC:
            result.append("##NTUPLES= GC"+ls);
            table = "GC";
            break;
        case TYPE_CD:
            result.append("##NTUPLES= CIRCULAR DICHROISM"+ls);
            table = "CIRCULAR DICHROISM";
            break;
        }

        // Counts how many sub-spectra use each x unit, so the header can describe the most common
        // one.
        Hashtable hash = new Hashtable();
        for(int i = 0; i<getNbSubSpectra();i++){
			this.setActiveElement(i);
			if(hash.containsKey(this.getXUnits())){
				hash.put(this.getXUnits(), new Integer((((Integer)hash.get(this.getXUnits())).intValue()+1)));
			} else {
				hash.put(this.getXUnits(), new Integer(1));
			}
		}
		
		Enumeration e;
		e = hash.keys();
		// Starts from the first enumerated key and keeps a unit only when its count is strictly
		// higher; on a tie the winner depends on the table's enumeration order.
		String maxUnit = (String) e.nextElement();
		while(e.hasMoreElements()){
			String key = (String) e.nextElement();
			
			if (((Integer)hash.get(key)).intValue() > ((Integer)hash.get(maxUnit)).intValue()){
				maxUnit = key;
			}
		}
        
		//Find the first subspectra with max units
    	int entry = -1;
    	// The first sub-spectrum using the chosen unit becomes sub1, whose values fill the shared
    	// header lines.
    	for(int i = 0; i < getNbSubSpectra(); i++){
    		setActiveElement(i);
    		if(getXUnits().compareTo(maxUnit) == 0){
    			entry = i;
    			break;
    		}
    	}

		setActiveElement(entry);
        SpectrumInfo sub1 = (SpectrumInfo) subSpectraDatas.elementAt(entry);

        result.append("##VAR_NAME= "+this.getXUnits()+", "+this.getYUnits()+ls);
        result.append("##SYMBOL= "+this.getAbscissaSymbol()+", "+this.getOrdinateSymbol()+ls);
        result.append("##VAR_TYPE= INDEPENDENT, DEPENDENT"+ls);
        result.append("##VAR_FORM= AFFN, AFFN"+ls);
        result.append("##VAR_DIM= "+this.getNbPoints()+","+ls);
        result.append("##UNITS= "+this.getXUnits()+", "+this.getYUnits()+ls);
        result.append("##FIRST= "+this.getFirstX()+", "+ls);
        result.append("##LAST= "+this.getLastX()+", "+ls);
        

        for(int i = 0; i<getNbSubSpectra();i++){
            this.setActiveElement(i);
			
            result.append("##PAGE= "+this.getGlobalCoord().toDelimitedString()+ls);
            // Each page writes only the fields that differ from sub1, so pages matching the header
            // stay short.
            if(this.getNbPoints() != sub1.numberOfPoints){
                result.append("##NPOINTS= "+this.getNbPoints()+ls);
            }
            if(this.getXUnits().compareTo(sub1.xUnits) != 0){
                result.append("##XUNITS= "+this.getXUnits()+ls);
            }
            if(this.getYUnits().compareTo(sub1.yUnits) != 0){
                result.append("##YUNITS= "+this.getYUnits()+ls);
            }
            if(this.getAbscissaSymbol().compareTo(sub1.xLabel) != 0){
                result.append("##SYMBOL= "+this.getAbscissaSymbol()+","+this.getOrdinateSymbol()+ls);
            }
            if(this.getFirstX() != sub1.firstX){
                result.append("##FIRSTX= "+this.getFirstX()+ls);
            }
            if(this.getLastX() != sub1.lastX){
                result.append("##LASTX= "+this.getLastX()+ls);
            }

            result.append("##DATA TABLE= ");
            
            // Peak data is written as one x, y pair per line.
            if(this.isDataClassPeak()){
                result.append("(XY..XY), PEAKS"+ls);

                for(int j=0; j<this.getNbPoints(); j++){
                    result.append(this.getX(j)+", "+this.getY(j)+ls);
                }
            }
            
            else if(this.isDataClassXY()){
                result.append("(X++(Y..Y)), XYDATA"+ls);
                // Each XYDATA line starts with the point index (0 for the first line), followed by
                // packed y values.
                int l=0;
                StringBuffer str = new StringBuffer();
                str.append(l);
                
                for(int j=0; j<this.getNbPoints(); j++){
                	boolean syntaxOK=false;
                	int check=0;
                	
                	// Non-negative values need an explicit '+' as separator, counted in check,
                	// while negative ones bring their own '-'; y 1.5 and -2.0 after index 0 give
                	// "0+1.5-2.0".
                	if(this.getY(j)>=0){
                		syntaxOK = true;
                		check=1;
                	}
                	// Keeps each data line under 80 characters; when the next value would not fit,
                	// the line is flushed and a new one starts with the current point index j.
                	if(str.length()+String.valueOf(this.getY(j)).length()+check < 80){
                		if(syntaxOK==true){
                			str.append("+");
                		}
                		str.append(this.getY(j));
                	} else {
                		str.append(ls);
                		result.append(str);
                		str = new StringBuffer();
                		str.append(j);
                		if(syntaxOK==true){
                			str.append("+");
                		}
                		str.append(this.getY(j));
                	}
                }
                // Flushes the last, partly filled line of the page.
                result.append(str+ls);
            }    
        }
        result.append("##END NTUPLES= "+table+ls);
        result.append("##END= "+ls);
        return result.toString();
      
    }

    /**
     * Gets Columns file representation of spectraData
     * @return String XY Columns representation.
     * */

    public String toXY(Integer entry){
		// A null entry exports every sub-spectrum, otherwise only that index; each block ends with
		// a blank line and the cursor is left on the last exported sub-spectrum.
		StringBuffer result = new StringBuffer();
		
		if(this.isDataClassPeak()){
		    
			for(int k=0; k<this.getNbSubSpectra(); k++){
				if(entry == null || entry.intValue() == k){
					this.setActiveElement(k);
				    
					for(int j=0; j<this.getNbPoints(); j++){
				        
					    result.append(this.getX(j)+", "+this.getY(j)+"\r\n");
				    }
					result.append("\r\n");
				}
			}
		} else if(this.isDataClassXY()){
		    
			for(int k=0; k<this.getNbSubSpectra(); k++){

				if(entry == null || entry.intValue() == k){
					double step;
				    double firstUnits;
					this.setActiveElement(k);
				    // The step is span / (point count - 1) and the first row is at firstX: firstX 0,
				    // lastX 10 and 5 points give 0, 2.5, 5, 7.5, 10. Stored x values are used when present.
				    step = (this.getLastX()-this.getFirstX())/(this.getNbPoints()-1);
				    firstUnits = this.getFirstX();
				    // Stored x values are preferred for each index they cover; past their end the
				    // computed position is written.
				    double[] storedX = getSubSpectraDataX(k);
	
					for(int j=0; j<this.getNbPoints(); j++){
						
						result.append(((storedX != null && j < storedX.length) ? storedX[j] : firstUnits)+", "+this.getY(j)+"\r\n");
				        firstUnits += step;
				    }
					result.append("\r\n");
				}
			}
		}

		return result.toString();
	}
	
	/**
	 * Exports all sub-spectra.
	 */
	public String toXY(){
		return toXY(null);
	}

    /**
     * Checks all subspectras, subspectra after subspectra:
     * XY data with a negative interval is reversed
     * and peak data is sorted by x value
     * */
	public void prepareSpectraData(){
		// Walks every sub-spectrum independently of the cursor and rewrites its arrays in place,
		// so callers relying on the old order must run before this.
		SpectrumInfo sub;
		
	    for(int k=0;k<subSpectraDatas.size(); k++){
	        sub = ((SpectrumInfo)subSpectraDatas.elementAt(k));
	        
	        
	        /***
	         * Checks if XYData has a negative interval
	         */
	        
	        if(sub.dataClass == SpectraData.DATACLASS_XY && sub.firstX > sub.lastX){
	            
	            if(sub.yValues != null){
	            double[] tmp = new double[sub.yValues.length];
	                for(int i=0; i<sub.yValues.length; i++){
	                    tmp[i] = sub.yValues[sub.yValues.length - i - 1];
	                }
	                
	                sub.yValues = tmp;
	            }

	            if(sub.xValues != null){
		            double[] tmp = new double[sub.xValues.length];
		            for(int i=0; i<sub.xValues.length; i++){
		                tmp[i] = sub.xValues[sub.xValues.length - i - 1];
		            }

		            sub.xValues = tmp;
	            }

	            double tmp = sub.firstX;
	            sub.firstX = sub.lastX;
	            sub.lastX = tmp;
	            sub.interval = -sub.interval;
	        }
	        
	        /**
	         * Sorts the peaks by their x value
	         */
	        
	        if(sub.dataClass == SpectraData.DATACLASS_PEAK){
	            
	            // Peaks are paired with their original position, sorted by SampleComparator, and y
	            // values are then gathered through the saved positions so each x keeps its own y.
	            if(sub.xValues != null && sub.yValues != null){
	                Sample[] peaks = new Sample[sub.numberOfPoints];
	                for(int j=sub.numberOfPoints-1; j>=0; j--){
	                    peaks[j] = new Sample(sub.xValues[j],j);
	                }
	                
	                Arrays.sort(peaks, new SampleComparator());
	                
	                double[] newYData = new double[sub.yValues.length];
	                double[] newXData = new double[sub.xValues.length];
	                
	                for(int j=sub.numberOfPoints-1; j>=0; j--){
	                    newXData[j] = peaks[j].value;
	                    newYData[j] = sub.yValues[peaks[j].order];
	                }

	                sub.xValues = newXData;
	                sub.yValues = newYData;
		                
	                // After sorting, firstX and lastX are taken from the two ends of the sorted x
	                // array.
	                sub.firstX = sub.xValues[0];
	                sub.lastX = sub.xValues[sub.numberOfPoints-1];
	            }
	        }
	    }
	}
	
	/**
	 * Writes only a placeholder value
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(42);
	}

	/**
	 * Reads nothing
	 */
	public void readExternal(ObjectInput input) {}
	public boolean applyFilter(SpectraFilter filter) {
		
		// A filter that is not applicable, or whose prerequisites fail, is reported and not
		// applied, and false is returned.
		if( !filter.isApplicable(this)){
			System.out.println("Filter " + filter.getClass().getCanonicalName() + " not application");
			return false;
		}
		
		
		if(!filter.satisfyPrerequisites(this)) {
			System.out.println("Filter " + filter.getClass().getCanonicalName() + " does not satisfy prerequesites");
			return false;
		}
		
		// The cursor is saved because a filter may move it; a saved value of 0 or below (including
		// -1) comes back as 0, so 2 is restored as 2 while -1 becomes 0.
		int currentActive = this.getActiveElement();
		filter.apply(this);
		// contains relies on equals, so applying the same filter again does not add a second
		// entry.
		if(! appliedFilters.contains(filter) ) {
			this.appliedFilters.add(filter);
		}
		if( currentActive > 0) {
			this.setActiveElement(currentActive);
		} else {
			this.setActiveElement(0);
		}
		
		return true;
		
	}
	
	/**
	 * Returns the live list, so changes made by the caller affect this object.
	 */
	public Vector getAppliedFilters() {
		return this.appliedFilters;
	}
	
	public SpectraFilter getAppliedFilterByFilterType(FilterType ft) {
		
		SpectraFilter result = null;
		
		// Scans from the end and keeps overwriting, so the result is the earliest-applied filter
		// of that type, or null.
		for(int i=appliedFilters.size()-1; i>=0; i--) {
			if( ((SpectraFilter)appliedFilters.elementAt(i)).getFilterType() == ft) {
				result = (SpectraFilter)appliedFilters.elementAt(i);
			}
		}
		
		return result;
	}
	
	public SpectraFilter getAppliedFilterBySpecificFilterType(SpecificFilterType sft){
		SpectraFilter result = null;
		
		// Scans forward and keeps overwriting, so the result is the most recently applied filter
		// of that specific type, or null.
		for(int i=0; i<appliedFilters.size(); i++) {
			if( ((SpectraFilter)appliedFilters.elementAt(i)).getSpecificFilterType() == sft) {
				result = (SpectraFilter)appliedFilters.elementAt(i);
			}
		}
		return result;
	}
	
	public Nucleus getNucleus(int dimension){
		// Dimension 1 reads the 2D_X_NUCLEUS parameter and 2 the 2D_Y_NUCLEUS parameter; any other
		// value gives UNDEF.
		switch(dimension){
		case 1:
			return Nucleus.determineNucleus(this.getParamString("2D_X_NUCLEUS",""));			
		case 2:
			return Nucleus.determineNucleus(this.getParamString("2D_Y_NUCLEUS",""));
		default:
			return Nucleus.UNDEF;
		}
	}
	
	public Nucleus getNucleus(){
		// Reads the key ".OBSERVENUCLEUS", the same entry that setNucleus writes and that
		// ".OBSERVE NUCLEUS" reaches after its space is removed.
		return Nucleus.determineNucleus(this.getParamString(".OBSERVENUCLEUS",""));
	}
	
	public void setNucleus(Nucleus nuc){
		this.putParam(".OBSERVENUCLEUS", nuc.toString());
	}
	
	public ExperimentType getExperimentType (){
		return ExperimentType.determineExperimentType(this.getParamString("$PULPROG", ""));
	}
	
	/**
	 * Determines if current data is 2D
	 * @return boolean
	 */
	public boolean is2D(){
		// True only for the multi-dimensional spectrum code; the multi-dimensional FID code gives
		// false.
		if(getDataType() == TYPE_2DNMR_SPECTRUM){
			return true;
		}
		return false;
	}
	
	public int unitsToArrayPoint(double unit){
		if(this.isDataClassXY()){
			// For XY data this is ceil((unit - firstX) / interval): firstX 0, interval 0.5 and
			// unit 1.2 give 3; firstX 10, interval -0.5 and unit 9 give 2. Results can fall below
			// 0 or past the last index, so callers clamp.
			return (int) Math.ceil((this.getFirstX() - unit) * (( -1.0) / this.getInterval()));
		} else if(this.isDataClassPeak()){
			int b = 0;
			int e = this.getNbPoints() - 1;
			

			// For peak data, units beyond either end return -1 or the point count as sentinels
			// before any search; the bounds b and e are swapped for a descending axis.
			if (this.getFirstX() > this.getLastX()){
				b=e;
				e = 0;
				if (unit > this.getFirstX()) return this.getNbPoints();
				if (unit < this.getLastX()) return -1;
			} else {
				if (unit < this.getFirstX()) return -1;
				if (unit > this.getLastX()) return this.getNbPoints();

			}
			
			// binary search of the closest peak
			while(Math.abs(e - b) > 1){
				// Halves the bracket until b and e are adjacent, then picks the closer of the two;
				// for x {1, 3, 7, 10} and unit 6 the bracket narrows to indices 1 and 2, and 7 is
				// closer, so 2.
				int m = (int) Math.floor((e+b)/2);
				if(getX(m) == unit) return m;
				if(getX(m) > unit){
					e = m;
				} else {
					b = m;
				}
			}
			
			int result = b;
			if(Math.abs(this.getX(b) - unit) > Math.abs(this.getX(e) - unit)) result = e;
			return result;
				
		}

		// Data classes other than XY and peak map every unit to 0.
		return 0;
	}
	
	public double arrayPointToUnits(int point){
		// For XY data without stored x values the position is firstX - (firstX - lastX) / points *
		// point; firstX 0, lastX 10, 5 points and point 2 give 4. Otherwise the stored or fallback
		// x from getX is used.
		if(this.isDataClassXY() && getSubSpectraDataX(currentSubSpectraData)==null) {
			
				return  getFirstX() - (getFirstX()-getLastX())/getNbPoints() * point;
			
		}
		else { 
			return  getX(point);
		}
	}
	
	public double arrayPointToUnits(double point){
		
		// XY data uses the same formula as the int variant, now with a fractional point.
		if(this.isDataClassXY()) {
			return getFirstX() - point * (getFirstX() - getLastX()) / getNbPoints();
		}

		// For other data, a fractional point is interpolated between its two stored neighbours: x
		// 1 and 3 at point 0.5 give 2; points below 0 give firstX and points past the last give
		// lastX.
		int lowerPoint = (int) Math.floor(point);
		if(lowerPoint >= 0 && lowerPoint < (getNbPoints()-1)) {
			double interval = this.getX(lowerPoint+1) - this.getX(lowerPoint);
			return interval * (point - lowerPoint) + this.getX(lowerPoint);
		}
		if(lowerPoint < 0) {
			return getFirstX();
		}
		if(lowerPoint > (getNbPoints()-1)) {
			return getLastX();
		}
		return 0;
	
	}
	
	
	public double[] getMaxPeak(double from, double to){
		
		// Unit bounds are converted and ordered, the start clamped to 0 and the end to the point
		// count; the end is exclusive and the first point seeds the result.
		int b = unitsToArrayPoint(from);
		int e = unitsToArrayPoint(to);
		
		if(b > e){
			int tmp = b;
			b = e;
			e = tmp;
		}
		
		if(b < 0) b = 0;
		if(e > this.getNbPoints()) e = this.getNbPoints();
		
		// Returns {x, y} of the highest y found; ties keep the earlier point because the
		// comparison is strict.
		double [] max = new double[2];
		max[0] = this.getX(b);
		max[1] = this.getY(b);
			
		for(int i=b;i<e;i++){
			if(this.getY(i) > max[1]) {
				max[0] = this.getX(i);
				max[1] = this.getY(i);
			}
		}
		return max;
	}
	
	/**
	 * Searches the whole firstX to lastX range of the active sub-spectrum.
	 */
	public double[] getMaxPeak(){
		return getMaxPeak(this.getFirstX(), this.getLastX());
	}
	
	public double[] getMinPeak(double from, double to){
		
		int b = unitsToArrayPoint(from);
		int e = unitsToArrayPoint(to);
		
		if(b > e){
			int tmp = b;
			b = e;
			e = tmp;
		}
		
		if(b < 0) b = 0;
		if(e > this.getNbPoints()) e = this.getNbPoints();
		
		// Returns {x, y} of the lowest y found, with the same bounds handling as getMaxPeak.
		double [] min = new double[2];
		min[0] = this.getX(b);
		min[1] = this.getY(b);
			
		for(int i=b;i<e;i++){
			if(this.getY(i) < min[1]) {
				min[0] = this.getX(i);
				min[1] = this.getY(i);
			}
		}
		return min;
	}
	
	public double[] getMinPeak(){
		return getMinPeak(this.getFirstX(), this.getLastX());
	}
	
	
	/**
	 * Only NMR spectra vary this multiplier: 3 when the nucleus text contains 1H, 5 for 13C,
	 * otherwise 1; a missing nucleus counts as 1H.
	 */
	public double getNStddevPeakDetection(){
		if(this.getDataType()==SpectraData.TYPE_NMR_SPECTRUM){
			String nucleus = this.getParamString(".OBSERVE NUCLEUS", "1H");
			if(nucleus.indexOf("1H")!=-1){
				return 3;
			} else if(nucleus.indexOf("13C")!=-1){
				return 5;
			} else {
				return 1;
			}
		}
		return 1;
	}
	
	/**
	 * Same choice as getNStddevPeakDetection with 1 for 1H and 3 for 13C.
	 */
	public double getNStddevBaseline(){
		if(this.getDataType()==SpectraData.TYPE_NMR_SPECTRUM){
			String nucleus = this.getParamString(".OBSERVE NUCLEUS", "1H");
			if(nucleus.indexOf("1H")!=-1){
				return 1;
			} else if(nucleus.indexOf("13C")!=-1){
				return 3;
			} else {
				return 1;
			}
		}
		return 1;
	}


	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		

		try {
			// type and title are always written; NMR spectrum types add solvent with angle
			// brackets removed, frequency with its default, and one or two nucleus entries
			// depending on is2D.
			json.put("type", this.getDataTypeAsString());
			json.put("title", this.getTitle());
			switch(this.getDataType()){
			case SpectraData.TYPE_2DNMR_SPECTRUM:
			case SpectraData.TYPE_NMR_SPECTRUM:
				json.put("solvent", getParamString("$SOLVENT","").replaceAll("[<>]", ""));
				json.put("frequency",this.getParamDouble("$SFO1", 400.1322));
				if(is2D()){
					json.put("nucleusX",this.getNucleus(1));
					json.put("nucleusY",this.getNucleus(2));
				} else {
					json.put("nucleus",this.getNucleus());
				}
					
				break;
			
			default:
	
			}
			
			
			// Each label becomes an object holding its x position and text; the array is attached
			// before it is filled, which works because JSONObject keeps the array reference.
			if(labels.size()>0){
				JSONArray newlabels = new JSONArray();
				json.put("labels",newlabels);
				Iterator<Double> lab = labels.keySet().iterator();
				while(lab.hasNext()){
					JSONObject label = new JSONObject();
					newlabels.put(label);
					Double position = lab.next();
					label.put("x", position);
					label.put("label", labels.get(position));
					
					
				}
			}
			
			
			
		} catch (JSONException e) {
			// A JSONException is printed and the object built so far is returned.
			e.printStackTrace();
		}
		
		return json;
	}
}
