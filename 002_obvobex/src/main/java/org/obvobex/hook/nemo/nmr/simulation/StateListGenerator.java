package org.obvobex.hook.nemo.nmr.simulation;

import cern.colt.list.DoubleArrayList;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.linalg.Blas;
import cern.colt.matrix.linalg.SeqBlas;
import org.obvobex.hook.math.util.MyMatrix;

/**
 * Results live in static fields, so each apply call replaces the previous ones and concurrent
 * calls share them. The getters return the last call's values.
 */
public abstract class StateListGenerator {

	private static DoubleMatrix2D xmm;

	private static IntArrayList[] stateClusterNumber;

	private static IntArrayList[] clusterStateNumber;

	private static DoubleMatrix2D clusterSlist[];

	private static DoubleMatrix2D stateList;

	private static int nStates;

	/**
	 * Needs the cluster list and nClusters set, with at least one cluster, because clusterSlist[0]
	 * is read unconditionally.
	 */
	public static void apply(SpinSystem spinsystem) {

		StateListGenerator.clusterSlist = new DoubleMatrix2D[spinsystem
				.getNClusters()];
		Blas sink = SeqBlas.seqBlas;

		MyMatrix matrixFactory = new MyMatrix(sink);

		for (int i = 0; i < spinsystem.getNClusters(); i++) {
			double nextSize = 1;
			for (int j = 0; j < spinsystem.getNspins(); j++) {
				if (spinsystem.getClustrerList().get(i, j) != 0) {
					nextSize = nextSize * spinsystem.getMultiplicity()[j];
				}
			}

			// to square the size needed from state matrix
			nextSize = nextSize * nextSize;

			// Rows are the squared product of the member multiplicities. Example: two spin-1/2
			// spins give (2 * 2)^2 = 16 rows, and a spin 1 with a spin 1/2 gives (3 * 2)^2 = 36.
			StateListGenerator.clusterSlist[i] = DoubleFactory2D.sparse.make(
					(int) nextSize, spinsystem.getNspins());

			// calculate all quantum numbers for this cluster
			IntArrayList x1 = new IntArrayList();
			DoubleArrayList y1 = new DoubleArrayList();
			(spinsystem.getClustrerList().viewRow(i)).getNonZeros(x1, y1);

			// create all possible structures and cat them
			DoubleMatrix2D tempStruct;
			int clusterLength = x1.size();
			for (int j = 0; j < clusterLength; j++) {
				DoubleMatrix2D left;
				DoubleMatrix2D right;

				// fill empty matrix with correct struct matrix
				if (j != 0) {
					int leftSize = 1;
					for (int k = 0; k < j; k++) {
						leftSize = leftSize
								* spinsystem.getMultiplicity()[x1.get(k)];
					}
					left = DoubleFactory2D.dense.make(leftSize * leftSize, 1, 1);
				} else {
					left = DoubleFactory2D.dense.make(1, 1, 1);
				}
				if (j != clusterLength - 1) {
					int rightSize = 1;
					for (int k = j + 1; k < clusterLength; k++) {
						rightSize = rightSize
								* spinsystem.getMultiplicity()[x1.get(k)];
					}
					right = DoubleFactory2D.dense.make(rightSize * rightSize, 1, 1);
				} else {
					right = DoubleFactory2D.dense.make(1, 1, 1);
				}

				// create state list for this spin
				tempStruct = DoubleFactory2D.dense.make((int) Math.pow(
						spinsystem.getMultiplicity()[x1.get(j)], 2), 1);
				// The Kronecker product with left and right repeats each index rightSize^2 times
				// and tiles the block leftSize^2 times, so the first cluster spin varies slowest.
				// Example for two spin-1/2 spins: spin 0 reads 0,0,0,0,1,1,1,1,... and spin 1
				// reads 0,1,2,3,0,1,2,3,...
				for (int k = 0; k < tempStruct.rows(); k++) {
					tempStruct.set(k, 0, k);
				}

				// full final state matrix for this spin
				tempStruct = matrixFactory.kron(matrixFactory.kron(left,
						tempStruct), right);
				// Starting at 1 leaves row 0 as created; every spin index there would be 0 anyway.
				for (int j2 = 1; j2 < tempStruct.rows(); j2++) {

					// add this state to this clusterSlist
					StateListGenerator.clusterSlist[i].set(j2, x1.get(j),
							tempStruct.get(j2, 0));

				}
			}
		}

		DoubleMatrix2D temp = clusterSlist[0];

		for (int i = 1; i < spinsystem.getNClusters(); i++) {
			temp = MyMatrix.vertcat(temp, clusterSlist[i]);
		}
		// States shared by several clusters, such as the all-zero one, keep only one row after
		// unique.
		StateListGenerator.stateList = MyMatrix.unique(temp);
		StateListGenerator.nStates = stateList.rows();

		// --------------------------------------------------
		// create extended statelists via kron product for all clusters

		StateListGenerator.xmm = DoubleFactory2D.sparse.make(nStates,
				spinsystem.getNClusters());

		StateListGenerator.stateClusterNumber = new IntArrayList[nStates];
		clusterStateNumber = new IntArrayList[spinsystem.getNClusters()];

		for (int i = 0; i < spinsystem.getNClusters(); i++) {
			// do kron product with cluster statelist
			DoubleMatrix2D clusterMatrix = matrixFactory.kron(spinsystem
					.getClustrerList().viewRow(i),
					DoubleFactory2D.dense.make(nStates, 1, 1));

			// keep only the spins of this cluster in the statelist
			DoubleMatrix2D cutstatelist = MyMatrix.times(stateList,
					clusterMatrix);
			DoubleMatrix2D summed = MyMatrix.sumRow(cutstatelist);
			DoubleMatrix2D summed2 = MyMatrix.sumRow(stateList);

			// Indices are never negative, so the row sum stays the same only if every nonzero
			// index lies inside cluster i; state j then belongs to cluster i. The all-zero state
			// belongs to every cluster.
			for (int j = 0; j < nStates; j++) {
				// find all rows that have unchanged sum
				if (summed.get(j, 0) == summed2.get(j, 0)) {
					// setzte diese an bestimmter position im cluster summary
					// list
					StateListGenerator.xmm.set(j, i, 1);
				}
			}

		}
		// create all other needed information about states2dm,clusters,connctivity

		DoubleArrayList y1 = new DoubleArrayList();

		// which state belongs to which clusters
		for (int i = 0; i < nStates; i++) {
			StateListGenerator.stateClusterNumber[i] = new IntArrayList();
			(StateListGenerator.xmm.viewRow(i)).getNonZeros(
					StateListGenerator.stateClusterNumber[i], y1);
		}

		// which cluster contains which states
		for (int i = 0; i < spinsystem.getNClusters(); i++) {
			StateListGenerator.clusterStateNumber[i] = new IntArrayList();
			(StateListGenerator.xmm.viewColumn(i)).getNonZeros(
					StateListGenerator.clusterStateNumber[i], y1);
		}

		// apply allocates new arrays on each call, so the spin system keeps these objects after
		// later calls.
		spinsystem.setXmm(StateListGenerator.xmm);
		spinsystem.setStateClusterNumber(StateListGenerator.stateClusterNumber);
		spinsystem.setClusterStateNumber(StateListGenerator.clusterStateNumber);
		spinsystem.setClusterSlist(StateListGenerator.clusterSlist);
		spinsystem.setStateList(StateListGenerator.stateList);
		spinsystem.setNStates(StateListGenerator.nStates);
	}

	/**
	 * @return the xmm
	 */
	public static DoubleMatrix2D getXmm() {
		return StateListGenerator.xmm;
	}

	/**
	 * @return the stateClusterNumber
	 */
	public static IntArrayList[] getStateClusterNumber() {
		return StateListGenerator.stateClusterNumber;
	}

	/**
	 * @return the clusterStateNumber
	 */
	public static IntArrayList[] getClusterStateNumber() {
		return StateListGenerator.clusterStateNumber;
	}

	/**
	 * @return the clusterSlist
	 */
	public static DoubleMatrix2D[] getClusterSlist() {
		return StateListGenerator.clusterSlist;
	}

	/**
	 * @return the stateList
	 */
	public static DoubleMatrix2D getStateList() {
		return StateListGenerator.stateList;
	}

	/**
	 * @return the nStates
	 */
	public static int getNStates() {
		return StateListGenerator.nStates;
	}
}
