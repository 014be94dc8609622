package org.obvobex.hook;

/**
 * A cluster of one entry. The element is the entry's label in the DistanceMatrix.
 */
public class LeafCluster extends Cluster {
	private final Object element;

	public LeafCluster(int id, Object element) {
		super(id);
		this.element = element;
	}

	public Object getElement() {
		return element;
	}
}
