package org.obvobex.hook.nemo.nmr.simulation;

import java.util.Enumeration;
import java.util.Vector;

import cern.colt.list.DoubleArrayList;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleFactory2D;
import org.obvobex.hook.math.util.MyMatrix;

/**
 * Basic spin system description
 */
@SuppressWarnings("rawtypes")
public class SpinSystem {

	private int nSpins;

	/**
	 * Per-spin multiplicity: 2 for spin 1/2, 3 for spin 1 and 4 for spin 3/2. StateListGenerator
	 * multiplies these to size each cluster's state list.
	 */
	private int[] multiplicity;

	/**
	 * Its length fixes nSpins in the three-argument constructor.
	 */
	double[] linearScalar;

	private double[] linearRank2;

	private DoubleMatrix2D bilinearScalar;

	private DoubleMatrix2D bilinearRank2;

	/**
	 * Holds the couplings cut out of the cluster structure by ensureClusterCapacity or
	 * forceCluster, and zero wherever a coupling was kept. Both methods replace it on every call.
	 */
	private DoubleMatrix2D removedJ;

	/**
	 * Holds 1 wherever bilinearScalar is nonzero and 0 elsewhere, as built by calcConMatrix.
	 */
	private DoubleMatrix2D conmatrix;

	/**
	 * One {row, column} int pair per nonzero conmatrix entry. setConmatrix rebuilds it and
	 * discards anything set through setConIndex.
	 */
	private Vector conIndex;

	private int nClusters; // number of clusters in cluster list

	/**
	 * One row per cluster and one column per spin, with nonzero entries marking membership.
	 * setClustrerList keeps nClusters equal to its row count.
	 */
	private DoubleMatrix2D clusterList;

	private DoubleMatrix2D fullClusterList;

	private static boolean initialized = false;

	private DoubleFactory2D matrixFactory;

	private DoubleMatrix2D xmm;

	private IntArrayList[] stateClusterNumber;

	private IntArrayList[] clusterStateNumber;

	/**
	 * Rows of the pre-cutting cluster list that ended up spread over more than one new cluster.
	 * ensureClusterCapacity and forceCluster only append to it, so entries from earlier calls
	 * remain.
	 */
	private IntArrayList indexSplit; // indices of clusters that have been split due

	// to cluster cutting

	private DoubleMatrix2D[] clusterSlist;

	private DoubleMatrix2D stateList;

	private int nStates;

	private Vector stateMatrices;

	private Vector lx;

	private Vector ly;

	private DoubleMatrix2D liuLx;

	private DoubleMatrix2D liuLy;

	private DoubleComplexMatrix2D lMatrix;

	private DoubleComplexMatrix2D pMatrix;
	
	private DoubleComplexMatrix2D pxMatrix;

	private DoubleComplexMatrix2D pyMatrix;

	// maximum cluster size
	private int maxClusterSize;

	private double REF;

	/**
	 * @return the rEF
	 */
	public double getREF() {
		return REF;
	}

	/**
	 * @param ref
	 *            the rEF to set
	 */
	public void setREF(double ref) {
		REF = ref;
	}

	public DoubleComplexMatrix2D getPx() {
		return pxMatrix;
	}
	
	public void setPx(DoubleComplexMatrix2D px) {
		this.pxMatrix = px;
	}
	
	public DoubleComplexMatrix2D getPy() {
		return pyMatrix;
	}
	
	public void setPy(DoubleComplexMatrix2D py) {
		this.pyMatrix = py;
	}

	public DoubleMatrix2D getLiuLx() {
		return liuLx;
	}

	public void setLiuLx(DoubleMatrix2D liuLx) {
		this.liuLx = liuLx;
	}

	public DoubleMatrix2D getLiuLy() {
		return liuLy;
	}

	public void setLiuLy(DoubleMatrix2D liuLy) {
		this.liuLy = liuLy;
	}

	public Vector getLx() {
		return this.lx;
	}

	public Vector getLy() {
		return this.ly;
	}

	public void setLx(Vector l) {
		this.lx = l;
	}

	public void setLy(Vector l) {
		this.ly = l;
	}

	public DoubleComplexMatrix2D getP() {
		return this.pMatrix;
	}

	public void setP(DoubleComplexMatrix2D p) {
		this.pMatrix = p;
	}

	public DoubleComplexMatrix2D getL() {
		return this.lMatrix;
	}

	public void setL(DoubleComplexMatrix2D l) {
		this.lMatrix = l;
	}

	public Vector getStateMatrices() {
		return this.stateMatrices;
	}

	public void setStateMatrices(Vector stateMatrix) {
		this.stateMatrices = stateMatrix;
	}

	public int getNStates() {
		return this.nStates;
	}

	public void setNStates(int nStates) {
		this.nStates = nStates;
	}

	public DoubleMatrix2D getXmm() {
		return this.xmm;
	}

	public void setXmm(DoubleMatrix2D xmm) {
		this.xmm = xmm;
	}

	public IntArrayList[] getStateClusterNumber() {
		return this.stateClusterNumber;
	}

	public void setStateClusterNumber(IntArrayList[] stateClusterNumber) {
		this.stateClusterNumber = stateClusterNumber;
	}

	public IntArrayList[] getClusterStateNumber() {
		return this.clusterStateNumber;
	}

	public void setClusterStateNumber(IntArrayList[] clusterStateNumber) {
		this.clusterStateNumber = clusterStateNumber;
	}

	public DoubleMatrix2D[] getClusterSlist() {
		return this.clusterSlist;
	}

	public void setClusterSlist(DoubleMatrix2D[] clusterSlist) {
		this.clusterSlist = clusterSlist;
	}

	public DoubleMatrix2D getStateList() {
		return this.stateList;
	}

	public void setStateList(DoubleMatrix2D stateList) {
		this.stateList = stateList;
	}

	/**
	 * 
	 * Basic constructor for SpinSystem
	 * 
	 * @param multiplicity
	 *            an int[] array that contains the multiplicity for each spin 2
	 *            -> Spin 1/2 3 -> Spin 1 4 -> Spin 3/2
	 * @param linearScalar
	 *            an double[] array that contains the linear scalar coupling
	 *            constants the constant for spin 1 is zero
	 * @param bilinearScalar
	 *            a matrix with the bilinear scalar coupling
	 *            constants upper triangle needs to be zero!
	 */
	public SpinSystem(int[] multiplicity, double[] linearScalar,
			DoubleMatrix2D bilinearScalar) {

		this.multiplicity = multiplicity;
		this.linearScalar = linearScalar;
		// nSpins comes from linearScalar alone. multiplicity therefore needs at least nSpins
		// entries, and bilinearScalar needs at least nSpins rows and columns.
		this.nSpins = linearScalar.length;
		this.linearRank2 = new double[nSpins];
		this.matrixFactory = DoubleFactory2D.sparse;
		this.bilinearScalar = bilinearScalar;
		this.bilinearRank2 = matrixFactory.make(nSpins, nSpins);

		// Must run after matrixFactory and nSpins are assigned, because calcConMatrix uses both.
		this.setConmatrix(calcConMatrix(this.bilinearScalar));

	}

	/**
	 * Leaves matrixFactory null, so calcConMatrix and clusterGenerator cannot run on an instance
	 * built this way.
	 */
	public SpinSystem() {
		return;
	}

	/**
	 * Marks every nonzero input entry with 1, whatever its sign, and reads only the first nSpins
	 * rows and columns.
	 */
	public DoubleMatrix2D calcConMatrix(DoubleMatrix2D input) {
		DoubleMatrix2D conmat = this.matrixFactory.make(this.nSpins,
				this.nSpins);
		for (int i = 0; i < this.nSpins; i++) {
			for (int j = 0; j < this.nSpins; j++) {
				if (input.get(i, j) != 0) {
					conmat.set(i, j, 1);
				}
			}
		}
		return conmat;
	}

	/**
	 * @param input
	 *            takes a connectivity matrix as argument
	 * @return a DoubleMatrix2D where each row represents a cluster
	 */
	public DoubleMatrix2D fullClusterGenerator(DoubleMatrix2D input) {
		// Splits the spins into connected groups. A spin joins only through nonzero entries of its
		// own row, so the matrix is read as given and not symmetrised. Example: in a symmetric
		// three-spin matrix where only spins 0 and 1 are coupled, the rows are [1,1,0] and
		// [0,0,1]. The do-while runs at least once, so the input needs at least one row.
		IntArrayList unprocessed = new IntArrayList();
		Vector clusters = new Vector();
		for (int i = 0; i < input.rows(); i++) {
			unprocessed.add(i);
		}
		int counter = 0;

		do {
			counter++;
			IntArrayList cluster = new IntArrayList();
			this.collectCluster(unprocessed.get(0), cluster, unprocessed, input);
			clusters.add(clusters.size(), cluster);
		} while (unprocessed.size() > 0);

		// counter equals the number of collected clusters, and each gets one output row.
		DoubleMatrix2D clusterList = DoubleFactory2D.sparse.make(counter,
				input.rows());
		Enumeration enu = clusters.elements();
		int clusterCounter2 = 0;
		while (enu.hasMoreElements()) {
			IntArrayList temp = (IntArrayList) enu.nextElement();
			for (int i = 0; i < temp.size(); i++) {
				clusterList.set(clusterCounter2, temp.get(i), 1);
			}
			clusterCounter2++;
		}

		return clusterList;
	}

	/**
	 * a recursive method to collect a cluster of connected spins
	 * 
	 * @param p
	 *            the current spin index
	 * @param cluster
	 *            the current cluster content
	 * @param unprocessed
	 *            the list of spins that are not yet processed
	 * @param connectivity
	 *            the com matrix
	 */
	private void collectCluster(int p, IntArrayList cluster, IntArrayList unprocessed,
			DoubleMatrix2D connectivity) {
		// The spin is removed before recursing, so the contains check below never revisits it.
		// Recursion depth can reach the cluster size.
		int getThis = unprocessed.indexOf(p);
		cluster.add(p);
		unprocessed.remove(getThis);
		IntArrayList nextlevel = new IntArrayList();
		DoubleArrayList dummy = new DoubleArrayList();
		(connectivity.viewRow(p)).getNonZeros(nextlevel, dummy);
		int nextsize = nextlevel.size();
		for (int i = 0; i < nextsize; i++) {
			if (unprocessed.contains(nextlevel.get(i))) {
				this.collectCluster(nextlevel.get(i), cluster, unprocessed,
						connectivity);
			}
		}
	}

	/**
	 * @param level
	 *            the largest cluster size to calculate
	 * @return a DoubleMatrix2d with all clusters of the largest size
	 * @throws CloneNotSupportedException
	 */
	public DoubleMatrix2D clusterGenerator(int level)
			throws CloneNotSupportedException {

		// variables
		int nSpins = this.nSpins;
		// Starts from one cluster per spin. Each of the level - 1 passes extends every cluster by
		// one coupled spin, so clusters end with at most level spins. The result is returned
		// without touching the clusterList field; only nClusters is updated.
		DoubleMatrix2D conmatrix = this.conmatrix;
		int newRowCounter;

		DoubleMatrix2D clusterList = this.matrixFactory.make(nSpins, nSpins);
		clusterList = this.matrixFactory.identity(nSpins);

		DoubleArrayList tempList2 = new DoubleArrayList();

		for (int i = 1; i <= level - 1; i++) {

			// step1 calculate all cluster partners
			DoubleMatrix2D box = clusterList.zMult(conmatrix, null, 1, 1,
					false, false);

			for (int j = 0; j < box.rows(); j++) {
				for (int k = 0; k < box.columns(); k++) {
					// Binarise the partner counts, then clear spins already in the cluster so only
					// new partners remain.
					if (box.get(j, k) > 0) {
						box.set(j, k, 1);
					}

					if (clusterList.get(j, k) > 0) {
						box.set(j, k, 0);
					}
				}
			}

			// step 2 make unique

			// step 2.1 calculate new size of array
			newRowCounter = box.cardinality();

			// step 2.2 fill array
			DoubleMatrix2D oldClisterList = clusterList;
			// The new row count is one row per new partner plus one for each cluster with no
			// partner. Example: {0} coupled to 1 and 2 gives {0,1} and {0,2}, while an uncoupled
			// {3} is copied as is.
			DoubleMatrix2D checkzero = MyMatrix.sumRow(box);
			for (int j = 0; j < checkzero.rows(); j++) {
				if (checkzero.get(j, 0) == 0) {
					newRowCounter++;
				}
			}
			clusterList = this.matrixFactory.make(newRowCounter, nSpins);
			newRowCounter = 0;
			for (int j = 0; j < oldClisterList.rows(); j++) {

				IntArrayList tempList = new IntArrayList();
				box.viewRow(j).getNonZeros(tempList, tempList2);

				// if no neighbor than just copy
				if (tempList.size() == 0) {
					for (int k = 0; k < oldClisterList.columns(); k++) {
						clusterList.set(newRowCounter, k, oldClisterList.get(j,
								k));
					}
					newRowCounter++;
				} else {
					for (int k = 0; k < tempList.size(); k++) {
						for (int l = 0; l < nSpins; l++) {
							clusterList.set(newRowCounter, l, oldClisterList.get(
									j, l));
						}
						clusterList.set(newRowCounter, tempList.get(k), 1);
						newRowCounter++;
					}
				}
			}

			// The same cluster can be reached from different rows, such as {0,1} from {0} and from
			// {1}, so rows are made unique after each pass.
			clusterList = MyMatrix.uniqueSparce(clusterList);
		}

		DoubleMatrix2D output = MyMatrix.logical(clusterList);
		this.nClusters = output.rows();
		return output;

	}

	/**
	 * @return the number of clusters
	 */
	public int getNClusters() {
		return this.nClusters;
	}

	/**
	 * @return the number of spins
	 */
	public int getNspins() {
		return this.nSpins;
	}

	/**
	 * @param nSpins
	 *            : the number of spins to set
	 */
	public void setNspins(int nSpins) {
		this.nSpins = nSpins;
	}

	/**
	 * @return the multiplicity
	 */
	public int[] getMultiplicity() {
		return this.multiplicity;
	}

	/**
	 * @param multiplicity
	 *            the multiplicity to set
	 */
	public void setMultiplicity(int[] multiplicity) {
		this.multiplicity = multiplicity;
	}

	/**
	 * @return the linearScalar
	 */
	public double[] getLinearScalar() {
		return this.linearScalar;
	}

	/**
	 * @param linearScalar
	 *            the linearScalar to set
	 */
	public void setLinearScalar(double[] linearScalar) {
		this.linearScalar = linearScalar;
	}

	/**
	 * @return the linearRank2
	 */
	public double[] getLinearRank2() {
		return this.linearRank2;
	}

	/**
	 * @param linearRank2
	 *            the linearRank2 to set
	 */
	public void setLinearRank2(double[] linearRank2) {
		this.linearRank2 = linearRank2;
	}

	/**
	 * @return the bilinearScalar
	 */
	public DoubleMatrix2D getBilinearScalar() {
		return this.bilinearScalar;
	}

	/**
	 * @param bilinearScalar
	 *            the bilinearScalar to set
	 */
	public void setBilinearScalar(DoubleMatrix2D bilinearScalar) {
		this.bilinearScalar = bilinearScalar;
	}

	/**
	 * @return the bilinearRank2
	 */
	public DoubleMatrix2D getBilinearRank2() {
		return this.bilinearRank2;
	}

	/**
	 * @param bilinearRank2
	 *            the bilinearRank2 to set
	 */
	public void setBilinearRank2(DoubleMatrix2D bilinearRank2) {
		this.bilinearRank2 = bilinearRank2;
	}

	/**
	 * @return the conmatrix
	 */
	public DoubleMatrix2D getConmatrix() {
		return this.conmatrix;
	}

	/**
	 * @param conmatrix
	 *            the conmatrix to set
	 */
	public void setConmatrix(DoubleMatrix2D conmatrix) {
		this.conIndex = new Vector();
		IntArrayList temp1 = new IntArrayList();
		IntArrayList temp2 = new IntArrayList();
		DoubleArrayList temp3 = new DoubleArrayList();

		conmatrix.getNonZeros(temp1, temp2, temp3);
		for (int i = 0; i < temp3.size(); i++) {
			int[] conRowCol = new int[2];
			conRowCol[0] = temp1.get(i);
			conRowCol[1] = temp2.get(i);
			this.conIndex.addElement(conRowCol);
		}
		this.conmatrix = conmatrix;
	}

	/**
	 * @return the conIndex
	 */
	public Vector getConIndex() {
		return this.conIndex;
	}

	/**
	 * @param conIndex
	 *            the conIndex to set
	 */
	public void setConIndex(Vector conIndex) {
		this.conIndex = conIndex;
	}

	/**
	 * @return the clustrerList
	 */
	public DoubleMatrix2D getClustrerList() {
		return this.clusterList;
	}

	/**
	 * @param clustrerList
	 *            the clustrerList to set
	 */
	public void setClustrerList(DoubleMatrix2D clustrerList) {
		this.clusterList = clustrerList;
		this.nClusters = this.clusterList.rows();
	}


	/**
	 * Cuts couplings until no cluster has more than maxClusterSize spins, then restores the
	 * couplings inside each final cluster. Spin j of a pair may lose a coupling only when the
	 * pair's ratio is below the current maxRatio and no finite ratio in row j exceeds minRatio.
	 * The loop ends only once every cluster fits. Returns {threshold, minRatio}; the thisone
	 * argument is never read.
	 */
	public double[] ensureClusterCapacity(SpinSystem thisone, double maxRatio) {

		// cuts couplings until no cluster exceeds the maximum cluster size

		// find max ratios for all spins;

		double senseMin = maxRatio;

		// start with all clusters

		DoubleMatrix2D testCluster = this.getClustrerList().copy();
		IntArrayList index = new IntArrayList();
		DoubleArrayList index2 = new DoubleArrayList();

		DoubleMatrix2D J = this.getBilinearScalar().copy();
		if (this.indexSplit == null) {
			this.indexSplit = new IntArrayList();
		}

		boolean OK = false;

		// Reset on every call, so cuts from earlier calls are discarded.
		this.removedJ = this.getBilinearScalar().like();
		DoubleMatrix2D dummy = J.copy();
		dummy.forEachNonZero(new JRatioFunction(this));
		DoubleMatrix2D JRatio = dummy;

		// test array to check for viable cluster cutting
		double maxi[];
		double senseStep;
		double ratioStep = 0;
		double remember = 0;

		double minRatio = Double.MAX_VALUE;
		double maxRatio2 = Double.MIN_VALUE;

		// The ratio range is taken only from spins in clusters that are too large.
		for (int i = 0; i < testCluster.rows(); i++) {
			testCluster.viewRow(i).getNonZeros(index, index2);
			if (index2.size() > this.maxClusterSize) {

				maxi = new double[index2.size()];
				for (int j = 0; j < index2.size(); j++) {
					DoubleMatrix1D dum3 = JRatio.viewRow(index.get(j));
					maxi[j] = Double.MIN_VALUE;
					for (int k = 0; k < dum3.size(); k++) {
						if (dum3.get(k) > maxi[j]
								&& dum3.get(k) != Double.POSITIVE_INFINITY) {
							maxi[j] = dum3.get(k);
						}
					}

				}
				for (int k = 0; k < maxi.length; k++) {
					if (minRatio > maxi[k]) {
						minRatio = maxi[k];
					}
					if (maxRatio2 < maxi[k]) {
						maxRatio2 = maxi[k];
					}
				}
			}

		}
		// Widens the top by 1% so the largest ratio lies strictly below it.
		maxRatio2 = maxRatio2 * 1.01;

		// Example: ratios from 2 to 10 give maxRatio2 10.1, senseStep (10.1 - 2) / 50 = 0.162 and
		// ratioStep 0.101.
		senseStep = (maxRatio2 - minRatio) / 50;
		ratioStep = maxRatio2 / 100;

		// main cluster finding loop

		while (!OK) {
			OK = true;
			IntArrayList hasDefectiveCluster = new IntArrayList();
			hasDefectiveCluster.clear();
			dummy = testCluster.copy();
			for (int i = 0; i < testCluster.rows(); i++) {
				testCluster.viewRow(i).getNonZeros(index, index2);
				if (index2.size() > this.maxClusterSize) {
					hasDefectiveCluster.add(i);
					OK = false;
					// check here if cluster can be lowered by removing single
					// spin

					int tested = index2.size();
					// tested counts down from the cluster size, allowing at most that many cuts
					// per cluster in one pass.
					for (int j = 0; j < index2.size(); j++) {
						for (int k = j + 1; k < index2.size(); k++) {

							// first test if there is a connection for spins
							if (J.get(index.get(j), index.get(k)) != 0
									&& JRatio.get(index.get(j), index.get(k)) < maxRatio
									&& tested > 0) {
								boolean foundJ = true;
								for (int l = 0; l < JRatio.columns(); l++) {
									if (JRatio.get(index.get(j), l) != Double.POSITIVE_INFINITY
											&& JRatio.get(index.get(j), l) > minRatio) {
										foundJ = false;
									}
								}

								if (foundJ) {
									// Both orientations are recorded and zeroed so that J and
									// removedJ stay symmetric.
									this.removedJ.set(index.get(j), index
											.get(k), J
											.get(index.get(j), index.get(k)));
									this.removedJ.set(index.get(k), index
											.get(j), J
											.get(index.get(j), index.get(k)));
									J.set(index.get(j), index.get(k), 0);
									J.set(index.get(k), index.get(j), 0);
									tested--;
								}
							}
						}
					}

				}
			}
			if (!OK) {
				// re-cluster every time J is changed
				testCluster = this.fullClusterGenerator(this.calcConMatrix(J));

				// For each original cluster, fragments that overlap it are merged pairwise when
				// their combined size fits and some pair of their spins has a nonzero ratio. The
				// absorbed row is zeroed and marked -1 so it is not merged again. Zero rows are
				// dropped after the loop.
				for (int l = 0; l < this.getClustrerList().rows(); l++) {

					// check if this cluster is now build from smaller clusters

					DoubleMatrix1D thisClusterRow = this.getClustrerList()
							.viewRow(l);

					DoubleMatrix2D tempCluster = testCluster;

					DoubleMatrix1D tempRow;
					// check if bigger cluster can be build
					// step 1 check if a cluster contains this spin
					IntArrayList foundClusters = new IntArrayList();
					boolean spinFound;
					// search for cluster with this spin
					// step 1: has to include this cluster
					// step 2 include this cluster completely
					for (int j = 0; j < tempCluster.rows(); j++) {
						tempRow = tempCluster.viewRow(j);
						IntArrayList rowIndex = new IntArrayList();
						tempRow.getNonZeros(rowIndex, new DoubleArrayList());
						int tempSize = rowIndex.size();
						spinFound = false;
						for (int k = 0; k < tempSize; k++) {
							if (thisClusterRow.get(rowIndex.get(k)) > 0) {
								spinFound = true;
								break;
							}
						}
						if (spinFound) {
							foundClusters.add(j);
						}
					}

					if (foundClusters.size() > 1) {
						// find clusters that could be merged
						for (int i = 0; i < foundClusters.size(); i++) {
							for (int j = i + 1; j < foundClusters.size(); j++) {
								if (foundClusters.get(j) != -1
										&& foundClusters.get(i) != -1) {
									if ((testCluster.viewRow(foundClusters.get(i))
											.cardinality() + testCluster.viewRow(
											foundClusters.get(j))
											.cardinality()) <= this
											.getMaxClusterSize()) {
										IntArrayList indexi = new IntArrayList();
										IntArrayList indexj = new IntArrayList();
										DoubleArrayList dummy2 = new DoubleArrayList();
										testCluster
												.viewRow(foundClusters.get(i))
												.getNonZeros(indexi, dummy2);
										testCluster
												.viewRow(foundClusters.get(j))
												.getNonZeros(indexj, dummy2);
										boolean clusterOverlap = false;
										for (int s = 0; s < indexj.size(); s++) {
											for (int t = 0; t < indexi.size(); t++) {
												// if there is a bond than there
												// should be an overlap
												if (JRatio.get(indexi.get(t),
														indexj.get(s)) != 0) {
													// Setting the loop counters to their limits leaves
													// both loops at the first coupling found.
													clusterOverlap = true;
													t = indexi.size();
												}
												if (clusterOverlap) {
													s = indexj.size();
												}
											}
										}

										if (clusterOverlap) {

											for (int p = 0; p < testCluster
													.columns(); p++) {
												testCluster.set(foundClusters
														.get(i), p, testCluster
														.get(
																foundClusters
																		.get(j),
																p)
														+ testCluster
																.get(
																		foundClusters
																				.get(i),
																		p));
												testCluster
														.set(
																foundClusters
																		.get(j),
																p, 0);
											}
											foundClusters.set(j, -1);
										}
									}
								}
							}
						}

					} // end of cluster joining

				}
			}
			// Raises the cut threshold each pass. Once it reaches minRatio, it restarts from the
			// caller's value and minRatio rises by senseStep, which admits more spins.
			maxRatio += ratioStep;
			remember = 0;
			if (maxRatio >= minRatio) {
				remember = maxRatio;
				maxRatio = senseMin;
				minRatio += senseStep;
			}
		}

		DoubleMatrix2D newClusterList;
		// Keeps only non-empty rows. Example: rows [1,1,0], [0,0,0] and [0,0,1] leave two rows.
		DoubleMatrix2D checkthis = MyMatrix.sumRow(testCluster);
		checkthis.viewColumn(0).getNonZeros(index, index2);
		newClusterList = DoubleFactory2D.sparse.make(index2.size(),
				testCluster.columns());
		IntArrayList x1 = new IntArrayList();
		IntArrayList y1 = new IntArrayList();
		DoubleArrayList z1 = new DoubleArrayList();
		testCluster.getNonZeros(x1, y1, z1);
		int posz = 0;
		for (int y = 0; y < testCluster.rows(); y++) {
			if (checkthis.get(y, 0) > 0) {
				for (int x = 0; x < testCluster.columns(); x++) {
					newClusterList.set(posz, x, testCluster.get(y, x));
				}
				posz++;
			}
		}

		testCluster = newClusterList;

		// Couplings between spins that ended up in the same cluster are taken back out of
		// removedJ. J is local, so only removedJ carries the result out.
		for (int i = 0; i < testCluster.rows(); i++) {
			testCluster.viewRow(i).getNonZeros(index, index2);
			for (int j = 0; j < index2.size(); j++) {
				for (int k = j + 1; k < index2.size(); k++) {
					this.removedJ.set(index.get(j), index.get(k), 0);
					this.removedJ.set(index.get(k), index.get(j), 0);
					J.set(index.get(j), index.get(k), this.getBilinearScalar()
							.get(index.get(j), index.get(k)));
					J.set(index.get(k), index.get(j), this.getBilinearScalar()
							.get(index.get(j), index.get(k)));
				}
			}
		}

		// check if all orig. clusters are in new cluster list

		checkthis = MyMatrix.sumRow(MyMatrix.logical(this.getClustrerList()
				.zMult(testCluster, null, 1, 0, false, true)));

		// An original cluster counted in more than one new cluster is recorded as split.
		for (int i = 0; i < checkthis.rows(); i++) {

			if (checkthis.get(i, 0) > 1) {
				this.indexSplit.add(i);
			}
		}

		this.setClustrerList(testCluster);
		// minRatio is still Double.MAX_VALUE only when no cluster was too large, and then zeros
		// are reported.
		if (minRatio == Double.MAX_VALUE) {
			minRatio = 0;
			ratioStep = 0;
			maxRatio = 0;
		}
		// remember holds the threshold from just before a restart, so the restarted value is not
		// the one reported.
		if (remember > 0) {
			maxRatio = remember;
		}
		// maxRatio was stepped once after the last pass, so ratioStep is taken back off.
		double[] help = { maxRatio - ratioStep, minRatio };
		return help;
	}

	/**
	 * @return the removedJ
	 */
	public DoubleMatrix2D getRemovedJ() {
		return this.removedJ;
	}

	/**
	 * @param removedJ
	 *            the removedJ to set
	 */
	public void setRemovedJ(DoubleMatrix2D removedJ) {
		this.removedJ = removedJ;
	}

	/**
	 * @return the indexSplit
	 */
	public IntArrayList getIndexSplit() {
		return this.indexSplit;
	}

	/**
	 * @param indexSplit
	 *            the indexSplit to set
	 */
	public void setIndexSplit(IntArrayList indexSplit) {
		this.indexSplit = indexSplit;
	}

	/**
	 * @param maxClusterSize
	 *            the maxClusterSize to set
	 */
	public void setMaxClusterSize(int maxClusterSize) {
		this.maxClusterSize = maxClusterSize;
	}

	/**
	 * @return the maxClusterSize
	 */
	public int getMaxClusterSize() {
		return this.maxClusterSize;
	}

	/**
	 * @return the fullClusterList
	 */
	public DoubleMatrix2D getFullClusterList() {
		return this.fullClusterList;
	}

	/**
	 * @param fullClusterList
	 *            the fullClusterList to set
	 */
	public void setFullClusterList(DoubleMatrix2D fullClusterList) {
		// clusterList gets a copy, so later cutting leaves fullClusterList unchanged.
		this.clusterList = fullClusterList.copy();
		this.nClusters = this.clusterList.rows();
		this.fullClusterList = fullClusterList;
	}

	/**
	 * Imposes the clusters given as rows of directInput. Any coupling between two spins that share
	 * no row is moved from J to removedJ. J is local, so removedJ is the only effect on couplings.
	 * Also records split original clusters and replaces the cluster list.
	 */
	public void forceCluster(DoubleMatrix2D directInput) {
		DoubleMatrix2D checkMatrix = this.getBilinearScalar().like();
		DoubleMatrix2D J = this.getBilinearScalar().copy();
		if (this.indexSplit == null) {
			this.indexSplit = new IntArrayList();
		}
		IntArrayList index = new IntArrayList();
		IntArrayList index2 = new IntArrayList();
		DoubleArrayList index3 = new DoubleArrayList();
		directInput.getNonZeros(index, index2, index3);

		this.removedJ = this.getBilinearScalar().like();
		for (int i = 0; i < directInput.rows(); i++) {
			// get cluster nr i
			DoubleMatrix1D temp = directInput.viewRow(i);
			temp.getNonZeros(index2, index3);

			for (int k = 0; k < index2.size(); k++) {
				// l starts at k, so each spin is also marked as paired with itself.
				for (int l = k; l < index2.size(); l++) {
					checkMatrix.set(index2.get(k), index2.get(l), 1);
					checkMatrix.set(index2.get(l), index2.get(k), 1);
				}
			}
		}
		J.getNonZeros(index, index2, index3);

		for (int i = 0; i < index3.size(); i++) {
			if (checkMatrix.get(index.get(i), index2.get(i)) == 0) {
				J.set(index.get(i), index2.get(i), 0);
				// Only the entry found is moved, so removedJ is symmetric only if bilinearScalar
				// is.
				this.removedJ.set(index.get(i), index2.get(i), index3.get(i));
			}
		}

		DoubleMatrix2D logTest1 = MyMatrix.sumRow(MyMatrix.logical(this
				.getClustrerList().zMult(directInput, null, 1, 0, false,
						true)));

		for (int i = 0; i < logTest1.rows(); i++) {

			if (logTest1.get(i, 0) > 1) {
				this.indexSplit.add(i);
			}
		}
		this.setClustrerList(directInput);
	}
}
