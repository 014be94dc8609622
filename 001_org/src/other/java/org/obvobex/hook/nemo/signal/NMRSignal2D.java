/*
 * Models one 2D multiplet as a list of Peak2D plus a bounding box in X and Y, two nuclei, a
 * resolution per axis and sorted string sets of atom and dia IDs. Bounds start as NaN, meaning
 * unset. The constructors, joinWith and updateMinMax fill or widen them from peaks or from another
 * signal. Chemical shifts are not stored but are recomputed from the peaks as intensity-weighted
 * means each time they are asked for. distanceTo, isMatched and isOverlaped compare two signals
 * through those shifts and boxes. toJSON and the JSONObject constructor convert to and from a JSON
 * form; toString goes through toJSON.
 */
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
     * Signal2D is used to represent a 2D spectrum mutiplet
     */
    public class NMRSignal2D {
        /**
         * Holds Peak2D objects. sortPeaks, joinWith and the shift methods cast each element to
         * Peak2D.
         */
        private Vector peaks;
        /**
         * TreeSets keep the IDs sorted and without duplicates. Every atom added to xAtoms through
         * addAtomID is also added to atomIDs.
         */
        private TreeSet  atomIDs = new TreeSet();
        private TreeSet xAtoms = new TreeSet();

        private TreeSet diaIDs = new TreeSet();
        private Nucleus nucleusX, nucleusY;
        
        private double startX = Double.NaN;
        private double endX = Double.NaN;
        private double startY = Double.NaN;
        private double endY = Double.NaN;
        
        private double intensity = 0;
        private double resolutionX = 0, resolutionY = 0;

        public NMRSignal2D() {
            this.peaks = new Vector();
        }

        /**
         * Takes the peak's own bounds, and falls back to its x or y position for any bound that is
         * NaN. A peak made with Peak2D(x, y, z) thus gives a zero-width box at (x, y).
         */
        public NMRSignal2D(Peak2D peak) {
            this.startX = peak.getMinX() ;
            if(Double.isNaN(startX))
                startX = peak.getX();
            endX = peak.getMaxX();
            if(Double.isNaN(endX))
                endX = peak.getX();
            startY = peak.getMinY();
            if(Double.isNaN(startY))
                startY = peak.getY();
            endY = peak.getMaxY();
            if(Double.isNaN(endY))
                endY = peak.getY();
            
            this.peaks = new Vector();
            peaks.add(peak);
        }
        public NMRSignal2D(double startX, double endX, double startY, double endY) {
            this.peaks = new Vector();
            this.startX = startX;
            this.endX = endX;
            this.startY = startY;
            this.endY = endY;
            this.intensity = 0;
        }

        public NMRSignal2D(double startX, double endX, double startY, double endY, double intensity) {
            this.peaks = new Vector();
            this.startX = startX;
            this.endX = endX;
            this.startY = startY;
            this.endY = endY;
            this.intensity = intensity;
        }

        public int getNbPeaks() {
            return peaks.size();
        }

        /**
         * Arrays.sort uses Peak2D.compareTo, so the peaks end up in ascending z order.
         */
        public void sortPeaks() {
            Object[] peak = peaks.toArray();
            Arrays.sort(peak);
            peaks.clear();
            for (int i = 0; i < peak.length; i++) {
                peaks.add((Peak2D) peak[i]);
            }
        }

        public void addPeak(Peak2D peak) {
            peaks.add(peak);
        }
        
        /**
         * Returns null when nb is past the end. A negative nb makes Vector.get throw.
         */
        public Peak2D getPeak(int nb) {
            if(peaks.size() > nb) return (Peak2D) peaks.get(nb);
            return null;
        }
        
        public void addPeak(double x, double y, double z) {
            peaks.add(new Peak2D(x, y, z));
        }

        public Vector getPeaks(){ 
            return this.peaks;
        }
        
        public void setPeaks(Vector peaks){
            this.peaks = peaks;
        }
        
        /**
         * Math.min and Math.max return NaN if either argument is NaN. So a NaN bound here first
         * takes the other signal's bound. A NaN bound of s is skipped. Peaks are
         * shared by reference, not copied. Nuclei, IDs and intensity are not merged.
         */
        public void joinWith(NMRSignal2D s){
            // Example: this X range [1, 3] joined with s X range [2, 5] becomes [1, 5].
            if(Double.isNaN(startX))
                startX = s.startX;
            if(!Double.isNaN(s.startX))
                startX = Math.min(startX, s.startX);            
            if(Double.isNaN(endX))
                endX = s.endX;
            if(!Double.isNaN(s.endX))
                endX = Math.max(endX, s.endX);
            
            if(Double.isNaN(startY))
                startY = s.startY;
            if(!Double.isNaN(s.startY))
                startY = Math.min(startY, s.startY);            
            if(Double.isNaN(endY))
                endY = s.endY;
            if(!Double.isNaN(s.endY))
                endY = Math.max(endY, s.endY);            
            
            // Each of s's peaks is appended after this signal's own, in s's order.
            for (Iterator iterator = s.peaks.iterator(); iterator.hasNext();) {
                Peak2D peak = (Peak2D) iterator.next();
                addPeak( peak );
            }
        }
        
        /**
         * Widens the bounds to cover every peak. It never shrinks them, so a box that is already
         * larger than its peaks stays as it is.
         */
        public void updateMinMax(){
            Peak2D p;
            // NaN bounds are first seeded from the first peak, because any comparison with NaN is
            // false and the loop below could otherwise never set them.
            if(peaks.size() > 0){
                p = (Peak2D) peaks.get(0);
                if(Double.isNaN(startX)) startX = p.getMinX();
                if(Double.isNaN(endX)) endX = p.getMaxX();
                if(Double.isNaN(startY)) startY = p.getMinY();
                if(Double.isNaN(endY)) endY = p.getMaxY();
            }

            // A peak whose min or max is NaN never moves a bound, for the same reason.
            for (Iterator iterator = peaks.iterator(); iterator.hasNext();) {
                p = (Peak2D) iterator.next();

                if(p.getMinX() < startX) startX = p.getMinX();
                if(p.getMaxX() > endX) endX = p.getMaxX();
                if(p.getMinY() < startY) startY = p.getMinY();
                if(p.getMaxY() > endY) endY = p.getMaxY();
            }
        }
        
        /**
         * Intensity-weighted mean of peak X. With peaks (x=1, z=1) and (x=3, z=3) the result is (1
         * + 9) / 4 = 2.5. With no peaks it returns 0/0 = NaN, and a NaN z in any peak also makes
         * it NaN.
         */
        public double getShiftX(){
            Peak2D peak;
            double somme = 0, coef = 0;
            for (Iterator iterator = peaks.iterator(); iterator.hasNext();) {
                peak = (Peak2D) iterator.next();
                somme += peak.getX() * peak.getZ();
                coef += peak.getZ();
            }
            return (somme / coef);
        }
        /**
         * Same weighted mean as getShiftX, taken over peak Y.
         */
        public double getShiftY(){
            Peak2D peak;
            double somme = 0, coef = 0;
            for (Iterator iterator = peaks.iterator(); iterator.hasNext();) {
                peak = (Peak2D) iterator.next();
                somme += peak.getY() * peak.getZ();
                coef += peak.getZ();
            }
            return (somme / coef);
        }
        
        /**
         * Euclidean distance between shift pairs. With swap set, this X is compared to the other
         * signal's Y and this Y to its X, which measures the distance to the other signal mirrored
         * across the X = Y diagonal.
         */
        public double distanceTo(NMRSignal2D signal, boolean swap){
            if(!swap){
                return Math.sqrt(Math.pow(getShiftX() - signal.getShiftX(), 2) + Math.pow(getShiftY() - signal.getShiftY(), 2));   
            } else {
                return Math.sqrt(Math.pow(getShiftX() - signal.getShiftY(), 2) + Math.pow(getShiftY() - signal.getShiftX(), 2));
            }
        }
        
        /**
         * Signals match when they have the same number of peaks and their boxes overlap.
         */
        public boolean isMatched(NMRSignal2D signal, double maxDist){
            if(getNbPeaks() == signal.getNbPeaks()){
                return isOverlaped(signal);
            }
            return false ;
        }
        
        /**
         * Per axis, start + end is twice the centre and |start - end| is the width, so the test is
         * |2·c1 − 2·c2| < w1 + w2, a strict interval overlap. X ranges [0, 2] and [1, 3] give 2 <
         * 4, so they overlap; [0, 1] and [1, 2] give 2 < 2, which is false, so boxes that only
         * touch fail. abs makes the order of start and end irrelevant. A NaN bound makes the test
         * false.
         */
        public boolean isOverlaped(NMRSignal2D signal){
            if(Math.abs(startX + endX - (signal.startX + signal.endX)) < (Math.abs(startX - endX) + Math.abs(signal.startX - signal.endX)) && 
               Math.abs(startY + endY - (signal.startY + signal.endY)) < (Math.abs(startY - endY) + Math.abs(signal.startY - signal.endY)))
                return true;
            return false;
        }
        
        public JSONObject toJSON() {
            JSONObject ret = new JSONObject();
            try {
                // The bounds are written only when all four are nonzero and not NaN, because
                // org.json rejects non-finite numbers.
                if( startX != 0 && endX !=0 && startY!=0 && endY!=0
                        && !Double.isNaN(startX) && !Double.isNaN(endX) && !Double.isNaN(startY) && !Double.isNaN(endY)) {
                    ret.put("startX", startX);
                    ret.put("startY", startY);
                    ret.put("endX", endX);
                    ret.put("endY", endY);
                }
                // nucleusX and nucleusY must be set before this call, as toString is invoked on
                // them. This holds for toString() of the signal too.
                ret.put("nucleusX", nucleusX.toString());
                ret.put("nucleusY", nucleusY.toString());
                ret.put("resolutionX", resolutionX);
                ret.put("resolutionY", resolutionY);
                if(intensity != 0)
                    ret.put("intensity", intensity);
                
                // If a JSONException is thrown, the keys already put stay and the partial object
                // is still returned.
                JSONArray arr = new JSONArray();
                for (Iterator iterator = peaks.iterator(); iterator.hasNext();)
                    arr.put( ( (Peak2D) iterator.next()).toJSON());
                if(arr.length() > 0 )
                    ret.put("peaks", arr);
                
                // A signal with no peaks has NaN shifts. org.json rejects them, so they are not
                // written.
                if(!Double.isNaN(getShiftX()))
                    ret.put("shiftX", getShiftX());
                if(!Double.isNaN(getShiftY()))
                    ret.put("shiftY", getShiftY());
                
                arr = new JSONArray();
                for (Iterator iterator = this.diaIDs.iterator(); iterator.hasNext();)
                    arr.put((String) iterator.next());
                if(arr.length() > 0 )
                    ret.put("diaIDs", arr);
                
                arr = new JSONArray();
                for (Iterator iterator = this.atomIDs.iterator(); iterator.hasNext();)
                    arr.put((String) iterator.next());
                if(arr.length() > 0 )
                    ret.put("atomIDs", arr);
                
                arr = new JSONArray();
                for (Iterator iterator = this.xAtoms.iterator(); iterator.hasNext();)
                    arr.put((String) iterator.next());
                if(arr.length() > 0 )
                    ret.put("xAtoms", arr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret;
        }
        
        /**
         * Bounds, intensity and resolutions missing from obj keep their field defaults, which are
         * NaN for the bounds and 0 for the rest, because field initializers run before this body.
         */
        public NMRSignal2D(JSONObject obj){
            this.startX = obj.optDouble("startX", this.startX);
            this.startY = obj.optDouble("startY", this.startY);
            this.endX = obj.optDouble("endX", this.endX);
            this.endY = obj.optDouble("endY", this.endY);
            this.intensity = obj.optDouble("intensity", this.intensity);
            this.nucleusX = Nucleus.determineNucleus( obj.optString("nucleusX", "") );
            this.nucleusY = Nucleus.determineNucleus( obj.optString("nucleusY", "") );
            this.resolutionX = obj.optDouble("resolutionX", this.resolutionX);
            this.resolutionY = obj.optDouble("resolutionY", this.resolutionY);
            this.peaks = new Vector();
            JSONArray arr;
            
            try {
                if( (arr = obj.optJSONArray("peaks")) != null ){
                    // The array is read from the end, so the peaks vector holds them in reverse
                    // JSON order. A toJSON round trip therefore reverses peak order.
                    for (int i = arr.length() - 1; i >= 0; i--){
                        this.peaks.add(new Peak2D(arr.getJSONObject(i)));    
                    }
                }
                
                // A JSONException here, raised when an element is not a string, leaves this set
                // and the ones after it partly or wholly empty.
                arr = obj.optJSONArray("diaIDs");
                this.diaIDs = new TreeSet();
                if(arr != null){
                    for (int i = arr.length() - 1; i >= 0; i--){
                        this.diaIDs.add(arr.getString(i));
                    }
                }
                
                arr = obj.optJSONArray("atomIDs");
                this.atomIDs = new TreeSet();
                if(arr != null){
                    for (int i = arr.length() - 1; i >= 0; i--){
                        this.atomIDs.add(arr.getString(i));
                    }
                }
                
                arr = obj.optJSONArray("xAtoms");
                this.xAtoms = new TreeSet();
                if(arr != null){
                    for (int i = arr.length() - 1; i >= 0; i--){
                        this.xAtoms.add(arr.getString(i));
                    }
                }
                
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        public String toString(){
            return toJSON().toString();
        }
        public void addDiaID(String diaID){
            diaIDs.add(diaID);
        }
        
        public boolean containsDiaID(String diaID){
            return this.diaIDs.contains(diaID);
        }
        
        /**
         * Iterates the IDs in sorted order over the live set.
         */
        public Iterator getdiaIDIterator() {
            return this.diaIDs.iterator();
        }
        
        /**
         * An atom flagged as xAtom is stored in both sets.
         */
        public void addAtomID(String atomID, boolean xAtom){
            this.atomIDs.add(atomID);
            if(xAtom)
                this.xAtoms.add(atomID);
        }
        
        public boolean containsAtomID(int atomID){
            // atom IDs are stored as strings
            return this.atomIDs.contains(String.valueOf(atomID));
        }
        
        public Iterator getAtomIDIterator() {
            return this.atomIDs.iterator();
        }
        
        public Nucleus getNucleusX() {
            return nucleusX;
        }
        
        public void setNucleusX(Nucleus nucleusX1) {
            this.nucleusX = nucleusX1;
        }
        
        public Nucleus getNucleusY() {
            return nucleusY;
        }
        
        public void setNucleusY(Nucleus nucleusY1) {
            this.nucleusY = nucleusY1;
        }
        
        public double getStartX() {
            return startX;
        }
        
        public void setStartX(double startX1) {
            this.startX = startX1;
        }
        
        public double getEndX() {
            return endX;
        }
        
        public void setEndX(double endX1) {
            this.endX = endX1;
        }
        
        public double getStartY() {
            return startY;
        }
        
        public void setStartY(double startY1) {
            this.startY = startY1;
        }
        
        public double getEndY() {
            return endY;
        }
        
        public void setEndY(double endY1) {
            this.endY = endY1;
        }
        
        public double getResolutionX() {
            return resolutionX;
        }
        
        public void setResolutionX(double resolutionX1) {
            this.resolutionX = resolutionX1;
        }
        
        public double getResolutionY() {
            return resolutionY;
        }
        
        public void setResolutionY(double resolutionY1) {
            this.resolutionY = resolutionY1;
        }
        
        public double getIntensity() {
            return intensity;
        }
        
        public void setIntensity(double intensity1) {
            this.intensity = intensity1;
        }
    }
