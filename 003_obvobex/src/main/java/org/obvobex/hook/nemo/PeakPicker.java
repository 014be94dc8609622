/*
 * Picks peaks on a Spectra. findExtremumIndex returns the array index of the highest or lowest Y
 * inside a window given in units. addPeaksInPixelRegion turns a dragged pixel rectangle into
 * PeakLabel entities at the local extrema drawn inside it. shiftLabels moves every Shiftable child
 * by an offset. All conversions between units, pixels and array indices go through the Spectra's
 * own conversion methods.
 */
package org.obvobex.hook.nemo;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public final class PeakPicker {
    
    public static int findExtremumIndex(double x, double eps, Spectra s, boolean max) {
        int startIndex;
        int endIndex;
        double baseLine = 0.0;

        // The data's active element is synced from the Spectra before any Y value is read.
        s.getSpectraData().setActiveElement(s.getActiveElement());

        startIndex = s.unitsToArrayPoint(x - eps);
        endIndex = s.unitsToArrayPoint(x + eps); 
        
        // The window is scanned from the lower array index up to, but not including, the higher
        // one; if no point beats the starting extremum, this lower bound is returned.
        int peakIndex = Math.min(startIndex, endIndex);
        
        for (int i = 0; i < s.getSpectraData().getNbPoints(); i++) {
            baseLine += s.getSpectraData().getY(i);
        }
        
        // The baseline is the mean of all Y values. With zero points it is NaN.
        baseLine = baseLine / s.getSpectraData().getNbPoints();
        
        boolean searchMinimum = max;
        
        // Despite the name, this branch finds the highest Y, as requested when max is true.
        if (searchMinimum) {
            double extremum = s.getSpectraData().getMinY();
            
            for (int i = Math.min(startIndex, endIndex); i < Math.max(startIndex, endIndex); i++) {
                // The search starts from the global minimum and uses a strict comparison, so ties
                // keep the first index: Y values 1, 5, 5, 2 at indices 10 to 13 give 11.
                if (extremum < s.getSpectraData().getY(i)) {
                    extremum = s.getSpectraData().getY(i);
                    peakIndex = i;
                }
            }
            
            return peakIndex;
        } else {
            double extremum = s.getSpectraData().getMaxY();
            
            for (int i = Math.min(startIndex, endIndex); i < Math.max(startIndex, endIndex); i++) {
                if (extremum > s.getSpectraData().getY(i)) {
                    extremum = s.getSpectraData().getY(i);
                    peakIndex = i;
                }
            }
            
            return peakIndex;
        }   
    }
    
    
    public static void addPeaksInPixelRegion(final Point2D.Double x1, final Point2D.Double x2, final Spectra s) {
        s.getParentEntity();
        final Point2D.Double tmp1 = new Point2D.Double();
        final Point2D.Double tmp2 = new Point2D.Double();
        AffineTransform at;
        
        // The two pixel corners are mapped back into the spectrum's local frame; if the transform
        // cannot be inverted, only a message is printed, both points stay at (0, 0) and the search
        // goes on with them.
        try {
            at = s.getGlobalTransform().createInverse();
            at.transform(x1, tmp1);
            at.transform(x2, tmp2);
        } catch (Exception e) {
            System.out.println("transform not invertable");
        }
        
        double leastShift1 = s.pixelsToUnits (Math.min(tmp1.x, tmp2.x));
        double leastShift2 = s.pixelsToUnits (Math.max(tmp1.x, tmp2.x));
        
        double minY = Math.min(tmp1.y, tmp2.y);
        double maxY = Math.max(tmp1.y, tmp2.y);
        
        Point2D.Double ptT = new Point2D.Double(s.getWidth(), s.getHeight()); 
        
        if (s.getSpectraData().getDataDescriptor().direction == 0) {
            // Moving two points inward from each end keeps the neighbours j - 2 and j + 2 read
            // below from going past either converted bound; if the bounds come out in reverse
            // order, the loop does not run.
            int jMin = s.unitsToArrayPoint(leastShift1) + 2;
            int jMax = s.unitsToArrayPoint(leastShift2) - 2;
            
            // local maxima whose drawn position lies inside the region
            for (int j = jMin; j <= jMax; j++) {
                // posY maps Y to a row within the Spectra's height, with minY at the bottom:
                // height 100, a Y range of 0 to 10 and factor 1 put Y = 7 at row 100 - 7 * 100 /
                // 10 = 30.
                int posY = (int) Math.floor(ptT.y - s.getMultFactor() * (s.getSpectraData().getY(j) - s.getSpectraData().getMinY()) * ptT.y / (s.getSpectraData().getMaxY() - s.getSpectraData().getMinY()));
                
                // The five-point test uses non-strict comparisons, so each point of a flat top
                // passes and gets its own label.
                if (posY > (minY) && posY < (maxY)
                        && s.getSpectraData().getY(j - 2) <= s.getSpectraData().getY(j - 1) && s.getSpectraData().getY(j - 1) <= s.getSpectraData().getY(j) && s.getSpectraData().getY(j) >= s.getSpectraData().getY(j + 1) && s.getSpectraData().getY(j + 1) >= s.getSpectraData().getY(j + 2)) {
                    PeakLabel peakLabel = new PeakLabel(s.arrayPointToUnits(j));
                    s.addEntity(peakLabel);
                }
            }
        } else {
            int jMin = s.unitsToArrayPoint(leastShift1) + 2;
            int jMax = s.unitsToArrayPoint(leastShift2) - 2;
            
            // local minima whose drawn position lies inside the region
            for (int j = jMin; j <= jMax; j++) {
                int posY = (int) Math.floor(ptT.y - s.getMultFactor() * (s.getSpectraData().getY(j) - s.getSpectraData().getMinY()) * ptT.y / (s.getSpectraData().getMaxY() - (s.getSpectraData().getMinY())));
                
                // In this branch the region's row bounds are first shifted by the Spectra's y
                // location before posY is compared.
                if (posY > (minY - s.getLocation().y) && posY < (maxY - s.getLocation().y)) {
                    if (s.getSpectraData().getY(j - 2) >= s.getSpectraData().getY(j - 1) && s.getSpectraData().getY(j - 1) >= s.getSpectraData().getY(j) && s.getSpectraData().getY(j) <= s.getSpectraData().getY(j + 1) && s.getSpectraData().getY(j + 1) <= s.getSpectraData().getY(j + 2))   {
                        PeakLabel peakLabel = new PeakLabel(s.arrayPointToUnits(j));
                        s.addEntity(peakLabel);
                    }
                }                  
            }
        }
    }
    
    public static void shiftLabels(Spectra s, double dx) {
        
        // Entities that are not Shiftable are left in place.
        for (int i = 0; i < s.getEntitiesCount(); i++) {
            if (s.getEntity(i) instanceof Shiftable) {
                ((Shiftable) s.getEntity(i)).shiftObject(dx);
            }
        }
    }
}
