/*
 * Builds the raising, lowering, z, x and y matrices for a spin space of dimension
 * spinQuantumNumber. Dimension 2 is written out directly; any other value derives spin (n-1)/2 and
 * its m values and places the coefficients with createBand. Both branches set x to half of raising
 * plus lowering and y to half of lowering minus raising.
 */
package org.obvobex.hook.nemo.nmr.cluster;

import org.obvobex.hook.math.TensorOps;

public final class SpinOperators {

	public c.a.d.d_2 raising;
	public c.a.d.d_2 lowering;
	public c.a.d.d_2 z;
	public c.a.d.d_2 x;
	public c.a.d.d_2 y;

	public SpinOperators(int spinQuantumNumber) {

		if (spinQuantumNumber == 2) {
			double[][] array = new double[2][2];
			array[0][0] = 0;
			array[0][1] = 1;
			array[1][0] = 0;
			array[1][1] = 0;
			this.raising = c.a.d.b_2.b.a(array);

			array[0][0] = 0;
			array[0][1] = 0;
			array[1][0] = 1;
			array[1][1] = 0;
			this.lowering = c.a.d.b_2.b.a(array);

			array[0][0] = 0.5;
			array[0][1] = 0;
			array[1][0] = 0;
			array[1][1] = -0.5;
			z = c.a.d.b_2.b.a(array);

			x = TensorOps.add(this.raising,
					this.lowering);
			TensorOps.scale(x, 0.5);
			c.a.d.d_2 negatedLowering = this.lowering.a();
			TensorOps.scale(negatedLowering, -1.0);
			y = TensorOps
					.add(this.raising, negatedLowering);
			TensorOps.scale(y, -0.5);

		} else {

			// For n=3, factor is 1 and ms runs 1, 0, -1, so raising gets sqrt(2) at (0,1) and
			// (1,2) and lowering at (1,0) and (2,1).
			double factor = (spinQuantumNumber - 1) / 2.0;
			double[] ms = new double[spinQuantumNumber];
			double[] betas = new double[spinQuantumNumber];
			for (int i = 0; i < spinQuantumNumber; i++) {
				ms[i] = spinQuantumNumber - 1 - i - factor;
			}

			for (int i = 0; i < spinQuantumNumber; i++) {
				betas[i] = Math
						.sqrt(factor
								* (factor + 1)
								- ms[i]
										* (ms[i] + 1));
			}
			this.raising = createBand(betas, 1, spinQuantumNumber, spinQuantumNumber);

			for (int i = 0; i < spinQuantumNumber; i++) {
				betas[i] = Math
						.sqrt(factor
								* (factor + 1)
								- ms[i]
										* (ms[i] - 1));
			}
			this.lowering = createBand(betas, -1, spinQuantumNumber,
					spinQuantumNumber);

			x = TensorOps.add(this.raising,
					this.lowering);
			TensorOps.scale(x, 0.5);
			c.a.d.d_2 negatedLowering = this.lowering.a();
			TensorOps.scale(negatedLowering, -1.0);
			y = TensorOps
					.add(this.raising,
							negatedLowering);
			TensorOps.scale(y, -0.5);
			z = createBand(ms, 0, spinQuantumNumber,
					spinQuantumNumber);
		}
	}

	/**
	 * Places values[i] at row i - offset, column i, and skips positions outside the matrix, so
	 * offset 1 drops values[0] and offset -1 drops the last value.
	 */
	private static c.a.d.d_2 createBand(double[] values, int offset, int m,
			int n) {
		c.a.d.d_2 band = c.a.d.b_2.b.a(m, n);
		for (int i = 0; i < values.length; i++) {
			if (i - offset >= 0 && i - offset < m
					&& i < n) {
				band.a(i - offset, i, values[i]);
			}
		}
		return band;
	}
}
