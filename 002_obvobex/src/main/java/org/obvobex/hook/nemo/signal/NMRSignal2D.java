package org.obvobex.hook.nemo.signal;

import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.obvobex.hook.nemo.nmr.Nucleus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A two-dimensional signal: a group of peaks with a bounding box on each axis, the nuclei of both
 * axes, and sets of atom IDs and diaIDs.
 */
public class NMRSignal2D {

	private static final boolean DEBUG=false;
	private Vector peaks;
	/**
	 * Sets of strings, kept sorted and free of duplicates.
	 */
	private TreeSet atomIDS = new TreeSet();
	private TreeSet xAtoms = new TreeSet();
	private TreeSet diaIDs = new TreeSet();
	private Nucleus nucleusX;
	private Nucleus nucleusY;
	/**
	 * NaN marks a bound that is not yet known; joinWith and updateMinMax fill such bounds before
	 * comparing.
	 */
	private double startX=Double.NaN;
	private double endX=Double.NaN;
	private double startY=Double.NaN;
	private double endY=Double.NaN;
	private double intensity=0;
	private double resolutionX=0;
	private double resolutionY=0;
	/***************************************************************************
	 * Creates a new empty Signal2D
	 **************************************************************************/
	public NMRSignal2D() {
		peaks= new Vector();
	}

	/***************************************************************************
	 * Creates a new Signal2D given a peak
	 *
	 **************************************************************************/
	public NMRSignal2D(Peak2D p1) {
		// A peak without a min or max falls back to its position, giving a zero-width extent on
		// that axis.
		startX = p1.getMinX();
		if (Double.isNaN(startX)) startX=p1.getX();
		endX = p1.getMaxX();
		if (Double.isNaN(endX)) endX=p1.getX();
		startY = p1.getMinY();
		if (Double.isNaN(startY)) startY=p1.getY();
		endY = p1.getMaxY();
		if (Double.isNaN(endY)) endY=p1.getY();
		peaks=new Vector();
		peaks.add(p1);
	}

	/***************************************************************************
	 * Creates a new signal2D given the startX, endX, startY and endY
	 *
	 **************************************************************************/
	public NMRSignal2D(double startX, double endX,double startY, double endY) {
		peaks= new Vector();
		this.startX=startX;
		this.endX=endX;
		this.startY=startY;
		this.endY=endY;
		this.intensity=0.0; 
	}


	/***************************************************************************
	 * Creates a new signal2D given the startX, endX, startY and endY and
	 * intensity
	 *
	 **************************************************************************/
	public NMRSignal2D(double startX, double endX,double startY, double endY, double intensity) {
		peaks= new Vector();
		this.startX=startX;
		this.endX=endX;
		this.startY=startY;
		this.endY=endY;
		this.intensity=intensity; 
	}

	/***************************************************************************
	 * Return the number of peaks of this Signal2D
	 **************************************************************************/
	public int getNbPeaks() {
		return peaks.size();
	}

	/***************************************************************************
	 * sort the peaks of this Signal2D
	 **************************************************************************/
	public void sortPeaks() {
		// Sorts by the natural order of Peak2D and refills the same Vector, so references obtained
		// from getPeaks still see the sorted peaks.
		Object[] a=peaks.toArray();
		Arrays.sort(a);
		peaks.clear();
		for(int i=0;i<a.length;i++) peaks.add((Peak2D)a[i]);
	}


	/***************************************************************************
	 * Add a peak to this Signal2D
	 **************************************************************************/
	public void addPeak(Peak2D peak) {
		peaks.add(peak);
	}

	/***************************************************************************
	 * Returns the ith peak
	 **************************************************************************/
	public Peak2D getPeak(int i) {
		// An index past the end returns null; a negative index makes Vector.get throw.
		if (peaks.size()>i )
			return (Peak2D)peaks.get(i);
		return null;
	}

	/***************************************************************************
	 * Add a peak to this Signal2D
	 **************************************************************************/
	public void addPeak(double x, double y,double z) {
		peaks.add(new Peak2D(x,y,z));
	}

	/***************************************************************************
	 * Returns the peaks within this Signal2D
	 **************************************************************************/
	public Vector getPeaks() {
		// Returns the internal Vector itself, so changes made through it change this signal.
		return peaks;
	}

	/***************************************************************************
	 * Sets the peaks of this Signal2D
	 **************************************************************************/
	public void setPeaks(Vector peaks) {
		// Stores the given Vector without copying it.
		this.peaks=peaks;
	}

	/***************************************************************************
	 * Join a Signal2D to this Signal2D
	 **************************************************************************/
	public void joinWith(NMRSignal2D second) {
		// Math.min and Math.max return NaN when either argument is NaN, so an unknown bound first
		// takes the other signal's value.
		if (Double.isNaN(startX)) startX=second.startX;
		if (!Double.isNaN(second.startX)) startX = Math.min(startX, second.startX);
		if (Double.isNaN(endX)) endX=second.endX;
		if (!Double.isNaN(second.endX)) endX = Math.max(endX, second.endX);
		if (Double.isNaN(startY)) startY=second.startY;
		if (!Double.isNaN(second.startY)) startY = Math.min(startY, second.startY);
		if (Double.isNaN(endY)) endY=second.endY;
		if (!Double.isNaN(second.endY)) endY = Math.max(endY, second.endY);

		// The peaks are shared by reference; the second signal keeps them too.
		Iterator iter = second.peaks.iterator();
		while (iter.hasNext()) {
			Peak2D p = (Peak2D)iter.next();
			this.addPeak(p);
		}
	}

	/***************************************************************************
	 * Update the min/max of this Signal2D given the peaks
	 **************************************************************************/
	public void updateMinMax() {

		// Unknown bounds are seeded from the first peak because comparisons with NaN are always
		// false and would never update them.
		if ((peaks.size()>0)) {
			Peak2D p1 = (Peak2D)peaks.get(0);
			if (Double.isNaN(startX)) startX=p1.getMinX();
			if (Double.isNaN(endX)) endX=p1.getMaxX();
			if (Double.isNaN(startY)) startY=p1.getMinY();
			if (Double.isNaN(endY)) endY=p1.getMaxY();
		}
		// Bounds only widen here; removing peaks never shrinks them.
		Iterator iter=peaks.iterator();
		while(iter.hasNext()) {  
			Peak2D current = (Peak2D)iter.next();
			if (current.getMinX() < startX) startX=current.getMinX();
			if (current.getMaxX() > endX) endX=current.getMaxX();
			if (current.getMinY() < startY) startY=current.getMinY();
			if (current.getMaxY() > endY) endY=current.getMaxY();
		}
	}

	/***************************************************************************
	 * Returns the x-axis position of the Signal2D
	 **************************************************************************/
	public double getShiftX() {
		// Intensity-weighted mean of the peak positions, with Z as the weight. Peaks at x = 1 (z =
		// 1) and x = 3 (z = 3) give (1 + 9) / 4 = 2.5. With no peaks the result is 0/0, which is
		// NaN.
		double intensity=0;
		double compute=0;
		Iterator iter=peaks.iterator();
		while(iter.hasNext()) {
			Peak2D p=(Peak2D)iter.next();
			compute+=(p.getX()*p.getZ());
			intensity+=p.getZ();
		}
		return compute/intensity;
	}

	/***************************************************************************
	 * Returns the y-axis position of the Signal2D
	 **************************************************************************/
	public double getShiftY() {
		double intensity=0;
		double compute=0;
		Iterator iter=peaks.iterator();
		while(iter.hasNext()) {
			Peak2D p=(Peak2D)iter.next();
			compute+=(p.getY()*p.getZ());
			intensity+=p.getZ();
		}
		return compute/intensity;
	}


	/***************************************************************************
	 * Returns the distance to a Signal2D
	 **************************************************************************/
	public double distanceTo(NMRSignal2D s, boolean reverse) {
		// With reverse set, the other signal's axes are swapped before the distance is measured.
		if (!reverse) return Math.sqrt(
				Math.pow(getShiftX()-  s.getShiftX(),2) +
				Math.pow(getShiftY()-  s.getShiftY(),2));
		else  return Math.sqrt(
				Math.pow(getShiftX()-  s.getShiftY(),2) +
				Math.pow(getShiftY()-  s.getShiftX(),2));

	}

	/***************************************************************************
	 * Returns true if the X and Y shifts are matched
	 **************************************************************************/
	public boolean isMatched(NMRSignal2D s, double dist) {
		// Requires the same number of peaks as well as overlapping boxes.
		if (this.getNbPeaks()==s.getNbPeaks()) {
			return isOverlaped(s);
		}
		return false;
	}
	/***************************************************************************
	 * Returns true if the two signals are overlaped
	 **************************************************************************/
	public boolean isOverlaped(NMRSignal2D s) {
		// On each axis, twice the distance between the centres must be strictly less than the sum
		// of the widths, so boxes that only touch do not overlap. For example, [0,2] and [1,5]
		// give 4 < 6, which overlaps. The abs calls make the test independent of whether start is
		// below end.
		if (((Math.abs(startX+endX -(s.startX+s.endX)))<(Math.abs(startX-endX)+Math.abs(s.startX-s.endX)))&&((Math.abs(startY+endY -(s.startY+s.endY)))<(Math.abs(startY-endY)+Math.abs(s.startY-s.endY)))) {
			return true;
		}
		return false;
	}

	/***************************************************************************
	 * Returns the JSON representation of a Signal2D
	 *
	 **************************************************************************/
	public JSONObject toJSON() {
		JSONObject result;
		result= new JSONObject();
		try {
			// A zero or unknown (NaN) value in any bound leaves all four out.
			if (startX!=0 && endX!=0 && startY!=0 && endY!=0 && !Double.isNaN(startX) && !Double.isNaN(endX) && !Double.isNaN(startY) && !Double.isNaN(endY)){
				result.put("startX",startX);
				result.put("startY",startY);
				result.put("endX",endX);
				result.put("endY",endY);
			}
			// Both nuclei must be set first; only the JSON constructor and the setters assign
			// them.
			result.put("nucleusX",nucleusX.toString());
			result.put("nucleusY",nucleusY.toString());
			result.put("resolutionX",resolutionX);
			result.put("resolutionY",resolutionY);
			// Zero intensity is omitted, and the JSON constructor reads a missing value as 0.
			if(intensity!=0){
				result.put("intensity",intensity);
			}
			JSONArray jPeaks= new JSONArray();
			for (Iterator iterator = peaks.iterator(); iterator.hasNext();) {
				Peak2D peak = (Peak2D) iterator.next();
				jPeaks.put(peak.toJSON());
			}
			if (jPeaks.length()>0)	{
				result.put("peaks",jPeaks);	
			}
			// Derived from the peaks and not read back by the JSON constructor.
			if (!Double.isNaN(this.getShiftX())) result.put("shiftX",this.getShiftX());
			if (!Double.isNaN(this.getShiftY())) result.put("shiftY",this.getShiftY());
			
			//serialisation des diaIDs if any
			JSONArray jDiaIDs = new JSONArray();
			for (Iterator diaID = diaIDs.iterator(); diaID.hasNext();) {
				String diaIDStr = (String) diaID.next();
				jDiaIDs.put(diaIDStr);
			}
			if (jDiaIDs.length()>0)	{
				result.put("diaIDs",jDiaIDs);	
			}			
			
			//serialisation des atomIDs if any
			JSONArray jAtomIDs = new JSONArray();
			for (Iterator atomID = atomIDS.iterator(); atomID.hasNext();) {
				String atom = (String) atomID.next();
				jAtomIDs.put(atom);
			}
			if (jAtomIDs.length()>0)	{
				result.put("atomIDs",jAtomIDs);	
			}	
			
			//serialisation des xAtom if any
			JSONArray jXAtoms = new JSONArray();
			for (Iterator atomID = xAtoms.iterator(); atomID.hasNext();) {
				String atom = (String) atomID.next();
				jXAtoms.put(atom);
			}
			if (jXAtoms.length()>0)	{
				result.put("xAtoms",jXAtoms);	
			}						
						
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}


	/***************************************************************************
	 * Creates a Signal2D from a JSON
	 **************************************************************************/
	public NMRSignal2D(JSONObject signal2D) {
		super();
		// Field initializers run before this body, so missing bounds stay NaN and missing
		// intensity and resolutions stay 0.
		startX=signal2D.optDouble("startX",startX);
		startY=signal2D.optDouble("startY",startY);
		endX=signal2D.optDouble("endX",endX);
		endY=signal2D.optDouble("endY",endY);
		intensity=signal2D.optDouble("intensity",intensity);
		String nucl=signal2D.optString("nucleusX","");
		nucleusX= Nucleus.determineNucleus(nucl);
		nucl=signal2D.optString("nucleusY","");
		nucleusY= Nucleus.determineNucleus(nucl);
		resolutionX=signal2D.optDouble("resolutionX",resolutionX);
		resolutionY=signal2D.optDouble("resolutionY",resolutionY);
		peaks=new Vector();
		try	{
			//Creation of peaks array: 
			JSONArray jPeaks=signal2D.optJSONArray("peaks");
			if (jPeaks!=null) {
				// Read from the end, so the peaks are stored in reverse JSON order; each toJSON
				// and reload round trip reverses them.
				for (int i = jPeaks.length()-1; i >= 0; i--) {
					Peak2D peak2D = new Peak2D(jPeaks.getJSONObject(i));
					peaks.add(peak2D);
				}
			}
			
			//Creation of diaIDs array, if any:
			JSONArray jDiaIDs = signal2D.optJSONArray("diaIDs");
			// The TreeSet sorts on insertion, so the reading order has no effect here.
			diaIDs = new TreeSet();
			if (jDiaIDs!=null) {
				for (int i = jDiaIDs.length()-1; i >= 0; i--) { //yes-yes iterate from the end, as in above loop
					diaIDs.add(jDiaIDs.getString(i));
				}
			}
			
			//Creation of atomIDs array, if any:
			JSONArray jAtomIDs = signal2D.optJSONArray("atomIDs");
			atomIDS = new TreeSet();
			if (jAtomIDs!=null) {
				for (int i = jAtomIDs.length()-1; i >= 0; i--) { //yes-yes iterate from the end, as in above loop
					atomIDS.add(jAtomIDs.getString(i));
				}
			}
			
			//Creation of xAtoms array, if any:
			JSONArray jXAtoms = signal2D.optJSONArray("xAtoms");
			xAtoms = new TreeSet();
			if (jXAtoms!=null) {
				for (int i = jXAtoms.length()-1; i >= 0; i--) { //yes-yes iterate from the end, as in above loop
					xAtoms.add(jXAtoms.getString(i));
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}  

	}
	@Override
	public String toString() {
		return toJSON().toString();
	}
	
	/**
	 * Add a diaID for this signal
	 * @param diaID the diaID to add
	 */
	public void addDiaID(String diaID){
		diaIDs.add(diaID);
	}

	/**
	 * Determine if this signal contains a certain diaID
	 * @param diaID the diaID to look for
	 */
	public boolean containsDiaID(String diaID){
		return diaIDs.contains(diaID);
	}
	
	/**
	 * Get an iterator on the diaIDs
	 * @return an iterator on the diaIDs
	 */
	public Iterator getdiaIDIterator(){
		return diaIDs.iterator();
	}
	
	/**
	 * Add an atom id
	 * @param atomID
	 * @param incX if true increment xAtoms
	 */
	public void addAtomID(String atomID, boolean incX){
		// Every ID goes into atomIDS; with incX it is also recorded in xAtoms.
		atomIDS.add(atomID);
		if (incX) xAtoms.add(atomID);
	}

	/**
	 * Determine if this signal contains a certain atomID
	 * @param atomID the atom id to look for
	 */
	public boolean containsAtomID(int atomID){
		// IDs are stored as strings, so the int is compared in its plain decimal form.
		return atomIDS.contains(String.valueOf(atomID));
	}
	
	/**
	 * Get an iterator on the atomIDs
	 * @return an iterator on the atomIDs
	 */
	public Iterator getAtomIDIterator(){
		return atomIDS.iterator();
	}

	/**
	 * @return the nucleusX
	 */
	public Nucleus getNucleusX() {
		return nucleusX;
	}

	/**
	 * @param nucleusX the nucleusX to set
	 */
	public void setNucleusX(Nucleus nucleusX) {
		this.nucleusX = nucleusX;
	}

	/**
	 * @return the nucleusY
	 */
	public Nucleus getNucleusY() {
		return nucleusY;
	}

	/**
	 * @param nucleusY the nucleusY to set
	 */
	public void setNucleusY(Nucleus nucleusY) {
		this.nucleusY = nucleusY;
	}

	/**
	 * @return the startX
	 */
	public double getStartX() {
		return startX;
	}

	/**
	 * @param startX the startX to set
	 */
	public void setStartX(double startX) {
		this.startX = startX;
	}

	/**
	 * @return the endX
	 */
	public double getEndX() {
		return endX;
	}

	/**
	 * @param endX the endX to set
	 */
	public void setEndX(double endX) {
		this.endX = endX;
	}

	/**
	 * @return the startY
	 */
	public double getStartY() {
		return startY;
	}

	/**
	 * @param startY the startY to set
	 */
	public void setStartY(double startY) {
		this.startY = startY;
	}

	/**
	 * @return the endY
	 */
	public double getEndY() {
		return endY;
	}

	/**
	 * @param endY the endY to set
	 */
	public void setEndY(double endY) {
		this.endY = endY;
	}

	/**
	 * @return the resolutionX
	 */
	public double getResolutionX() {
		return resolutionX;
	}

	/**
	 * @param resolutionX the resolutionX to set
	 */
	public void setResolutionX(double resolutionX) {
		this.resolutionX = resolutionX;
	}

	/**
	 * @return the resolutionY
	 */
	public double getResolutionY() {
		return resolutionY;
	}

	/**
	 * @param resolutionY the resolutionY to set
	 */
	public void setResolutionY(double resolutionY) {
		this.resolutionY = resolutionY;
	}

	/**
	 * @return the intensity
	 */
	public double getIntensity() {
		return intensity;
	}

	/**
	 * @param intensity the intensity to set
	 */
	public void setIntensity(double intensity) {
		this.intensity = intensity;
	}

}
