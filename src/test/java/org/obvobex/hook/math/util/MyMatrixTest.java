package org.obvobex.hook.math.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.obvobex.hook.nemo.nmr.simulation.DoubleComplexMatrix2D;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.SeqBlas;

public class MyMatrixTest {

	/** kron places B scaled by each entry of A; blocks of the identity stay on the diagonal. */
	@Test
	public void kronecker() {
		DoubleMatrix2D a = DoubleFactory2D.dense.make(new double[][] { { 1, 2 }, { 0, 3 } });
		DoubleMatrix2D b = DoubleFactory2D.dense.make(new double[][] { { 0, 1 }, { 1, 0 } });
		assertArrayEquals(new double[][] { { 0, 1, 0, 2 }, { 1, 0, 2, 0 }, { 0, 0, 0, 3 }, { 0, 0, 3, 0 } }, MyMatrix.kron(a, b).toArray());
	}

	/**
	 * mexp(A) is exp(i·A): for A = θ·σx it is cos θ·I + i·sin θ·σx, and exp(iA)·exp(-iA) is the
	 * identity.
	 */
	@Test
	public void complexExponentialAndProduct() {
		MyMatrix mm = new MyMatrix(SeqBlas.seqBlas);
		double t = 0.7;
		DoubleMatrix2D a = DoubleFactory2D.dense.make(new double[][] { { 0, t }, { t, 0 } });
		DoubleComplexMatrix2D e = mm.mexp(a);
		assertEquals(Math.cos(t), e.real().get(0, 0), 1e-12);
		assertEquals(0, e.real().get(0, 1), 1e-12);
		assertEquals(0, e.imaginary().get(0, 0), 1e-12);
		assertEquals(Math.sin(t), e.imaginary().get(0, 1), 1e-12);
		MyMatrix.scaleDense(a, -1);
		DoubleComplexMatrix2D one = mm.mult(e, mm.mexp(a));
		assertEquals(1, one.real().get(1, 1), 1e-12);
		assertEquals(0, one.real().get(0, 1), 1e-12);
		assertEquals(0, one.imaginary().get(0, 1), 1e-12);
	}

	/** triuTimesAbs keeps the upper triangle and the entries whose square is above the threshold. */
	@Test
	public void thresholdKeepsLargeUpperEntries() {
		DoubleMatrix2D a = DoubleFactory2D.sparse.make(new double[][] { { 0.5, 0.2 }, { 0.9, -0.4 } });
		new MyMatrix(SeqBlas.seqBlas).triuTimesAbs(a, 0.1);
		assertArrayEquals(new double[][] { { 0.5, 0 }, { 0, -0.4 } }, a.toArray());
	}
}
