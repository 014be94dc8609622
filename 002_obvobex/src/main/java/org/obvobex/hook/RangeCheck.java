package org.obvobex.hook;

/**
 * <p>Title: RangeCheck</p>
 *
 * <p>Description: Range-check support class.</p>
 */
abstract class RangeCheck {

	/**
	 * Checks whether an int is small and negative.
	 * @param value int
	 * @return boolean true if (value >= -64) and (value <= 0)
	 */
	static boolean isSmallNegative( int value ){ return ((value >= -64) && (value <= 0)); }
}
