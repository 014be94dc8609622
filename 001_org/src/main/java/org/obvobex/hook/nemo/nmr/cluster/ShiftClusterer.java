package org.obvobex.hook.nemo.nmr.cluster;

import c.a.b.g;
import c.a.b.h;
import c.a.d.b_2;
import c.a.d.c_2;
import c.a.d.d_2;
import d.a.a.a.a_2;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.obvobex.hook.math.TensorOps;

/**
 * Clusters the nodes of a connectivity matrix based on their shift values.
 */
public final class ShiftClusterer {

	private static boolean enabled = false;

	/**
	 * Number of nodes
	 */
	private int size;

	/**
	 * Object indices
	 */
	private int[] indices;

	/**
	 * The shift values
	 */
	double[] shifts;

	/**
	 * Clusterer connectivity matrix
	 */
	private d_2 connectivity;

	/**
	 * Weights of the links removed while splitting clusters
	 */
	private d_2 weights;

	/**
	 * Binary graph of the connectivity matrix
	 */
	private d_2 graph;

	/**
	 * Index pairs of the non-zero entries of the graph
	 */
	private Vector clusterList;

	/**
	 * Number of clusters in the partition
	 */
	private int clusterCount;

	/**
	 * Partition matrix
	 */
	private d_2 partition;

	/**
	 * Reduced matrix
	 */
	private d_2 reduced;

	/**
	 * The matrix factory
	 */
	private b_2 matrixFactory;

	/**
	 * Selected cluster indices
	 */
	private h selected;

	/**
	 * The maximum cluster size
	 */
	private int maxSize;

	/**
	 * Creates a ShiftClusterer object
	 * 
	 * @param indices
	 *            The object indices
	 * @param shifts
	 *            The shift values
	 * @param connectivity
	 *            The connectivity matrix
	 */
	public ShiftClusterer(final int[] indices, final double[] shifts,
			final d_2 connectivity) {
		this.indices = indices;
		this.shifts = shifts;
		// The node count comes from shifts alone. connectivity and every matrix built from it are
		// read as size by size, and indices is not checked against this count.
		this.size = shifts.length;
		this.matrixFactory = b_2.b;
		this.connectivity = connectivity;
		matrixFactory.a(size, size);
		// build clusters based on the binary graph of the provided connectivity
		// matrix
		buildClusters(binarize(this.connectivity));
	}

	/**
	 * Creates a ShiftClusterer object
	 */
	public ShiftClusterer() {
	}

	/**
	 * Binarize a matrix (all non-zero elements are set to 1)
	 * 
	 * @param binIn
	 *            The matrix to threshold
	 * @return The binarized matrix
	 */
	private d_2 binarize(final d_2 binIn) {
		// Any entry that is not exactly zero becomes 1. This includes negative values and NaN,
		// because NaN != 0 holds.
		d_2 binOut = matrixFactory.a(size, size);
		for (int i = 0; i < size; i++) {
			for (int k = 0; k < size; k++) {
				if (binIn.a(i, k) != 0) {
					binOut.a(i, k, 1.0);
				}
			}
		}
		return binOut;
	}

	/**
	 * Get the resulting cluster count
	 * 
	 * @return the number of clusters
	 */
	public final int getClusterCount() {
		return clusterCount;
	}

	/**
	 * Get the size value
	 * 
	 * @return the size value
	 */
	public final int getSize() {
		return size;
	}

	/**
	 * Get the indices value
	 * 
	 * @return the indices value
	 */
	public final int[] getIndices() {
		return indices;
	}

	/**
	 * Get the shifts value
	 * 
	 * @return the shifts value
	 */
	public final double[] getShifts() {
		return shifts;
	}

	/**
	 * Get the connectivity value
	 * 
	 * @return the connectivity value
	 */
	public final d_2 getConnectivity() {
		return connectivity;
	}

	/**
	 * Get the cluster graph
	 * 
	 * @return the graph
	 */
	public final d_2 getGraph() {
		return this.graph;
	}

	/**
	 * Build clusters from a binary matrix
	 * 
	 * @param bin
	 *            The binary matrix (connectivity)
	 */
	private void buildClusters(final d_2 bin) {
		clusterList = new Vector();
		int[] tmp = new int[2];
		h rows = new h();
		h cols = new h();
		g c = new g();
		bin.a(rows, cols, c);
		for (int i = 0; i < c.b(); i++) {
			tmp[0] = rows.d(i);
			tmp[1] = cols.d(i);
			clusterList.addElement(new int[] { tmp[0], tmp[1] });
		}
		// collectClusters tests graph entries for exactly 1, which holds only because this matrix
		// comes from binarize.
		this.graph = bin;
	}

	/**
	 * Get the Partition value
	 * 
	 * @return the Partition value
	 */
	public final d_2 getPartition() {
		return partition;
	}

	/**
	 * Set the Partition value
	 * 
	 * @param p
	 *            the Partition value
	 */
	private void setPartition(final d_2 p) {
		partition = p;
		// Every partition change made through this setter also refreshes clusterCount, so the two
		// stay in step.
		clusterCount = this.partition.g();
	}

	/**
	 * Splits the clusters of the partition that are larger than the maximum
	 * size by raising the distance threshold step by step
	 * 
	 * @param initial
	 *            The initial threshold
	 * @return the reached threshold minus the step, and the lower threshold
	 *         bound
	 */
	public final double[] computeThreshold(final double initial) {
		double threshLow = 0;
		boolean final2 = false;
		// Tells when to break the loop
		double threshHigh = initial;
		double threshStep;
		double step;
		// --- Initialisations ------------------------------------------------
		d_2 clusters = this.partition.a();
		h rows = new h();
		h cols = new h();
		g c = new g();
		d_2 connTemp = connectivity.a();
		if (this.selected == null) {
			this.selected = new h();
		}
		// weights collects the connectivity value of every link cut below. Links that end up
		// inside a final cluster are zeroed again at the end, so only links between clusters
		// remain.
		this.weights = connectivity.c();
		d_2 distance = connTemp.a();
		// Distance Matrix
		distance.a(new ShiftDistance(this));
		// Both bounds come only from rows of nodes in clusters larger than maxSize. If there are
		// none, minThresh stays at MAX_VALUE and is turned into 0 before returning.
		double minThresh = Double.MAX_VALUE;
		double maxThresh = Double.MIN_VALUE;
		for (int i = 0; i < clusters.g(); i++) {
			clusters.c(i).a(rows, c);
			if (c.b() > maxSize) { // get min and max threshold
				double tempRow[] = new double[c.b()];
				for (int k = 0; k < c.b(); k++) {
					c_2 dRow = distance.c(rows.d(k));
					// ShiftDistance never returns a negative value, so Double.MIN_VALUE works as a
					// floor. Infinite distances from equal shifts are skipped, and a row with no
					// finite positive entry keeps this floor.
					tempRow[k] = Double.MIN_VALUE;
					for (int l = 0; l < dRow.e(); l++) {
						if (dRow.a(l) > tempRow[k]
								&& dRow.a(l) != Double.POSITIVE_INFINITY) {
							tempRow[k] = dRow.a(l);
						}
					}
				}
				for (int k = 0; k < tempRow.length; k++) {
					if (minThresh > tempRow[k]) {
						minThresh = tempRow[k];
					}
					if (maxThresh < tempRow[k]) {
						maxThresh = tempRow[k];
					}
				}
			}
		}
		// Example: minThresh 0.2 and maxThresh 1.0 give maxThresh 1.01, step 0.0162 (1/50 of the
		// range) and threshStep 0.0101 (1/100 of the maximum).
		maxThresh *= 1.01;
		step = (maxThresh - minThresh) / 50;
		threshStep = maxThresh / 100;
		// The loop ends after a pass in which no cluster exceeds maxSize, or once minThresh is a
		// step above the largest finite distance: links between equal shifts have an infinite
		// distance and are never cut.
		while (final2 == false) { // repeat until no cluster exceeds maxSize
			final2 = true;
			cols.e();
			clusters.a();
			for (int i = 0; i < clusters.g(); i++) {
				clusters.c(i).a(rows, c);
				if (c.b() > maxSize) {
					cols.a(i);
					final2 = false;
					// In one pass, at most as many links are cut from a cluster as it has members.
					int break2 = c.b();
					for (int j = 0; j < c.b(); j++) {
					    for(int k = j+1;k< c.b();k++){
						if (connTemp.a(rows.d(j), rows.d(k)) != 0) {
							if (distance.a(rows.d(j), rows.d(k)) < threshHigh) {
								if (break2 > 0) {
									// A link is cut only when node j has no finite distance above
									// minThresh. Raising minThresh later lets more nodes pass this
									// test.
									boolean onlyZero = true;
									for (int l = 0; l < distance
											.f(); l++) {
										if (distance
												.a(
														rows.d(j),
														l) != Double.POSITIVE_INFINITY
												&& distance
														.a(
																rows.d(j),
																l) > minThresh) {
											onlyZero = false;
										}
									}
									if (onlyZero) {
										// The cut is recorded and applied in both triangles, so
										// weights and connTemp stay symmetric.
										this.weights.a(rows.d(j),
												rows.d(k),
												connTemp.a(rows.d(j),
														rows.d(k)));
										this.weights.a(rows.d(k),
												rows.d(j),
												connTemp.a(rows.d(j),
														rows.d(k)));
										connTemp.a(rows.d(j), rows.d(k),
												0.0);
										connTemp.a(rows.d(k), rows.d(j),
												0.0);
										break2--;
									}
								}
							}
						}
					    }
					}
				}
			}
			if (final2 == false) {
				// Clusters are rebuilt from the remaining links. The block below then merges
				// pieces back together while the merged result stays within maxSize.
				clusters = a.a.a.a.a.a.c_2.a(binarize(connTemp));
                                // compute clusters and
                                // find closest neighbours
                                for (int i = 0; i < this.partition.g(); i++) {
                                        c_2 row = this.partition
                                        		.c(i);
                                        // compute which current clusters overlap
                                        // with cluster i of the partition
                                        h values = new h();
                                        // values gathers the current clusters that share at least
                                        // one node with partition row i.
                                        for (int j = 0; j < clusters
                                        		.g(); j++) {
                                        		c_2 temp_row = clusters.c(j);
                                        		h temp_values = new h();
                                        		temp_row.a(
                                        				temp_values,
                                        				new g());
                                        		boolean found = false;
                                        		for (int k = 0; k < temp_values
                                        				.b(); k++) {
                                        			if (row.a(temp_values
                                        					.d(k)) > 0) {
                                        				found = true;
                                        				break;
                                        			}
                                        		}
                                        		if (found) {
                                        			values.a(j);
                                        		}
                                        	}
                                        if (values.b() > 1) {
                                        	for (int j = 0; j < values.b(); j++) {
                                        		for (int k = j+1; k < values.b(); k++) {
                                        		 // Entries set to -1 mark clusters already merged
                                        		 // into another one, and they are passed over.
                                        		 if( values.d(k)!=-1 && values.d(j)!=-1 && clusters.c(values.d(j)).a()
                                        										+ clusters.c(values.d(k)).a() <= maxSize) {
                                        											h vals_j = new h();
                                        											h vals_k = new h();
                                        											g vals = new g();
                                        											clusters.c(values.d(j)).a(vals_j, vals);
                                        											clusters.c(values.d(k)).a(vals_k, vals);
                                        									
                                    										boolean hasNonZero = false;
                                    										for (int l = 0; l < vals_k.b(); l++) {
                                    											for (int m = 0; m < vals_j.b(); m++) {
                                    												if (distance.a(
                                    														vals_j.d(m),
                                    														vals_k.d(l)) != 0) {
                                    													hasNonZero = true;
                                    													// Setting the loop variables to their bounds ends
                                    													// both scans at the first non-zero distance.
                                    													m = vals_j.b();
                                    												}
                                    												if (hasNonZero) {
                                    													l = vals_k.b();
                                    												}
                                    											}
                                    										}
                                    										if (hasNonZero) { // combine clusters
                                    												// Row values.d(k) is added into row values.d(j) and
                                    												// then cleared, so the merged cluster keeps index
                                    												// values.d(j).
                                    												for (int m = 0; m < clusters
                                    														.f(); m++) {
                                    													clusters.a(
                                    															values.d(j),
                                    															m,
                                    															clusters.a(
                                    																	values.d(k),
                                    																	m)
                                    																	+ clusters
                                    																			.a(
                                    																					values.d(j),
                                    																					m));
                                    													clusters.a(
                                    															values.d(k),
                                    															m, 0.0);
                                    												}
                                    												values.f(k, -1);
                                    												// should not be
                                    												// considered any
                                    												// further
                                    											}
                                        					} 
                           					 
                                            }
                                        }
	                    }
	                }
			}
			// Each pass raises threshHigh by threshStep. Once it reaches minThresh, that value is
			// kept in threshLow, threshHigh restarts at 0.005 and minThresh rises by step.
			threshHigh += threshStep;
			// threshLow is reset on every pass, so it is non-zero only if the last pass triggered
			// a restart.
			threshLow = 0;
			if (threshHigh >= minThresh) {
				threshLow = threshHigh;
				threshHigh = 0.005;
				minThresh += step;
			}
			if (minThresh >= maxThresh + step)
				break;
		}
		d_2 newClust = TensorOps.normalizeColumns(clusters);
		newClust.b(0).a(rows, c);
		d_2 newClust2 = b_2.b.a(c.b(),
				clusters.f());
		clusters.a(new h(),
				new h(), new g());
		int k = 0;
		// Only rows with a positive entry in column 0 of newClust are copied. They are packed to
		// the top of newClust2 in their original order.
		for (int i = 0; i < clusters.g(); i++) {
			if (newClust.a(i, 0) > 0) {
				for (int j = 0; j < clusters.f(); j++) {
					newClust2.a(k, j, clusters.a(i, j));
				}
				k++;
			}
		}
		newClust = newClust2;
		for (int i = 0; i < newClust.g(); i++) {
			newClust.c(i).a(rows, c);
			// For links inside a final cluster, connectivity is restored from the original matrix
			// and the weight is cleared.
			for (int j = 0; j < c.b(); j++) {
				for (int l = j + 1; l < c.b(); l++) {
					// reset the weight of links inside a cluster and restore
					// their connectivity
					this.weights.a(rows.d(j), rows.d(l), 0.0);
					this.weights.a(rows.d(l), rows.d(j), 0.0);
					connTemp.a(rows.d(j), rows.d(l),
							this.connectivity.a(rows.d(j), rows.d(l)));
					connTemp.a(rows.d(l), rows.d(j),
							this.connectivity.a(rows.d(j), rows.d(l)));
				}
			}
		}
		clusters = TensorOps.transposeOf(this.partition.a(newClust, null, 1.0, 0d, false, true));
		clusters = TensorOps.normalizeColumns(clusters);
		// Rows whose column-0 entry exceeds 1 are added to selected. selected is created only
		// once, so indices accumulate over repeated calls.
		for (int i = 0; i < clusters.g(); i++) {
			if (clusters.a(i, 0) > 1) {
				this.selected.a(i);
			}
		}
		this.setPartition(newClust);
		// No cluster exceeded maxSize, so the result is { 0, 0 }.
		if(minThresh==Double.MAX_VALUE){
			minThresh = 0;
			threshStep = 0;
			threshHigh = 0;
		}
		// A non-zero threshLow means the last pass restarted the threshold, so the value reached
		// before the restart is reported.
		if(threshLow>0){
			threshHigh = threshLow;
		}
		// The first element is one threshStep below the threshold reached.
		return new double[] {threshHigh - threshStep, minThresh };
	}

	/**
	 * Hierarchical clustering of the nodes based on shift-weighted distances
	 * 
	 * @return always { 0, 0 }
	 */
	public final double[] hierarchicalCluster() {
		d_2 clusters;
		// --- Initialisations ------------------------------------------------
		d_2 connTemp = this.connectivity.a();
		if (this.selected == null) {
			this.selected = new h();
		}
		d_2 distance = connTemp.a();
		// Distance Matrix
		String names[] = new String[connTemp.g()];
		for (int i = 0; i < connTemp.g(); i++) {
			names[i] = i + "";
			for (int j = i; j < connTemp.f(); j++) {
				// Distance is 1 minus the absolute ratio of connTemp.b(i, j) to the shift
				// difference. For example, 0.5 with shifts 3.0 and 1.0 gives 0.75. Equal shifts
				// give 0 on the diagonal and 1 elsewhere, and both triangles are written.
				if ((shifts[i] - shifts[j]) != 0) {
					distance.b(i, j, 1.0 - Math
							.abs(connTemp.b(i, j) / (shifts[i] - shifts[j])));
					distance.b(j, i, 1.0 - Math
							.abs(connTemp.b(i, j) / (shifts[i] - shifts[j])));
				} else {
					if (i == j) {
						distance.b(i, j, 0.0);
						distance.b(j, i, 0.0);
					} else {
						distance.b(i, j, 1.0000);
						distance.b(j, i, 1.0000);
					}
				}
			}
		}
		org.c.a.b_2 hc = new org.c.a.b_2();
		a_2 cn = hc.a(distance.d(), names,
				new d.a.a.a.g());
		// Cluster
		Vector clusterList = new Vector();
		collectClusters(cn, clusterList);
		this.clusterCount = clusterList.size();
		clusters = b_2.b.a(
				this.clusterCount, this.size);
		for (int i = 0; i < this.clusterCount; i++) {
			int[] row = (int[]) clusterList.get(i);
			for (int j = 0; j < this.size; j++) {
				// Membership codes are copied unchanged: 1 for a member, -1 for a graph neighbour,
				// 2 when set by collectClusters, 0 for absent.
				clusters.b(i, j, row[j]);
			}
		}
		this.setPartition(clusters);
		return new double[] { 0, 0 };
	}

	/**
	 * Collects the clusters of the tree below a node whose size, including
	 * their graph neighbours, does not exceed the maximum size
	 * 
	 * @param node
	 *            the tree node
	 * @param clusterList
	 *            receives one membership array per cluster
	 */
	private void collectClusters(final a_2 node,
			final Vector clusterList) {
		List children = (List) node.c();
		for (Iterator iter = children.iterator(); iter.hasNext();) {
			a_2 child = (a_2) iter.next();
			// A child passing this test is extended with its graph neighbours. Otherwise the
			// search descends into it.
			if (child.b() <= this.maxSize) {
				int[] alist = new int[this.size];
				markLeaves(child, alist);
				int count = 0;
				for (int i = 0; i < this.size; i++) {
					// Members are marked 1 and their unmarked graph neighbours -1, each counted
					// once. count is therefore members plus distinct neighbours.
					if (alist[i] == 1) {
						++count;
						for (int j = 0; j < this.size; j++) {
							if (this.graph.a(i, j) == 1) {
								if (alist[j] == 0) {
									alist[j] = -1;
									++count;
								}
							}
						}
					}
				}
				// If the neighbours push the total past maxSize, the search descends further
				// unless e() holds. In that case the node at d() is marked 2 and the array is
				// still kept.
				if (count > this.maxSize) {
					if (child.e()) {
						alist[Integer.parseInt(child.d())] = 2;
						clusterList.add(alist);
					} else {
						this.collectClusters(child, clusterList);
					}
				} else {
					clusterList.add(alist);
				}
			} else {
				this.collectClusters(child, clusterList);
			}
		}
	}

	/**
	 * Marks all leaves below a node (does not consider the graph environment)
	 * 
	 * @param node
	 *            the tree node
	 * @param alist
	 *            membership array, leaves are set to 1
	 */
	private void markLeaves(final a_2 node, final int[] alist) {
		if (node.e()) {
			// d() must parse as an int from 0 to size - 1, as the names given in
			// hierarchicalCluster do.
			alist[Integer.parseInt(node.d())] = 1;
		} else {
			List children = (List) node.c();
			for (Iterator iter = children.iterator(); iter.hasNext();) {
				a_2 child = (a_2) iter.next();
				markLeaves(child, alist);
			}
		}
	}

	/**
	 * Get the Weights value
	 * 
	 * @return the Weights value
	 */
	public final d_2 getWeights() {
		return weights;
	}

	/**
	 * Get the Selected value
	 * 
	 * @return the Selected value
	 */
	public final h getSelected() {
		return selected;
	}

	/**
	 * Set the MaxSize value
	 * 
	 * @param ms
	 *            the MaxSize value
	 */
	public final void setMaxSize(final int ms) {
		this.maxSize = ms;
	}

	/**
	 * Get the Reduced value
	 * 
	 * @return the Reduced value
	 */
	public final d_2 getReduced() {
		return reduced;
	}

	/**
	 * Set a new value for Reduced
	 * 
	 * @param r
	 *            The new reduced value
	 */
	public final void setReduced(final d_2 r) {
		this.partition = r.a();
		this.reduced = r;
	}

}
