package org.obvobex.hook;

/**
 * A point with a position, a width and a score; points are ordered by score.
 */
public final class RankedPoint implements Comparable {

     /** point position */
     private double position;

     /** point width */
     private double width;

     /** point score */
     private double score;


     /**
      * Creates a ranked point
      * @param position point position
      * @param width point width
      * @param score point score
      */
     public RankedPoint(double position, double width, double score) {
       this.position = position;
       this.width = width;
       this.score = score;
     }


     /**
      * All fields are NaN until set through the other constructor.
      */
     public RankedPoint() {
       this.position = Double.NaN;
       this.width = Double.NaN;
       this.score = Double.NaN;
     }

     public final double getPosition() {
        return position;
     }

     public final double getWidth() {
        return width;
     }

     public final void setPosition(double position) {
     }

     public final void setWidth(double width) {
     }

     public final void setScore(double score) {
     }

     public final void setHeight(double height) {
     }

     //--- Comparable ---------------------------------------------------------

     public final int compareTo(Object pm) {
       // Orders by score only; a NaN score compares equal to every other score. A non-RankedPoint
       // argument throws ClassCastException.
       RankedPoint p = (RankedPoint) pm;
       if (this.score > p.score) return 1;
       if (this.score < p.score) return -1;
       return 0;
     }

}
