package org.obvobex.hook.util;

import java.awt.Graphics2D;

/**
 * Items kept in a quad tree. One element can belong to several nodes, so it is painted once per
 * area.
 */
public interface QuadTreeElement {
	/**
	 * Decides if the internal x, y coordinate is within four points x, y, width
	 * and height range.
	 */
	public boolean isContained(float x, float y, float width, float height);

	/**
	 * Paints the element using the graphical context g. Uses x, y as translate,
	 * width, height to define the area to paint (one element can be painted in
	 * four different area as it is associated with multiple nodes of the tree)
	 * and scaleX, scaleY as zoom
	 */
	public void paint(Graphics2D g, float x, float y, float width, float height,
			float scaleX, float scaleY);
}
