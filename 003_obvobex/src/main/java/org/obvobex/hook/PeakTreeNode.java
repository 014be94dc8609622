package org.obvobex.hook;

/**
 * A node in a peak tree as obtained by recursive analysis of peak structures. A
 * peak tree contains the centers of gravity for peak groups lying adjacent to
 * each other.
 */
final class PeakTreeNode
{



	/**
	 * Weighted intensity of the interval.
	 */
	int intensity;



	/**
	 * Center of this peak, usually the center of gravity of the respective
	 * interval.
	 */
	double centroid;



	/**
	 * Left child node.
	 */
	PeakTreeNode left;



	/**
	 * Right child node.
	 */
	PeakTreeNode right;



	/**
	 * Creates an unspecialized tree node.
	 */
	public PeakTreeNode (int intensity, double centroid)
	{
		this.intensity = intensity;
		this.centroid = centroid;
	}



	/**
	 * Print tree structure.
	 */
	@Override
	public final String toString ()
	{
		// The root is wrapped in braces and descendants in brackets. Intensity 5 at centroid 2.0
		// with no children prints {[5,2.0(1)(1)]}.
		return "{[" + intensity + "," + centroid + describe(left) + describe(right) + "]}";
	}



	/**
	 * Returns a string representation of the given node and its children,
	 * with "(1)" standing for a missing node.
	 * 
	 * @param node the current node to process.
	 * @return the string-encoded peak tree as a String.
	 */
	private String describe (PeakTreeNode node)
	{
		if (node == null)
		{
			return "(1)";
		}

		return "[" + node.intensity + "," + node.centroid + describe(node.left) + describe(node.right) + "]";
	}
}
