package org.obvobex.hook;

import java.util.ArrayList;
import java.util.List;

/**
 * Agglomerative clustering with average linkage: starting from one leaf per entry, the two closest
 * clusters are joined, as long as their distance is not above the threshold. The distance between
 * two clusters is the mean of the distances between their entries. On a tie the pair met first
 * (lowest indices) is joined.
 */
public class HierarchicalClusterer implements Clusterer {

	@Override
	public Cluster[] cluster(DistanceMatrix distances, double threshold) {
		int n = distances.size();
		List<Cluster> clusters = new ArrayList<Cluster>();
		List<List<Integer>> members = new ArrayList<List<Integer>>();
		for (int i = 0; i < n; i++) {
			clusters.add(new LeafCluster(i, distances.getLabel(i)));
			List<Integer> m = new ArrayList<Integer>();
			m.add(i);
			members.add(m);
		}
		int nextId = n;
		while (clusters.size() > 1) {
			int bestA = -1, bestB = -1;
			double best = Double.POSITIVE_INFINITY;
			for (int a = 0; a < clusters.size(); a++) {
				for (int b = a + 1; b < clusters.size(); b++) {
					double d = linkage(distances, members.get(a), members.get(b));
					if (bestA < 0 || d < best) {
						best = d;
						bestA = a;
						bestB = b;
					}
				}
			}
			if (best > threshold) {
				break;
			}
			Cluster joined = new TreeCluster(nextId++,
					new Cluster[] { clusters.get(bestA), clusters.get(bestB) });
			List<Integer> joinedMembers = new ArrayList<Integer>(members.get(bestA));
			joinedMembers.addAll(members.get(bestB));
			clusters.remove(bestB);
			members.remove(bestB);
			clusters.set(bestA, joined);
			members.set(bestA, joinedMembers);
		}
		return clusters.toArray(new Cluster[clusters.size()]);
	}

	private static double linkage(DistanceMatrix distances, List<Integer> a, List<Integer> b) {
		double sum = 0;
		for (int i : a) {
			for (int j : b) {
				sum += distances.getDistance(i, j);
			}
		}
		return sum / (a.size() * b.size());
	}
}
