/*
 * Holds one coupling constant with an assignment string and a bond count, and converts them to and
 * from JSON using the keys "assignmentTo", "coupling" and "nBonds"; toString returns the JSON
 * text.
 */
package org.obvobex.hook.nemo.signal;

import org.json.JSONException;
import org.json.JSONObject;

public class J {
	private double coupling = 0;
	private String assignment = null;
	private int nBonds = 0;

	public J(double coupling, String assignment) {
		this.coupling = coupling;
		this.assignment = assignment;
	}

	public void setCoupling(double coupling) {
		this.coupling = coupling;
	}

	public double getCoupling() {
		return coupling;
	}

	public void setAssignment(String assignment) {
		this.assignment = assignment;
	}

	public String getAssignment() {
		return assignment;
	}

	public J(JSONObject json) {

		// A missing key falls back to null for the assignment and 0 for coupling and nBonds.
		this.assignment = json.optString("assignmentTo", null);
		this.coupling = json.optDouble("coupling", 0);
		this.nBonds = json.optInt("nBonds", 0);
	}

	public JSONObject toJSON() {

		JSONObject json = new JSONObject();
		try {
			json.put("assignmentTo", this.assignment);
			json.put("coupling", this.coupling);
			// The multiplicity is always written as "d" and is never read back by the JSON
			// constructor.
			json.put("multiplicity", "d");
			// A bond count of zero or less is left out, so reading the JSON back gives 0.
			if (this.nBonds > 0) {
				json.put("nBonds", this.nBonds);
			}
		} catch (JSONException e) {
			// On failure the partly filled object is still returned.
			e.printStackTrace();
		}

		return json;
	}

	@Override
	public String toString() {

		return this.toJSON().toString();
	}

	/**
	 * @return the nBonds
	 */
	public int getnBonds() {
		return nBonds;
	}

	/**
	 * @param nBonds the nBonds to set
	 */
	public void setnBonds(int nBonds) {
		this.nBonds = nBonds;
	}

}
