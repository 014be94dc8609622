package org.obvobex.hook.nemo.nmr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An integral over a spectral range, with an optional base area used to compute
 * a relative area and an optional publication label.
 */
public class IntegralData {
    private double from;
    private double to;
    private double value;
    /**
     * A base of 1 makes getRelArea equal the raw value, and toJSON treats 1 as "no base set".
     */
    private double base = 1.0d;
    private String relAreaLabel = "";

    public IntegralData(double from, double to, double relArea) {
        this.from = from;
        this.to = to;
        this.value = relArea;
    }

    /**
     * Constructor for the integral signal
     * @param from
     * @param to
     * @param relArea
     * @param relAreaLabel the publication label
     */
    public IntegralData(double from, double to, double relArea, String relAreaLabel) {
        this(from, to, relArea);
        this.relAreaLabel = relAreaLabel;
    }

    /**
     * Constructor for the integral signal which allows specifying the baseArea value
     * @param from
     * @param to
     * @param relArea
     * @param baseArea
     * @param relAreaLabel the publication label
     */
    public IntegralData(double from, double to, double relArea, double baseArea, String relAreaLabel) {
        this(from, to, relArea, relAreaLabel);
        this.base = baseArea;       
    }

    /**
     * Instants an integral data object from a JSON object
     * @param json a JSON with fields from, to, value, baseArea, publicationLabel
     */
    public IntegralData(JSONObject json) {
        // Missing keys fall back to the field defaults: 0 for range and value, 1 for the base, an
        // empty label. This lets toJSON drop a base of 1 and an empty label and still round-trip.
        this.from = json.optDouble("from", 0.0);
        this.to = json.optDouble("to", 0.0);
        this.value = json.optDouble("value", 0.0);
        this.base = json.optDouble("baseArea", 1.0);
        this.relAreaLabel = json.optString("publicationLabel", "");
    }

    /**
     * @return the from
     */
    public double getFrom() {
        return this.from;
    }

    /**
     * @param from the from to set
     */
    public void setFrom(double from) {
        this.from = from;
    }

    /**
     * @return the to
     */
    public double getTo() {
        return this.to;
    }

    /**
     * @param to the to to set
     */
    public void setTo(double to) {
        this.to = to;
    }

    /**
     * @return the integral value
     */
    public double getValue() {
        return this.value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(double value) {
        this.value = value;
    }

    public double getRelArea() {
        // Double division by the stored base. For example, value 6.0 with base 2.0 gives 3.0. A
        // base of 0 gives infinity or NaN, not an exception.
        return this.value / this.base;
    }

    /**
     * Uses the given base for this call only; the stored base is unchanged.
     */
    public double getRelArea(double newBase) {
        return this.value / newBase;
    }
    /**
     * @return the relAreaLabel
     */
    public String getPublicationLabel() {
        return this.relAreaLabel;
    }

    /**
     * @param relAreaLabel the relAreaLabel to set
     */
    public void setPublicationLabel(String relAreaLabel) {
        this.relAreaLabel = relAreaLabel;
    }

    public JSONObject toJSON() {

        JSONObject ret = new JSONObject();
        try {

            ret.put("from", this.from);
            ret.put("to", this.to);
            ret.put("value", this.value);

            // Base area is written only when the base differs from exactly 1, and the derived area
            // only when it is also finite; readers must treat a missing base as base 1.
            if (this.base != 1.0d) {
                ret.put("baseArea", this.base);
                double area = this.getRelArea();
                if (!Double.isNaN(area) && !Double.isInfinite(area)) {
                    ret.put("area", area);
                }
            }

            // A null or empty label is left out; the JSON constructor restores it as an empty
            // string.
            if (this.relAreaLabel != null && this.relAreaLabel.length() > 0) {
                ret.put("publicationLabel", this.relAreaLabel);
            }

        } catch (JSONException e) {
            // The exception is only printed, and whatever was put so far is still returned.
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * @return the base area
     */
    public double getBaseArea() {
        return this.base;
    }

    /**
     * @param baseArea the base area to set
     */
    public void setBaseArea(double baseArea) {
        this.base = baseArea;
    }
}
