package org.obvobex.hook;

/**
 * A cluster made by joining other clusters; its children are kept in the order they were joined.
 */
public class TreeCluster extends Cluster {
	private final Cluster[] children;

	public TreeCluster(int id, Cluster[] children) {
		super(id);
		this.children = children;
	}

	public Cluster[] getChildren() {
		return children;
	}
}
