package org.obvobex.hook;

/**
 * Symmetric distances between n labelled entries; the diagonal is 0.
 */
public class DistanceMatrix {
	private final double[][] distances;
	private final String[] labels;

	public DistanceMatrix(int size) {
		distances = new double[size][size];
		labels = new String[size];
	}

	public int size() {
		return labels.length;
	}

	/** Sets the distance between i and j, in both directions. */
	public void setDistance(int i, int j, double distance) {
		distances[i][j] = distance;
		distances[j][i] = distance;
	}

	public double getDistance(int i, int j) {
		return distances[i][j];
	}

	public void setLabel(int i, String label) {
		labels[i] = label;
	}

	public String getLabel(int i) {
		return labels[i];
	}
}
