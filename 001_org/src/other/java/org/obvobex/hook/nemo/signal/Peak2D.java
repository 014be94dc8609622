/*
 * Holds one 2D peak as a position (x, y), an intensity z and bounds in X and Y, with NaN meaning
 * unset. Peaks are ordered by z. setX and setY seed unset bounds from the position. JSON carries
 * only x, y and z.
 */
package org.obvobex.hook.nemo.signal;

import org.json.JSONException;
import org.json.JSONObject;

    public class Peak2D implements Comparable {
        private double x, y, z;
        private double minX, maxX, minY, maxY;
    
        /**
         * Every field starts as NaN. The first setX or setY then fills the matching bounds.
         */
        public Peak2D() {
            this.x = Double.NaN;
            this.y = Double.NaN;
            this.z = Double.NaN;
            this.minX = Double.NaN;
            this.maxX = Double.NaN;
            this.minY = Double.NaN;
            this.maxY = Double.NaN;
        }
        /**
         * Bounds collapse onto the position, giving a zero-size box.
         */
        public Peak2D( double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.maxX = x;
            this.minX = x;
            this.maxY = y;
            this.minY = y;
        }
        /**
         * Ascending by z. A NaN z on either side makes both tests false, so it compares equal to
         * every peak.
         */
        public int compareTo(Peak2D peak) {
            if(this.z > peak.z)
                return 1;
            else if(this.z < peak.z)
                return -1;
            else
                return 0;
        }
    
        public double getMaxX() {
            return maxX;
        }
        public double getMaxY() {
            return maxY;
        }
        public double getMinX() {
            return minX;
        }
        public double getMinY() {
            return minY;
        }
        public double getX() {
            return x;
        }
        public double getY() {
            return y;
        }
        public double getZ() {
            return z;
        }
        public void setMaxX(double maxX) {
            this.maxX = maxX;
        }
        public void setMaxY(double maxY) {
            this.maxY = maxY;
        }
        public void setMinX(double minX) {
            this.minX = minX;
        }
        public void setMinY(double minY) {
            this.minY = minY;
        }
        /**
         * Bounds are filled only while they are NaN. Later calls move x without widening the
         * bounds.
         */
        public void setX(double x) {
            this.x = x;
            if(Double.isNaN(this.minX)){
                this.minX = x;
            }
            if(Double.isNaN(this.maxX)){
                this.maxX = x;
            }
        }
        public void setY(double y) {
            this.y = y;
            if(Double.isNaN(this.minY)){
                this.minY = y;
            }
            if(Double.isNaN(this.maxY)){
                this.maxY = y;
            }
        }
        public void setZ(double z) {
            this.z = z;
        }
        /**
         * NaN values are skipped, because org.json rejects non-finite numbers. The bounds are
         * never written.
         */
        public JSONObject toJSON(){
            JSONObject obj = new JSONObject();
            try {
                if(!Double.isNaN(this.x)) obj.put("x", this.x);
                if(!Double.isNaN(this.y)) obj.put("y", this.y);
                if(!Double.isNaN(this.z)) obj.put("z", this.z);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }
        /**
         * Only x, y and z are read; a missing key gives NaN.
         */
        public Peak2D(JSONObject obj){
            this.x = obj.optDouble("x", Double.NaN);
            this.y = obj.optDouble("y", Double.NaN);
            this.z = obj.optDouble("z", Double.NaN);
        }
        
        public String toString(){
            return this.toJSON().toString();
        }
        /**
         * Euclidean distance in the X–Y plane, ignoring z. From (0, 0) to (3, 4) it is 5.
         */
        public double distanceTo(Peak2D peak){
            return  Math.sqrt(Math.pow( this.x - peak.x, 2) + Math.pow( this.y - peak.y, 2));
        }
        public int compareTo(Object arg0) {
            return compareTo((Peak2D)arg0);
        }
    }
