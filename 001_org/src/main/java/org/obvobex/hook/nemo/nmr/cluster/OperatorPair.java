/*
 * Pairs two matrices that TensorOps and BasisBuilder return together; both references are stored
 * as given, and size() reads only the left one.
 */
package org.obvobex.hook.nemo.nmr.cluster;

public final class OperatorPair {
	private c.a.d.d_2 leftMatrix, rightMatrix;

	public OperatorPair(final c.a.d.d_2 left, final c.a.d.d_2 right) {
		super();
		this.leftMatrix = left;
		this.rightMatrix = right;
	}

	public final int size() {
		return this.leftMatrix.f();
	}

	public final c.a.d.d_2 getLeftMatrix() {
		return this.leftMatrix;
	}

	public final c.a.d.d_2 getRightMatrix() {
		return this.rightMatrix;
	}

}
