/*
 * Holds one peak of a 1D spectrum: a position x, an intensity and a span from startX to endX. It
 * converts to and from JSON and orders peaks by the centre of their span. When a span is not
 * given, it collapses to x.
 */
package org.obvobex.hook.nemo.signal;

import org.json.JSONException;
import org.json.JSONObject;

    /**
     * Peak1D represents a peak of a 1D spectrum: its position, span and intensity
     *
     */
    public class Peak1D  implements Comparable{
        private double intensity;
        private double x;
        private double startX;
        private double endX;

        public Peak1D(double x, double intensity, double startX, double endX) {
            this.x = x;
            this.intensity = intensity;
            this.startX = startX;
            this.endX = endX;
        }

        /**
         * Gives a zero-width span at x.
         */
        public Peak1D(double x, double intensity) {
            this.x = x;
            this.intensity = intensity;
            this.startX = x;
            this.endX = x;
        }

        /**
         * Subtracts value from the position and both span ends alike, so the span width is kept.
         */
        protected final void shift(double value){
            this.x -= value;
            this.startX -= value;
            this.endX -= value;
        }

        public double getIntensity() {
            return intensity;
        }

        public void setIntensity(double intensity) {
            this.intensity = intensity;
        }

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

        public double getStartX() {
            return startX;
        }

        public void setStartX(double startX) {
            this.startX = startX;
        }

        public double getEndX() {
            return endX;
        }

        public void setEndX(double endX) {
            this.endX = endX;
        }

        /**
         * Midpoint of the span, which can differ from x.
         */
        public double getCenter() {
            return (startX + endX) / 2;
        }

        /**
         * Orders by descending centre. For this centre 5 and peak centre 2, the result is -1, so
         * this peak sorts first.
         */
        public int compareTo(Peak1D peak) {
            if(peak.getCenter() < this.getCenter())
                return -1;
            else if(peak.getCenter() > this.getCenter())
                return 1;
            else
                return 0;
        }
        /**
         * Defaults apply for missing keys: intensity 1 and x 0. Each span end falls back to the x
         * just read.
         */
        public Peak1D(JSONObject obj){
            this.intensity = obj.optDouble("intensity", 1);
            this.x = obj.optDouble("x", 0);
            this.startX = obj.optDouble("startX", x);
            this.endX = obj.optDouble("endX", x);
        }
        public JSONObject toJSON(){
            JSONObject ret = new JSONObject();
            
            try {
                ret.put("intensity", intensity);
                ret.put("x", x);
                // Span ends are written only when they differ from x, and then both are written.
                // Omitted ends come back as x through the JSON constructor.
                if(x != startX || x != endX ){
                    ret.put("startX", startX);
                    ret.put("endX", endX);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return ret;
        }
        /**
         * Casts to Peak1D, so comparing with any other type throws ClassCastException.
         */
        public int compareTo(Object arg0) {
            return compareTo((Peak1D)arg0);
        }
    }
