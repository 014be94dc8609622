/*
 * Holds a line segment in data coordinates, tests whether either endpoint lies inside a box and
 * draws it scaled to pixels.
 */
package org.obvobex.hook;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;

public final class LineSegment implements BoxOverlapTest {
	public float x1, y1, x2, y2;

	public LineSegment(float x1, float y1, float x2, float y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;

	}

	public final boolean overlaps(float dataXMin, float dataXMax, float dataYMin, float dataYMax) {
		// Box limits may come in either order, so min and max are taken. Points on the box edge do
		// not count.
		if (x1 > Math.min(dataXMin, dataXMax) && x1 < Math.max(dataXMin, dataXMax) && y1 > Math.min(dataYMin, dataYMax)
				&& y1 < Math.max(dataYMin, dataYMax) || x2 > Math.min(dataXMin, dataXMax)
				&& x2 < Math.max(dataXMin, dataXMax) && y2 > Math.min(dataYMin, dataYMax)
				&& y2 < Math.max(dataYMin, dataYMax)) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the representation of the object without text.
	 */
	public final void draw(Graphics2D g, float dataXMin, float dataXMax, float dataYMin, float dataYMax, float ppm2pixelX,
			float ppm2pixelY) {
		// Each coordinate maps linearly from dataXMin to 0 and from dataXMax to the scale: for min
		// 0, max 10 and scale 100, x 5 gives (0-5)*100/(0-10) = 50.
		g.draw(new Line2D.Float(
				(dataXMin - x1) * ppm2pixelX / (dataXMin - dataXMax),
				(dataYMin - y1) * ppm2pixelY / (dataYMin - dataYMax),
				(dataXMin - x2)
						* ppm2pixelX
						/ (dataXMin - dataXMax),
				(dataYMin - y2) * ppm2pixelY / (dataYMin - dataYMax)));
	}

}
