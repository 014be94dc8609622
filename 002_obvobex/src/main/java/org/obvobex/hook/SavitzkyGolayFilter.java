/*
 * Computes Savitzky-Golay weights for a centred window of 2*windowSize+1 points by least-squares
 * polynomial fitting over offsets -windowSize..windowSize. Both setters must be called first,
 * since the -1 defaults make getCoefficients throw.
 */
package org.obvobex.hook;

import org.obvobex.hook.math.util.LapackUtilities;
import org.obvobex.hook.math.util.MathUtils;

public final class SavitzkyGolayFilter {

  private int polynomialDegree = -1;
  private int windowSize = -1;

  public SavitzkyGolayFilter() {

  }

  public void setPolynomialDegree(int polynomialDegree) {
    this.polynomialDegree = polynomialDegree;
  }

  public void setWindowSize(int windowSize) {
    this.windowSize = windowSize;
  }

  @SuppressWarnings("null")
  public double[][] getCoefficients() {
    double[][] coefficients = null;

    int numberOfPoints = 2 * windowSize + 1;
    // For example, windowSize 2 gives 5 points, so the degree may be at most 4.
    if (numberOfPoints <= polynomialDegree) {
      throw new ArithmeticException("polynomialDegree must be < (2*windowSize+1)");
    }

    int m = polynomialDegree + 1;

    double[][] a = new double[m][m];

    for (int j = 0; j < m; j++) {
      for (int k = 0; k <= j; k++) {
        a[j][k] = 0.0;
        // Entry j,k sums offset^(j+k) over the window, so the matrix is symmetric and only k<=j is
        // computed before mirroring.
        for (double i = -windowSize; i <= windowSize; i++) {
          a[j][k] += Math.pow(i, j + k);
        }
        a[k][j] = a[j][k];
      }
    }

    LapackUtilities.LUinvert(a);

    /* compute coefficients */
    coefficients = new double[m][numberOfPoints];
    int dp[] = new int[m];
    for (int j = 0; j < m; j++)
      dp[j] = MathUtils.factorial(j);
    for (int i = -windowSize; i <= windowSize; i++) {
      // Offset i lands in column windowSize+i, so windowSize 2 maps offset -2 to column 0.
      int col = windowSize + i;
      for (int row = 0; row < m; row++) {
        coefficients[row][col] = 0;
        for (int j = 0; j < m; j++) {
          // Row r holds the weights for the r-th derivative, scaled by r! from dp.
          coefficients[row][col] += a[row][j] * Math.pow(i, j) * dp[row];
        }
      }
    }

    return coefficients;
  }

}
