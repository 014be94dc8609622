package org.obvobex.hook;

/**
 * Calculates similarity based on peak trees.
 */
public final class PeakTreeSimilarity extends SpectrumSimilarity
{



	/**
	 * Total number of increments that are used for partial normalization.
	 */
	private int totalCount;



	/**
	 * Intervals shorter than this length are not turned into nodes.
	 */
	private double minLength;



	/**
	 * Base variance for comparing the centroids of two nodes; it grows with
	 * the depth in the tree.
	 */
	private double bandwidth;



	/**
	 * Controls how much weight is given to the comparison of parent nodes w.r.t.
	 * their offsprings.
	 */
	private double blendWeight;



	/**
	 * Controls how much weight is given to the ratio of the node intensities.
	 */
	private double ratioWeight;



	/**
	 * Parabolic window used to weight the data of each interval. It is scaled to
	 * the length of the respective interval.
	 */
	private double[] kernel = null;



	/**
	 * Creates a peak tree similarity measure.
	 * 
	 * @param m desired minimum length of a section to keep splitting.
	 * @param b base variance for the comparison of centroids.
	 * @param w controls the weight of a parent node against its children.
	 * @param r controls the weight of the intensity ratio of two nodes.
	 */
	public PeakTreeSimilarity (int m, double b, double w, double r)
	{
		minLength = m;
		bandwidth = b;
		blendWeight = w;
		ratioWeight = r;
		
		// peak trees require normalization
		enableNormalization(1);
	}



	/**
	 * Accepts an array of measurements as input and processes it into a tree,
	 * which is then returned to the caller.
	 * 
	 * @param dataset a dataset (usually derived).
	 * @return the respective peak tree.
	 */
	private PeakTreeNode buildTree (int dataset[], int normalization)
	{
		PeakTreeNode root;
		int localDataset[] = new int[dataset.length];

		// make local copy for normalization
		int count = 0;

		for (int i = dataset.length - 1; i >= 0; i--)
		{
			localDataset[i] = dataset[i];
			count += localDataset[i];
		}

		// Without normalization, totalCount stays the raw sum that buildNode's 1% cutoff reads.
		totalCount = count;

		// normalize spectrum, if normalization is enabled
		if (normalizationMode != 0)
		{
			// Mode 1 gives 100,000; mode 2 keeps 10,000.
			totalCount = 1000 * 10;

			if (normalizationMode == 1)
			{
				totalCount *= 10;
			}

			if (normalizationMode == 2)
			{
				totalCount = totalCount;
			}

			// normalize every entry
			for (int i = dataset.length - 1; i >= 0; i--)
			{
				// Scaling is done in double and then truncated, so the normalized sum can fall
				// slightly below totalCount.
				localDataset[i] = (int) ((double) localDataset[i] * totalCount / count);
			}
		}

		// generate a parabolic window of the same length as the spectrum
		if (kernel == null)
		{
			kernel = new double[dataset.length];

			double mean = dataset.length / 2.0;
			double variance = Math.pow((dataset.length / 2.0), 2);

			for (int i = dataset.length - 1; i >= 0; i--)
			{
				// The window is 1 - ((i - mean) / (len / 2))^2. For length 10, index 0 gives 0 and
				// index 5 gives 1.
				kernel[i] = -(Math.pow(i - mean, 2) / variance - 1);
			}
		}

		// build tree
		root = buildNode(0, dataset.length - 1, localDataset);

		// aggregate peaks and fix centers; a flat or short spectrum gives no tree
		if (root != null)
			mergeCloseNodes(root, 1);

		return root;
	}



	/**
	 * Compares the given nodes and their subtrees.
	 * 
	 * @param node the node be check for similarity.
	 * @param otherNode the other node to be check for similarity.
	 * @param relativeSlope the depth of both nodes in their trees.
	 */
	private double compareNodes (PeakTreeNode node, PeakTreeNode otherNode, int relativeSlope)
	{
		// propagate deepest branch if terminator is reached
		if (node == null && otherNode == null)
		{
			// -1.0 marks that both branches ended. The caller replaces it with a sibling's or its
			// own score. Two empty trees make similarity return -1.0.
			return -1.0;
		}

		// skip missing intermediate branches
		if (node == null)
		{
			// A branch present in only one tree counts as zero similarity.
			return 0.0;
		}

		if (otherNode == null)
		{
			return 0.0;
		}

		// check offsprings
		double upCounterA = compareNodes(node.left, otherNode.left, relativeSlope + 1);
		double upCounterB = compareNodes(node.right, otherNode.right, relativeSlope + 1);

		// determine distance between parents, with damping
		double variance = bandwidth + relativeSlope * 57;

		if (variance < 1.0)
		{
			variance = 1;
		}

		// This blends the intensity ratio, 1 for equal intensities, with a Gaussian of centroid
		// distance. Centroids 10 apart at variance 100 give exp(-1), about 0.37.
		double w = ratioWeight * Math.min(node.intensity, otherNode.intensity) / Math.max(node.intensity, otherNode.intensity) + (1.0 - ratioWeight) * Math.exp(-(1.0 / variance) * Math.pow((node.centroid - otherNode.centroid), 2));

		// local node or offspring contribution undetermined,
		// use parental contribution
		if (upCounterA == -1 && upCounterB == -1)
		{
			upCounterA = w;
			upCounterB = w;
		}
		else
		{
			if (upCounterA == -1)
			{
				upCounterA = upCounterB;
			}

			if (upCounterB == -1)
			{
				upCounterB = upCounterA;
			}
		}

		// blendWeight 1 uses only this pair; 0 uses only the average of the child scores.
		return w * blendWeight + (1 - blendWeight) * (upCounterA + upCounterB) / 2.0;
	}



	@Override
	public final double similarity (int[] spectrum1, int[] spectrum2)
	{
		// buildTree overwrites totalCount on each call, so each tree is built and finished in
		// turn.
		PeakTreeNode root1 = buildTree(spectrum1, 1);
		PeakTreeNode root2 = buildTree(spectrum2, 1);

		return compareNodes(root1, root2, 0);
	}



	/**
	 * Builds a peak tree recursively. The weighted center of gravity of the
	 * interval is used to split it into two halves.
	 * 
	 * @param start the index of the first datum to analyse.
	 * @param stop the index of the last datum to analyse.
	 * @return the constructed tree, or 'null' if the range was too small.
	 */
	private PeakTreeNode buildNode (int start, int stop, int dataset[])
	{
		// do not examine short intervals
		if (stop - start < minLength)
		{
			return null;
		}

		// calculate integral total
		double classTotal = 0.0;

		// scale kernel by the appropriate factor
		double[] scaledKernel = new double[stop - start + 1];
		// The kernel is resampled to the interval by truncated index; a kernel of 100 over an
		// interval of 25 takes every fourth value.
		double factor = kernel.length / (double) scaledKernel.length;

		for (int i = scaledKernel.length - 1; i >= 0; i--)
		{
			scaledKernel[i] = kernel[(int) (i * factor)];
		}

		// stop is excluded, so the split index shared by the left child's stop and the right
		// child's start is counted only in the right child.
		for (int i = start; i < stop; i++)
		{
			classTotal += dataset[i] * scaledKernel[i - start];
		}

		// calculate the total intensity in this interval
		int sum = 0;

		for (int i = start; i < stop; i++)
		{
			sum += dataset[i];
		}

		// do not create a class on empty elements
		if (sum < totalCount * 0.01 || (int) classTotal == 0)
		{
			return null;
		}

		// weighted center of gravity of the interval
		double centerOfGravity = 0.0;

		for (int i = start; i < stop; i++)
		{
			centerOfGravity += dataset[i] * i * scaledKernel[i - start];
		}

		centerOfGravity /= classTotal;

		// do not split if border regions at both sides are
		// not wide enough
		if ((int) Math.round(centerOfGravity) - start < 2 || stop - (int) Math.round(centerOfGravity) < 2)
		{
			return null;
		}

		// allocate leaf
		PeakTreeNode leaf = new PeakTreeNode((int) classTotal, centerOfGravity);

		// subdivide this branch
		leaf.left = buildNode(start, (int) Math.round(centerOfGravity), dataset);
		leaf.right = buildNode((int) Math.round(centerOfGravity), stop, dataset);

		return leaf;
	}



	/**
	 * Merges a single child node into its parent if it is closer than a
	 * threshold value, and readjusts the center.
	 * 
	 * @param leaf tree node to check for closeness.
	 * @param threshold. The maximum difference between nodes.
	 */
	private void mergeCloseNodes (PeakTreeNode leaf, int threshold)
	{
		// nothing to do for leaves
		if (leaf.left == null && leaf.right == null)
		{
			return;
		}

		// only the right child is present
		if (leaf.left == null)
		{
			if (Math.abs(leaf.right.centroid - leaf.centroid) < threshold)
			{
				leaf.centroid = (leaf.centroid + leaf.right.centroid) / 2.0;
				leaf.right = null;
			}

			return;
		}

		// only the left child is present
		if (leaf.right == null)
		{
			if (Math.abs(leaf.left.centroid - leaf.centroid) < threshold)
			{
				leaf.centroid = (leaf.centroid + leaf.left.centroid) / 2.0;
				leaf.left = null;
			}

			return;
		}

		// recurse
		mergeCloseNodes(leaf.left, threshold);
		mergeCloseNodes(leaf.right, threshold);
	}
}
