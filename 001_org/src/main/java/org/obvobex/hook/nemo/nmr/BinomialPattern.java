package org.obvobex.hook.nemo.nmr;

final class BinomialPattern {
	double[] weights;

	public BinomialPattern(Object simulator, int order) {
		// order is the number of lines: 1 singulet, 2 doublet, 3 triplet
		// and so on; order 0 has no weights
		if (order > 0) {
			computeWeights(order);
		}
	}

	/**
	 * Builds row order−1 of Pascal's triangle in place and then scales it to sum 1; order 3 gives
	 * 0.25, 0.5, 0.25.
	 */
	private void computeWeights(int order) {
		weights = new double[order];
		weights[0] = 1.0;
		// Pascal triangle, level 'order'
		int i, j;
		for ( i = 0; i < order - 1; i++) {
			for ( j = order - 1; j > 0; j--) {
				weights[j] += weights[j - 1];
			}
		}

		// now normalize

		double sum = 0.0;
		for ( i = 0; i < order; i++) {
			sum += weights[i];
		}
		for ( i = 0; i < order; i++) {
			weights[i] /= sum;
		}
	}
}
