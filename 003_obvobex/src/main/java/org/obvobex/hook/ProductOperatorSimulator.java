/*
 * Simulates a time-domain signal for the whole spin system. Each spin's single-spin factors are
 * summed into system-wide operators, and the z operator is sandwiched between exponentials of the
 * x operator scaled by -π/2 and +π/2. That state is then repeatedly conjugated with exponentials
 * of the frequency operator's real part. At each of 16384 steps the real and imaginary parts of
 * the state are combined with b_operator through MathUtil, decayed, halved and written into
 * hamiltonian and overlap. The scale, count and width fields are set here before sampling starts.
 */
package org.obvobex.hook;

public final class ProductOperatorSimulator extends PropagatorBase {

	public ProductOperatorSimulator() {
	
	}


	public ProductOperatorSimulator(SpinSystem spinSystem, double sigma,
			double lowerBound, double upperBound, OperatorSolver Jmol) {
		super(spinSystem, sigma, lowerBound, upperBound, Jmol);
	}

	protected final void simulate() {
		SpinOperatorBuilder operatorBuilder = new SpinOperatorBuilder(engine);
		KernelOwner matrixOps = new KernelOwner(engine);
		ComplexMatrix frequency = operatorBuilder.buildOperator(system, -1);
		Matrix x_operator;
		new MathUtil();
		int dim = 1;
		for (int i = 0; i < system.getDimensions().length; i++)
			dim *= system.getDimensions()[i];
		// dim is the product of all spin dimensions, so dimensions {2,2,3} give 12, the size of
		// every system-wide operator built below.
		x_operator = MatrixFactory.sparse.create(dim, dim);
		Matrix y_operator = MatrixFactory.sparse.create(dim, dim);
		Matrix z_operator = MatrixFactory.sparse.create(dim, dim);
		Matrix b_operator = MatrixFactory.sparse.create(dim, dim);
		Matrix k_operator = MatrixFactory.sparse.create(dim, dim);
		int spinCount = system.getDimensions().length;
		for (int i = 0; i < spinCount; ++i) {
			SpinFactors factors = new SpinFactors(
					system.getDimensions()[i]);
			Matrix m, m2;
			int size;
			// m and m2 are sized by the product of the dimensions before and after spin i, so
			// together with the spin's own factor they span dim; with dimensions {2,3,2} and i =
			// 1, m is 2 and m2 is 2.
			if (i != 0) {
				size = 1;
				for (int i2 = 0; i2 < i; ++i2)
					size *= system.getDimensions()[i2];
				m = MatrixFactory.sparse.create(size);
			} else
				m = MatrixFactory.sparse.create(1);
			if (i != spinCount - 1) {
				size = 1;
				for (int i2 = i + 1; i2 < spinCount; ++i2)
					size *= system.getDimensions()[i2];
				m2 = MatrixFactory.sparse.create(size);
			} else
				m2 = MatrixFactory.sparse.create(1);
			engine.accumulate(1.0, KernelOwner.kron(KernelOwner.kron(m,
					factors.x), m2), x_operator);
			engine.accumulate(1.0, KernelOwner.kron(KernelOwner.kron(m,
					factors.y), m2), y_operator);
			engine.accumulate(1.0, KernelOwner.kron(KernelOwner.kron(m,
					factors.z), m2), z_operator);
			engine.accumulate(1.0, KernelOwner.kron(KernelOwner.kron(m,
					factors.unit), m2), b_operator);
			engine.accumulate(1.0, KernelOwner.kron(KernelOwner.kron(m,
					factors.raising), m2), k_operator);
		}
		Matrix zCopy = z_operator.copy();
		Matrix m3 = x_operator.copy();
		// m3 is a copy, so scaling it in place leaves x_operator untouched; the later scale by
		// -1.0 flips the same matrix to +π/2 for matrix3.
		engine.scaleInPlace(
				-3.141592653589793 / 2.0, m3);
		ComplexMatrix matrix2 = matrixOps.exponential(m3);
		engine.scaleInPlace(-1.0, m3);
		ComplexMatrix matrix3 = matrixOps.exponential(m3);
		engine.scaleInPlace(-1.0, zCopy);
		ComplexMatrix matrix4 = new ComplexMatrix(z_operator.copy(),
				z_operator.createLike());
		// Both pulse exponentials must be used here, because matrix2 and matrix3 are reassigned to
		// the time-step propagators further down.
		ComplexMatrix matrix5 = matrixOps.multiply(matrix2, matrix4);
		matrix5 = matrixOps.multiply(matrix5, matrix3);
		// scale is 2π over the spectral range; with bounds 0 and 10 it is about 0.628.
		scale = 3.141592653589793 / Math.abs(upperBound - lowerBound);
		scale *= 2.0;
		count = 16384;
		width = scale * count;
		hamiltonian = MatrixFactory.dense.create(16384, 1);
		overlap = MatrixFactory.dense.create(16384, 1);
		Matrix signReverse = frequency.getReal().copy();
		engine.scaleInPlace(-scale,
				signReverse);
		matrix2 = matrixOps.exponential(signReverse);

		engine.scaleInPlace(-1.0, signReverse);
		matrix3 = matrixOps.exponential(signReverse);
		double timeComplement = 0.0;
		timeComplement = 2.0 / Math.abs(lowerBound - upperBound);
		for (int i3 = 0; i3 < 16384; ++i3) {
			// With sigma 1 and bounds 0 and 10 the step factor is 0.2, so point 5 is weighted by
			// exp(-1) before the halving.
			double decay = Math.exp(-sigma * i3 * timeComplement);
			hamiltonian.set(i3, 0, MathUtil.total(
					MathUtil.innerProduct(matrix5.getReal(), b_operator))
					* decay / 2.0);
			overlap.set(i3, 0, MathUtil.total(
					MathUtil.innerProduct(matrix5.getImag(), b_operator))
					* decay / 2.0);
			// Advances the state by one time step, only after this point's values have been taken
			// from it.
			matrix5 = matrixOps.multiply(matrixOps.multiply(matrix2,
					matrix5), matrix3);
		}
	}

}
