package org.obvobex.hook.math.util;

import java.util.Arrays;
import java.util.Comparator;

import org.obvobex.hook.nemo.nmr.simulation.DoubleComplexMatrix2D;

import cern.colt.list.DoubleArrayList;
import cern.colt.list.IntArrayList;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.Blas;
import cern.colt.matrix.linalg.EigenvalueDecomposition;

/**
 * Matrix helpers of the spin simulation that Colt does not hold: Kronecker product, element-wise
 * operations, row sums, unique rows, the complex exponential of a real symmetric matrix and the
 * complex product.
 */
public class MyMatrix {

	/**
	 * The callers hand in their Blas; the helpers below need none.
	 */
	public MyMatrix(Blas blas) {
	}

	/**
	 * Kronecker product: block (i,j) of the result is A(i,j)·B.
	 */
	public static DoubleMatrix2D kron(DoubleMatrix2D a, DoubleMatrix2D b) {
		DoubleMatrix2D result = DoubleFactory2D.sparse.make(a.rows() * b.rows(), a.columns() * b.columns());
		IntArrayList ai = new IntArrayList(), aj = new IntArrayList(), bi = new IntArrayList(), bj = new IntArrayList();
		DoubleArrayList av = new DoubleArrayList(), bv = new DoubleArrayList();
		a.getNonZeros(ai, aj, av);
		b.getNonZeros(bi, bj, bv);
		for (int k = 0; k < ai.size(); k++)
			for (int l = 0; l < bi.size(); l++)
				result.setQuick(ai.get(k) * b.rows() + bi.get(l), aj.get(k) * b.columns() + bj.get(l), av.get(k) * bv.get(l));
		return result;
	}

	/**
	 * Kronecker product of a row vector (a 1 × n matrix) with B.
	 */
	public static DoubleMatrix2D kron(DoubleMatrix1D a, DoubleMatrix2D b) {
		return kron(DoubleFactory2D.sparse.make(new double[][] { a.toArray() }), b);
	}

	/**
	 * A + B as a new dense matrix.
	 */
	public static DoubleMatrix2D sumDense(DoubleMatrix2D a, DoubleMatrix2D b) {
		DoubleMatrix2D result = DoubleFactory2D.dense.make(a.rows(), a.columns());
		result.assign(a);
		result.assign(b, cern.jet.math.Functions.plus);
		return result;
	}

	/**
	 * Multiplies A by d in place.
	 */
	public static void scaleDense(DoubleMatrix2D a, double d) {
		a.assign(cern.jet.math.Functions.mult(d));
	}

	/**
	 * Element-wise product as a new matrix.
	 */
	public static DoubleMatrix2D times(DoubleMatrix2D a, DoubleMatrix2D b) {
		DoubleMatrix2D result = a.copy();
		result.assign(b, cern.jet.math.Functions.mult);
		return result;
	}

	/**
	 * The sums of the rows, as a column (rows × 1).
	 */
	public static DoubleMatrix2D sumRow(DoubleMatrix2D a) {
		DoubleMatrix2D result = DoubleFactory2D.dense.make(a.rows(), 1);
		for (int i = 0; i < a.rows(); i++)
			result.setQuick(i, 0, a.viewRow(i).zSum());
		return result;
	}

	/**
	 * 1 where A is non-zero, 0 elsewhere.
	 */
	public static DoubleMatrix2D logical(DoubleMatrix2D a) {
		DoubleMatrix2D result = a.like();
		IntArrayList ai = new IntArrayList(), aj = new IntArrayList();
		a.getNonZeros(ai, aj, new DoubleArrayList());
		for (int k = 0; k < ai.size(); k++)
			result.setQuick(ai.get(k), aj.get(k), 1);
		return result;
	}

	/**
	 * The distinct rows of A, in ascending order, as a dense matrix.
	 */
	public static DoubleMatrix2D unique(DoubleMatrix2D a) {
		return DoubleFactory2D.dense.make(uniqueRows(a));
	}

	/**
	 * The distinct rows of A, in ascending order, as a sparse matrix.
	 */
	public static DoubleMatrix2D uniqueSparce(DoubleMatrix2D a) {
		double[][] rows = uniqueRows(a);
		if (rows.length == 0)
			return DoubleFactory2D.sparse.make(0, a.columns());
		return DoubleFactory2D.sparse.make(rows);
	}

	private static double[][] uniqueRows(DoubleMatrix2D a) {
		double[][] rows = a.toArray();
		Arrays.sort(rows, new Comparator<double[]>() {
			public int compare(double[] x, double[] y) {
				for (int i = 0; i < x.length; i++) {
					int c = Double.compare(x[i], y[i]);
					if (c != 0)
						return c;
				}
				return 0;
			}
		});
		int n = 0;
		for (int i = 0; i < rows.length; i++)
			if (i == 0 || !Arrays.equals(rows[i], rows[n - 1]))
				rows[n++] = rows[i];
		return Arrays.copyOf(rows, n);
	}

	/**
	 * A on top of B.
	 */
	public static DoubleMatrix2D vertcat(DoubleMatrix2D a, DoubleMatrix2D b) {
		return DoubleFactory2D.sparse.appendRows(a, b);
	}

	/**
	 * Zeroes, in place, the lower triangle of A and the entries whose square is at most
	 * threshold.
	 */
	public void triuTimesAbs(DoubleMatrix2D a, double threshold) {
		a.forEachNonZero(new ThresholdFilter(this, threshold));
	}

	/**
	 * Zeroes, in place, the entries whose squared modulus is at most threshold.
	 */
	public void timesAbs(DoubleComplexMatrix2D a, double threshold) {
		IntArrayList ai = new IntArrayList(), aj = new IntArrayList();
		a.getNonZeros(ai, aj, new DoubleArrayList());
		for (int k = 0; k < ai.size(); k++) {
			if (a.abs(ai.get(k), aj.get(k)) <= threshold) {
				a.real().setQuick(ai.get(k), aj.get(k), 0);
				a.imaginary().setQuick(ai.get(k), aj.get(k), 0);
			}
		}
	}

	/**
	 * exp(i·A) of a real symmetric A, from its eigen-decomposition A = V·D·V': the real part is
	 * V·cos(D)·V', the imaginary part V·sin(D)·V'.
	 */
	public DoubleComplexMatrix2D mexp(DoubleMatrix2D a) {
		EigenvalueDecomposition ed = new EigenvalueDecomposition(a);
		DoubleMatrix2D v = ed.getV();
		DoubleMatrix2D d = ed.getD();
		int n = a.rows();
		DoubleMatrix2D vCos = v.copy();
		DoubleMatrix2D vSin = v.copy();
		for (int j = 0; j < n; j++) {
			vCos.viewColumn(j).assign(cern.jet.math.Functions.mult(Math.cos(d.getQuick(j, j))));
			vSin.viewColumn(j).assign(cern.jet.math.Functions.mult(Math.sin(d.getQuick(j, j))));
		}
		DoubleMatrix2D real = vCos.zMult(v, null, 1, 0, false, true);
		DoubleMatrix2D imag = vSin.zMult(v, null, 1, 0, false, true);
		return new DoubleComplexMatrix2D(real, imag);
	}

	/**
	 * Complex product (Ar + i·Ai)(Br + i·Bi).
	 */
	public DoubleComplexMatrix2D mult(DoubleComplexMatrix2D a, DoubleComplexMatrix2D b) {
		int rows = a.rows(), columns = b.columns();
		DoubleMatrix2D real = DoubleFactory2D.dense.make(rows, columns);
		DoubleMatrix2D imag = DoubleFactory2D.dense.make(rows, columns);
		a.real().zMult(b.real(), real, 1, 0, false, false);
		a.imaginary().zMult(b.imaginary(), real, -1, 1, false, false);
		a.real().zMult(b.imaginary(), imag, 1, 0, false, false);
		a.imaginary().zMult(b.real(), imag, 1, 1, false, false);
		return new DoubleComplexMatrix2D(real, imag);
	}
}
