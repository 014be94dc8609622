package org.obvobex.hook;

/**
 * Hit test of an element against a rectangle given in data coordinates.
 */
public interface BoxOverlapTest {
	/**
	 * Verifies if element overlaps a defined box.
	 * 
	 * @param dataXMin
	 *            lower x range
	 * @param dataXMax
	 *            upper x range
	 * @param dataYMin
	 *            lower y range
	 * @param dataYMax
	 *            upper y range
	 * @return <tt>true</tt> if the element overlaps the box
	 */
	public boolean overlaps(float dataXMin, float dataXMax, float dataYMin, float dataYMax);
}
