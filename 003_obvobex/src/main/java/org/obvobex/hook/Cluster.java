package org.obvobex.hook;

/**
 * A node of the tree that a Clusterer builds: a LeafCluster for one labelled entry, or a
 * TreeCluster that joins other clusters.
 */
public abstract class Cluster {
	private final int id;

	protected Cluster(int id) {
		this.id = id;
	}

	/**
	 * Leaves take the index of their entry in the DistanceMatrix; joined clusters take the next
	 * numbers, in the order they are made.
	 */
	public int getId() {
		return id;
	}
}
