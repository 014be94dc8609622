/*
 * Holds one integral: the range from..to, its raw value, a base area that the value is divided by
 * to give a relative area, and a label. The JSONObject constructor reads back the keys toJSON
 * writes, defaulting the numbers to 0, baseArea to 1 and the label to empty. The extra area key is
 * only ever written, never read.
 */
package org.obvobex.hook.nemo.nmr;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegralData {

	private double from;
	private double to;
	private double value;
	/**
	 * With the default 1, getRelArea returns the raw value unchanged; a value of 6 over a base of
	 * 2 gives 3.
	 */
	private double baseArea = 1;
	private String publicationLabel = "";

	public IntegralData(double from, double to, double value) {
		this.from = from;
		this.to = to;
		this.value = value;
	}

	public IntegralData(double from, double to, double value,
			String publicationLabel) {
		this.from = from;
		this.to = to;
		this.value = value;
		this.publicationLabel = publicationLabel;
	}

	public IntegralData(double from, double to, double value, double baseArea,
			String publicationLabel) {
		this.from = from;
		this.to = to;
		this.value = value;
		this.baseArea = baseArea;
		this.publicationLabel = publicationLabel;
	}

	public IntegralData(JSONObject o) {
		this.from = o.optDouble("from", 0);
		this.to = o.optDouble("to", 0);
		this.value = o.optDouble("value", 0);
		this.baseArea = o.optDouble("baseArea", 1);
		this.publicationLabel = o.optString("publicationLabel", "");
	}

	public double getFrom() {
		return from;
	}

	public void setFrom(double from) {
		this.from = from;
	}

	public double getTo() {
		return to;
	}

	public void setTo(double to) {
		this.to = to;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public double getRelArea() {
		return value / baseArea;
	}

	/**
	 * Divides by the given base and leaves the stored one alone; a base of 0 yields infinity or
	 * NaN under double division.
	 */
	public double getRelArea(double baseArea) {
		return value / baseArea;
	}

	public String getPublicationLabel() {
		return publicationLabel;
	}

	public void setPublicationLabel(String publicationLabel) {
		this.publicationLabel = publicationLabel;
	}

	public JSONObject toJSON() {
		JSONObject o = new JSONObject();
		try {
			o.put("from", from);
			o.put("to", to);
			o.put("value", value);
			// baseArea is written only when it differs from 1, and the derived area only when it is
			// also finite. The JSON constructor restores the default 1.
			if (baseArea != 1) {
				o.put("baseArea", baseArea);
				double area = getRelArea();
				if (Double.isFinite(area)) o.put("area", area);
			}
			// Because an absent label reads back as the empty default, a null label and an empty
			// label both round-trip as empty.
			if (publicationLabel != null && publicationLabel.length() > 0) {
				o.put("publicationLabel", publicationLabel);
			}

		} catch (JSONException e) {
			// The object is still returned, holding whatever keys were put before the failure.
			e.printStackTrace();
		}
		return o;
	}

	public double getBaseArea() {
		return baseArea;
	}

	public void setBaseArea(double baseArea) {
		this.baseArea = baseArea;
	}

}
