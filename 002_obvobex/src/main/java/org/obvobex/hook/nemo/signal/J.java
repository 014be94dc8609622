package org.obvobex.hook.nemo.signal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One coupling constant towards one assigned atom, with an optional bond count.
 */
public class J {

	private double coupling=0;
	private String assignment=null;
	private int nBonds=0;

	/*************************************************************************
	 * @param coupling the coupling constant
	 * @param assignment the atom the coupling goes to
	 ************************************************************************/

	public J(double coupling,String assignment) {
		this.coupling=coupling;
		this.assignment=assignment;
	}
	public void setCoupling(double coupling) {
		this.coupling=coupling;
	}

	/*************************************************************************
	 * @return the coupling
	 ************************************************************************/
	public double getCoupling() {
		return coupling;
	}

	/*************************************************************************
	 * @param assignment
	 *           the assignment to set
	 ************************************************************************/
	public void setAssignment(String assignment) {
		this.assignment=assignment;
	}

	/*************************************************************************
	 * @return the assignment
	 ************************************************************************/
	public String getAssignment() {
		return assignment;
	}


	/***************************************************************************
	 * Creates a J from a JSON
	 **************************************************************************/
	public J(JSONObject peakJSON) {
		// Missing keys fall back to a null assignment, a coupling of 0 and 0 bonds, matching the
		// field defaults.
		assignment= peakJSON.optString("assignmentTo",null);
		coupling= peakJSON.optDouble("coupling",0);
		nBonds=peakJSON.optInt("nBonds",0);
	}

	/**
	 * Returns the JSON representation of a J
	 *
	 **/
	public JSONObject toJSON() {
		JSONObject result=new JSONObject();
		try {
			// With org.json, putting a null value removes the key, so a null assignment is left
			// out of the output.
			result.put("assignmentTo",assignment);
			result.put("coupling",coupling);
			// The multiplicity is always written as "d" and is not read back by the JSON
			// constructor.
			result.put("multiplicity","d");
			// Zero bonds are omitted, and the JSON constructor reads a missing value as 0, so the
			// round trip keeps the value.
			if (nBonds>0) {
				result.put("nBonds",nBonds);
			}						
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	@Override
	public String toString() {
		return toJSON().toString();
	}
	
	/**
	 * @return the nBonds
	 */
	public int getnBonds() {
		return nBonds;
	}
	/**
	 * @param bonds the nBonds to set
	 */
	public void setnBonds(int bonds) {
		nBonds = bonds;
	}
}
