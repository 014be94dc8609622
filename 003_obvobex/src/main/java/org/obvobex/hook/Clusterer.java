package org.obvobex.hook;

/**
 * Groups the entries of a DistanceMatrix.
 */
public interface Clusterer {
	/**
	 * Returns the clusters left when no two of them are closer than the threshold; an infinite
	 * threshold joins everything into one root.
	 */
	Cluster[] cluster(DistanceMatrix distances, double threshold);
}
