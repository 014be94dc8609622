/*
 * Computes a pulse-sequence time-domain signal from the spin system's state matrix and operators.
 * It first sums three series by repeated multiplication: one of the state matrix scaled by scale,
 * one of the X operator with an imaginary factor of -π/2, and one of the Y operator with a real
 * factor of π/2. These are written back into the system as its frequency, X and Y matrices, so
 * every call changes the system object. It then applies the pulse to a column built from one
 * selection of the initial state. Finally it samples 16384 decayed projections onto a second
 * selection, advancing by the frequency matrix at each step.
 */
package org.obvobex.hook;

public final class PulseSimulator extends PropagatorBase {
	protected final void simulate() {
		matrixOps = new KernelOwner(engine);
		Matrix m = MatrixFactory.sparse.create(system.getDimensions().length);
		engine.scaleInPlace(2.0, m);
		// rowVector comes from a selector matrix scaled by 2 and rowVector2 from the unscaled one;
		// they later become the phase vector and the starting column.
		IndexList rowVector = KernelOwner.select(system.getInitialState(), m,
				"rows");
		Matrix m3 = MatrixFactory.sparse
				.create(system.getDimensions().length);
		IndexList rowVector2 = KernelOwner.select(system.getInitialState(), m3,
				"rows");
		// No absolute value is taken, so the sign of scale follows upperBound - lowerBound.
		scale = 3.141592653589793 / (upperBound - lowerBound) * 2.0;

		count = 16384;
		width = scale * count;
		String SimType = "1D";
		ComplexMatrix matrix = ComplexMatrix
				.of(system.getStateMatrix().getDimension());
		ComplexMatrix matrix2 = null, matrix3 = null;
		// SimType is fixed to "1D", so both branches testing for "MARY" always run and matrix2 and
		// matrix3 are never null where they are used.
		if (SimType.compareTo("MARY") != 0) {
			matrix2 = ComplexMatrix.of(system.getXOperator()
					.getSize());
			matrix3 = ComplexMatrix.of(system.getYOperator()
					.getSize());
		}
		double delta = 1.0;
		ComplexMatrix matrix5 = ComplexMatrix.of(system.getStateMatrix()
				.getDimension());
		int term = 1;
		// After k passes matrix5 has been multiplied by the state matrix k times and scaled by
		// scale^k / k!; with scale 0.5 the factors are 0.5, 0.125 and about 0.0208. Thresholding
		// at 1.0E-7 drops small entries on each pass, and the loop stops once the largest squared
		// element is at most 1.0E-6.
		while (delta > 1.0E-6) {
			matrix5 = matrixOps.multiply(matrix5, system.getStateMatrix());
			engine.scaleInPlace(scale / term, matrix5.getReal());
			engine.scaleInPlace(scale / term, matrix5.getImag());
			double tolerance = 1.0E-7;
			KernelOwner.threshold(matrix5, tolerance);
			delta = maxSquaredElement(matrix5);
			engine.accumulate(1.0, matrix5.getReal(), matrix.getReal());
			engine.accumulate(1.0, matrix5.getImag(), matrix.getImag());
			++term;
		}
		KernelOwner.threshold(matrix, 1.0E-4);
		// This is stored as the frequency matrix, which the sampling loop below applies at each
		// step; the X series reads the X operator held before.
		system.setFrequencyMatrix(matrix);
		if (SimType.compareTo("MARY") != 0) {
			// matrix5 is reset before each series so no terms carry over from the previous one.
			matrix5 = ComplexMatrix.of(system.getStateMatrix().getDimension());
			delta = 1.0;
			term = 1;
			while (delta > 1.0E-6) {
				Matrix m4 = system.getXOperator().copy();
				// term * 2 is computed in integers before the division, so term 3 scales by -π/6.
				engine.scaleInPlace(
						-3.141592653589793 / (term * 2), m4);
				ComplexMatrix matrix6 = new ComplexMatrix(
						MatrixFactory.sparse.create(system
								.getStateMatrix().getDimension(),
								system.getStateMatrix().getDimension()), m4);
				matrix5 = matrixOps.multiply(matrix5, matrix6);
				double tolerance = 1.0E-7;
				KernelOwner.threshold(matrix5, tolerance);
				delta = maxSquaredElement(matrix5);
				engine.accumulate(1.0, matrix5.getReal(), matrix2.getReal());
				engine.accumulate(1.0, matrix5.getImag(), matrix2.getImag());
				++term;
			}
			KernelOwner.threshold(matrix2, 1.0E-4);
			system.setXOperator(matrix2);
			matrix5 = ComplexMatrix.of(system.getStateMatrix().getDimension());
			delta = 1.0;
			term = 1;
			while (delta > 1.0E-6) {
				Matrix m2 = system.getYOperator().copy();
				engine.scaleInPlace(
						3.141592653589793 / (term * 2), m2);
				ComplexMatrix matrix6 = new ComplexMatrix(m2,
						MatrixFactory.sparse.create(system.getStateMatrix()
								.getDimension(), system.getStateMatrix().getDimension()));
				matrix5 = matrixOps.multiply(matrix5, matrix6);
				double tolerance = 1.0E-7;
				KernelOwner.threshold(matrix5, tolerance);
				delta = maxSquaredElement(matrix5);
				engine.accumulate(1.0, matrix5.getReal(), matrix3.getReal());
				engine.accumulate(1.0, matrix5.getImag(), matrix3.getImag());
				++term;
			}
			KernelOwner.threshold(matrix3, 1.0E-4);
			system.setYOperator(matrix3);
		}

		double[][] rowArray = new double[rowVector2.size()][1];
		for (int t = 0; t < rowVector2.size(); ++t) {
			rowArray[t][0] = rowVector2.get(t);
		}
		Matrix rowMatrix = MatrixFactory.sparse.create(rowArray);
		Matrix imagMatrix = MatrixFactory.sparse
				.create(rowVector2.size(), 1);
		ComplexMatrix complexMatrix = new ComplexMatrix(rowMatrix,
				imagMatrix);
		complexMatrix = matrixOps.multiply(system.getPulse(),
				complexMatrix);
		double[][] phaseArray = new double[rowVector.size()][1];
		for (int t = 0; t < rowVector.size(); ++t) {
			phaseArray[t][0] = rowVector.get(t);
		}
		Matrix phaseMatrix = MatrixFactory.sparse.create(phaseArray);
		hamiltonian = MatrixFactory.dense.create(16384, 1);
		overlap = MatrixFactory.dense.create(16384, 1);

		double timeStep = 2.0 / Math.abs(lowerBound - upperBound);
		// Each point projects the current column onto phaseMatrix and decays it by exp(-sigma * t
		// * timeStep), then multiplies by the frequency matrix to get the next point's column.
		for (int t = 0; t < 16384; ++t) {
			double decay = Math.exp(-sigma * t * timeStep);
			hamiltonian.set(t, 0, complexMatrix.getReal()
					.multiply(phaseMatrix, null, 1.0, 1.0, true, false)
					.get(0, 0) * decay);
			overlap.set(t, 0, complexMatrix.getImag()
					.multiply(phaseMatrix, null, 1.0, 1.0, true, false)
					.get(0, 0) * decay);
			complexMatrix = matrixOps.multiply(system
					.getFrequencyMatrix(), complexMatrix);
		}
	}

	public PulseSimulator() {
	}

	public PulseSimulator(SpinSystem spinSystem, double sigma,
			double lowerBound, double upperBound, OperatorSolver Jmol) {
		super(spinSystem, sigma, lowerBound, upperBound, Jmol);
	}
}
