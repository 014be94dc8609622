/*
 * For each row of the system's row map, up to the spin count, the code builds that cluster's
 * operator from the shifted offsets and diagonalizes it. It then picks the transitions reached
 * through the raising operator. Transitions of equal energy have their squared amplitudes summed,
 * nearby energies are merged, and a cosine/sine series over order time points is added into
 * hamiltonian and overlap with a cluster weight. Spins with cross couplings get extra passes whose
 * signals are modulated by cosines of their coupling values. A final envelope damps both series.
 */
package org.obvobex.hook;

/**
 * SpectrumSynthesizer simulates the NMR spectrum of a spin system.
 */
public final class SpectrumSynthesizer extends PropagatorBase {
	public SpectrumSynthesizer() {
	}

	public SpectrumSynthesizer(SpinSystem spinSystem, double lowerBound,
			double upperBound, double sigma, int order, OperatorSolver Jmol) {
		super(spinSystem, lowerBound, upperBound, sigma, order, Jmol);
	}

	protected final void simulate() {
		SpinOperatorBuilder operatorBuilder = new SpinOperatorBuilder(engine);
		System.currentTimeMillis();
		KernelOwner ops = new KernelOwner(engine);
		double d, d0;

		d = 3.141592653589793 / Math.abs(upperBound - lowerBound);
		d0 = d * 2.0;
		// (lowerBound + upperBound) - 2 * lowerBound equals upperBound - lowerBound, so bounds 1
		// and 5 add 4 to every offset. The array is changed in place and buildOperator reads it,
		// so each call to simulate shifts the offsets again.
		for (int i = 0; i < system.getOffsets().length; i++)
			system.getOffsets()[i] = system.getOffsets()[i]
					+ (lowerBound + upperBound) - 2.0 * lowerBound;
		scale = d0;
		count = order;
		width = scale * count;
		hamiltonian = MatrixFactory.dense.create(order, 1);
		overlap = MatrixFactory.dense.create(order, 1);

		IndexList indexI = new IndexList(), indexJ = new IndexList();
		IndexList b2 = new IndexList(), b3 = new IndexList();
		IndexList b4 = new IndexList(), b5 = new IndexList();

		ClusterRange clusterRange = new ClusterRange();
		ClusterRange clusterRange2 = new ClusterRange();
		ClusterRange clusterRange3 = new ClusterRange();

		Matrix groupMap = system.getGroupMap().copy();
		IndexList groups = system.getIndexList();
		IndexList couplingRows = new IndexList();
		IndexList couplingColumns = new IndexList();
		IndexList crossRows = new IndexList();
		ClusterRange couplingValues = new ClusterRange();
		Matrix crossCoupling = system.getCrossCoupling();
		system.getCoupling().nonzeros(couplingRows, couplingColumns, couplingValues);
		crossCoupling.nonzeros(crossRows, couplingColumns, couplingValues);
		for (int j2 = 0; j2 < system.getSpinCount(); j2++) {
		}
		for (int index2 = 0; index2 < system.getSpinCount(); index2++) {

			SparseRow sparseRow = system.getRowMap().getRow(index2);
			sparseRow.nonzeros(indexI, clusterRange);
			// spinList keeps the cluster's spins because indexI is reused below for transition
			// indices.
			IndexList spinList = indexI.copy();
			ComplexMatrix eig = operatorBuilder.buildOperator(system, index2);
			int index1 = eig.getSize();
			System.currentTimeMillis();
			Eigensolver eigensolver = new Eigensolver(eig.getReal());
			System.currentTimeMillis();
			Matrix eigenVectors = eigensolver.vectors();
			SparseRow eigenValues = VectorFactory.vectors.create(eigenVectors.getSize());

			for (int i = 0; i < eigenVectors.getSize(); i++) {
				eigenValues.set(i, eigenVectors.getUnchecked(i, i));
			}
			Matrix m = MatrixFactory.sparse.create(index1, index1);
			// weight is 2 raised to the number of spins outside this cluster; with a spin total of
			// 5 and 3 spins here it is 4.
			double weight = Math.pow(2.0, system.getSpinTotal() - indexI.size());
			int index3 = 0;
			boolean focus = false;
			// find the first group that contains one of the spins of this row
			for (int group = 0; group < groups.size() && !focus; group++) {
				SparseRow spcB = groupMap.getRow(groups.get(group));
				IndexList spins = new IndexList();
				sparseRow.nonzeros(spins, new ClusterRange());
				int size = spins.size();
				boolean found = false;
				for (int k = 0; k < size; k++) {
					if (spcB.get(spins.get(k)) > 0.0) {
						found = true;
						break;
					}
				}
				if (found) {
					focus = true;
					index3 = groups.get(group);
				}
			}
			int dim2 = spinList.size();
			boolean zFlag = false;
			IndexList spinList1 = new IndexList();
			// Embeds each spin's raising factor between blocks sized by the dimensions before and
			// after it, and adds it to m with coefficient spin index + 1. The coefficient is
			// negated when the spin has cross couplings, and those negative labels go to
			// spinList1, so spin 3 with cross couplings contributes -4.
			for (int i = 0; i < dim2; i++) {
				SpinFactors jSpinFactors = new SpinFactors(
						system.getDimensions()[spinList.get(i)]);
				Matrix left, right;
				if (i != 0) {
					int k = 1;
					for (int tempIndex = 0; tempIndex < i; tempIndex++)
						k *= system.getDimensions()[spinList.get(tempIndex)];
					left = MatrixFactory.sparse.create(k);
				} else
					left = MatrixFactory.sparse.create(1);
				if (i != dim2 - 1) {
					int k = 1;
					for (int tempIndex = i + 1; tempIndex < dim2; tempIndex++)
						k *= system.getDimensions()[spinList.get(tempIndex)];
					right = MatrixFactory.sparse.create(k);
				} else
					right = MatrixFactory.sparse.create(1);
				Matrix raisingTerm = KernelOwner.kron(KernelOwner.kron(left,
						jSpinFactors.raising), right);
				if (crossCoupling.getRow(spinList.get(i)).nonzeroCount() == 0) {
					engine.accumulate(spinList.get(i) + 1, raisingTerm, m);
				} else {
					engine.accumulate(-(spinList.get(i) + 1), raisingTerm, m);
					spinList1.add(-(spinList.get(i) + 1));
				}
			}
			m.nonzeros(b4, b5, clusterRange3);
			// raisingRows gathers, for each positive entry of m, the row of eigensolver.values()
			// it points at; allRows adds the negative entries as well. transitions therefore
			// covers plain spins and allTransitions covers every spin of the cluster.
			Matrix raisingRows = MatrixFactory.sparse.create(index1, index1);
			for (int i = 0; i < clusterRange3.size(); i++) {
				if (clusterRange3.get(i) > 0.0) {
					raisingRows.getRow(b4.get(i)).assign(
							eigensolver.values().getRow(b5.get(i)), MatrixFunctions.plus);
				}
			}
			Matrix allRows = raisingRows.copy();
			for (int i = 0; i < clusterRange3.size(); i++) {
				if (clusterRange3.get(i) < 0.0)
					allRows.getRow(b4.get(i)).assign(
							eigensolver.values().getRow(b5.get(i)), MatrixFunctions.plus);
			}
			Matrix allTransitions = eigensolver.values().multiply(allRows, null, 1.0, 0.0, true, false);
			ops.dampen(allTransitions, 0.1);
			allTransitions.nonzeros(b2, b3, clusterRange2);
			Matrix transitions = eigensolver.values().multiply(raisingRows, null, 1.0,
					0.0, true, false);
			ops.dampen(transitions, 0.1);
			transitions.nonzeros(indexI, indexJ, clusterRange);
			boolean expand = true;
			// The first pass uses the plain-spin transitions. Each later pass takes the first
			// label left in spinList1, rebuilds the transitions from the entries of m equal to
			// that label, and removes it. With spinList1 = [-2, -4] there are three passes, the
			// last two for spins 1 and 3.
			while (expand) {

				System.currentTimeMillis();
				if (zFlag) {
					index3 = -spinList1.get(0) - 1;
					indexI.clear();
					indexJ.clear();
					for (int i = 0; i < clusterRange3.size(); i++)
					{
						if (clusterRange3.get(i) == spinList1.get(0))
						{
							indexI.add(b4.get(i));
							indexJ.add(b5.get(i));
						}
					}
					Matrix tempDiag = MatrixFactory.sparse.create(index1, index1);

					for (int i = 0; i < indexI.size(); i++)
					{
						tempDiag.getRow(indexI.get(i)).assign(
								eigensolver.values().getRow(indexJ.get(i)));
					}
					Matrix diagTemp2 = eigensolver.values().multiply(tempDiag, null, 1.0, 0.0, true, false);
					ops.dampen(diagTemp2, 0.1);
					diagTemp2.nonzeros(indexI, indexJ, clusterRange);
					spinList1.remove(0);
				}
				if (spinList1.isEmpty())
					expand = false;

				int dtempIndex2 = indexI.size();
				ClusterRange relableConstants = new ClusterRange();
				ClusterRange relableSum = new ClusterRange();
				for (int i = 0; i < dtempIndex2; i++) {
					double left = allTransitions.get(indexI.get(i), indexJ.get(i));
					double mrkDouble = Math.abs(left - clusterRange.get(i));
					// A transition is kept when its amplitude in the current set lies within half
					// of its full amplitude in allTransitions; a full 0.8 and current 0.5 differ
					// by 0.3, which is below 0.4, so it is kept.
					if (mrkDouble < 0.5 * Math.abs(left)) {
						double energy = eigenValues.get(indexI.get(i)) - eigenValues.get(indexJ.get(i));
						int j1;
						// A negative find result is used as the insertion point, in the manner of
						// Arrays.binarySearch, so each distinct energy gets one entry whose sum
						// collects squared amplitudes; two transitions at 0.3 with amplitude 0.5
						// give a sum of 0.5.
						if ((j1 = relableConstants.find(energy)) < 0) {
							relableConstants.insert(-1 - j1, energy);
							relableSum.insert(-1 - j1, Math.pow(left, 2.0));
						} else {
							relableSum.set(j1, relableSum.get(j1) + Math.pow(left, 2.0));
						}
					}
				}

				int size = relableConstants.size();
				ClusterRange mergedConstants = new ClusterRange();
				ClusterRange mergedSums = new ClusterRange();

				// merge transitions closer than sigma / 8
				if (relableConstants.size() > 0) {
					// This relies on ascending energies: each run is measured from its first
					// energy and reported at the midpoint of its first and last. With sigma 0.8
					// the threshold is 0.1, and energies 1.00, 1.05 and 1.20 become 1.025 and
					// 1.20.
					double threshold = sigma / 8.0;
					double sum2 = relableConstants.get(0);
					double argument0 = relableSum.get(0);
					for (int i = 1; i < size; i++) {
						if (relableConstants.get(i) - sum2 < threshold)
							argument0 += relableSum.get(i);
						else {
							mergedConstants.add((sum2 + relableConstants.get(i - 1)) / 2.0);
							mergedSums.add(argument0);
							sum2 = relableConstants.get(i);
							argument0 = relableSum.get(i);
						}
					}
					mergedConstants.add((sum2 + relableConstants.get(size - 1)) / 2.0);
					mergedSums.add(argument0);
					relableConstants = mergedConstants;
					relableSum = mergedSums;
					size = relableConstants.size();
				}
				IndexList b8 = new IndexList();
				ClusterRange a9 = new ClusterRange();

				for (int i = 0; i < order; i++) {
					// Time point i is d0 * i; the real part sums cos(E t) and the imaginary part
					// sums minus sin(E t), each weighted by the merged intensity.
					double xStart = d0 * i;
					double dd = 0.0;
					double de = 0.0;
					for (int j = 0; j < size; j++) {
						double mrkDouble = relableConstants.get(j) * xStart;
						double offset = relableSum.get(j);
						dd += Math.cos(mrkDouble) * offset;
						de -= Math.sin(mrkDouble) * offset;
					}
					if (zFlag) {
						// In cross-coupling passes index3 is the spin whose label was taken, and
						// the signal is multiplied by cos(J t) for each of its nonzero
						// cross-coupling values.
						crossCoupling.getRow(index3).nonzeros(b8, a9);
						double mkr2 = 1.0;
						for (int mrkrIndex2 = 0; mrkrIndex2 < a9.size(); mrkrIndex2++)
							mkr2 *= Math.cos(a9.get(mrkrIndex2) * xStart);
						dd *= mkr2;
						de *= mkr2;
					}

					hamiltonian.set(i, 0,
							hamiltonian.get(i, 0) + dd * weight);
					overlap.set(i, 0,
							overlap.get(i, 0) + de * weight);
				}
				// Set after the first pass so later passes draw labels from spinList1; if
				// spinList1 was empty, the loop ends after this single pass.
				zFlag = true;
			}
		}
		double dub = -2.0 * sigma / Math.abs(lowerBound - upperBound);
		for (int index = 0; index < order; index++)
		{
			// (1 + t / 256)^256 approximates exp(t)
			double gaussCoef = 1.0 + index * dub / 256.0;
			// Squaring eight times raises the base to the 256th power, so the factor is never
			// negative even if the base drops below zero. With sigma 1 and bounds 0 and 10, dub is
			// -0.2 and index 10 gives about 0.134 before halving.
			for (int n = 0; n < 8; n++)
				gaussCoef *= gaussCoef;
			gaussCoef /= 2.0;
			hamiltonian.set(index, 0, hamiltonian.get(index, 0) * gaussCoef);
			overlap.set(index, 0, overlap.get(index, 0) * gaussCoef);
		}
	}

}
