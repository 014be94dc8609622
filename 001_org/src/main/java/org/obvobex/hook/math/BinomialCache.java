/*
 * Caches rows of Pascal's triangle built by SignalUtils.binomialRow; row(k) grows the cache to k+1
 * rows on demand and returns the cached array itself.
 */
package org.obvobex.hook.math;

public final class BinomialCache {
  /**
   * The assignment inside the dimension sets rowCount to 4, so the constructor builds rows 0 to 3.
   */
  private int[][] rows = new int[this.rowCount = 4][];
  private int rowCount;

  public BinomialCache() {
    for (int i = 0; i < this.rowCount; i++) {
      this.rows[i] = SignalUtils.binomialRow(i);
    }
  }

  /**
   * Returns the binomial coefficients of row k, extending the cache when needed.
   */
  public final int[] row(final int k) {
    if (k >= this.rowCount) {
      final int p = k;

      final int l = p + 1;
      final int[][] amatrix = new int[l][];

      for (int i = 0; i < this.rowCount; i++) {
        amatrix[i] = this.rows[i];
      }

      for (int i = this.rowCount; i < l; i++) {
        amatrix[i] = SignalUtils.binomialRow(i);
      }

      this.rows = amatrix;
      this.rowCount = l;
    }

    return this.rows[k];
  }


  public final int getRowCount() {
    return this.rowCount;
  }

}
