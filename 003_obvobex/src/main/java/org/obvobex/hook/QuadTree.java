/*
 * Spatial index over a rectangle. The constructor splits its box into four quadrants, recursively,
 * while a node overlaps at least maxItems items and depth is left; each child is given only its
 * parent's overlapping items, and leaves keep theirs. collectOverlapping returns the item lists of
 * leaves whose box meets a query box, and shift moves the boxes and LineSegment items.
 * removeBaseline is a separate static helper for spectra.
 */
package org.obvobex.hook;

import java.util.Vector;

public class QuadTree {
    private float minX, maxX, minY, maxY;

    // Four sub trees, or null for a leaf.
    private QuadTree[] children = null;

    /**
     * Overlapping items of a leaf; null for an inner node or a leaf with none.
     */
    private Vector items=null;

    
    
    public QuadTree() {
    }
    
    /**
     * Computes a baseline for the spectrum from the points that the
     * noise mask keeps.
     */
    public static double[] removeBaseline(double[]spect, int width, double lambda) {
        // The noise mask is computed on the filtered signal, while the solver gets spect
        // unfiltered.
        double[] temp = ArrayMath.filterCircular(spect, width);
        int[] threshold = PeakDetector.computeThresholdMask(temp);

        // A trailing run of outliers is flipped back to 1, so the mask ends on a kept point.
        int iMax = threshold.length - 1;
        while (threshold[iMax] == 0)
            threshold[iMax--] = 1;

        return TridiagonalSolver.solveTridiagonal(spect, threshold, lambda);
    }

    public QuadTree(float minX, float maxX, float minY, float maxY,
            Vector items, int maxItems, int depth) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        subdivide(items, maxItems, depth);
    }


    private void subdivide(Vector items, int maxItems, int depth) {
        // Find overlapping items
        Vector overlappingItems = new Vector();
        for (int i = 0; i < items.size(); i++) {
            BoxOverlapTest t = (BoxOverlapTest) items.get(i);
            if (t.overlaps(minX, maxX, minY, maxY))
                overlappingItems.add(t);
        }

        // If there's only a few items, add them to the list.

        children = null;
        // Fewer than maxItems overlaps makes a leaf; with maxItems 4, four overlaps still
        // subdivide while depth is left.
        if (overlappingItems.size() < maxItems) {
            if (overlappingItems.size() != 0)
                this.items = overlappingItems;
        } else {
            if (depth > 0) {
                // Children 0..3 are the low-x/low-y, high-x/low-y, low-x/high-y and high-x/high-y
                // quadrants.
                children = new QuadTree[4];
                // Create sub trees for each child.
                children[0] = new QuadTree(minX, (minX + maxX) / 2, minY, (minY + maxY) / 2, overlappingItems, maxItems, depth-1);
                children[1] = new QuadTree((minX + maxX) / 2, maxX, minY, (minY + maxY) / 2, overlappingItems, maxItems, depth-1);
                children[2] = new QuadTree(minX, (minX + maxX) / 2, (minY + maxY) / 2, maxY, overlappingItems, maxItems, depth-1);
                children[3] = new QuadTree((minX + maxX) / 2, maxX, (minY + maxY) / 2, maxY, overlappingItems, maxItems, depth - 1);
            } else {
                // Don't create more children
                if (overlappingItems.size() != 0)
                    this.items = overlappingItems;
            }
        }

    }


    public void collectOverlapping(double minX, double maxX, double minY, double maxY, Vector result) {

        // Find overlapping region
        final double theMaxX = Math.min(Math.max(minX, maxX), Math.max(this.minX, this.maxX));
        // Intersection of the query with this box, both taken in either order; touching edges give
        // zero extent and no match.
        final double theMinX = Math.max(Math.min(maxX, minX), Math.min(this.maxX, this.minX));
        final double theMinY = Math.max(Math.min(minY, maxY), Math.min(this.minY, this.maxY));
        final double theMaxY = Math.min(Math.max(maxY, minY), Math.max(this.maxY, this.minY));

        if (((theMaxX - theMinX) > 0) && ((theMaxY - theMinY) > 0)) {
            // A leaf adds all its items without testing each one, and an item stored in several
            // leaves is added once per leaf.
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    result.add(items.get(i));
                }
            } else if (children != null)
                for (int i = 0; i < 4; i++)
                    children[i].collectOverlapping(minX, maxX, minY, maxY, result);

        }

    }

    /**
     * Shifts a region
     */
    public void shift(double shiftX, double shiftY) {
        // Shifting subtracts, so shift(1, 0) moves the boxes and segments one unit toward smaller
        // x.
        minX-=shiftX;
        maxX-=shiftX;
        minY-=shiftY;
        maxY-=shiftY;
        if (items != null) {
            for (int i=0; i<items.size();i++) {
                if (items.get(i) instanceof LineSegment) {
                    LineSegment l = (LineSegment)items.get(i);
                    l.x1-=shiftX;
                    l.x2-=shiftX;
                    l.y1-=shiftY;
                    l.y2-=shiftY;
                }
            }
        }
        if (children != null)
            for (int i = 0; i < children.length; i++)
                if (children[i]!= null)
                    children[i].shift(shiftX,shiftY);
    }

}
