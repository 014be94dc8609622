package org.obvobex.hook;

/**
 * Cache for rows of Pascal's triangle (whole numbers). <br>
 * No synchronization is provided.
 */
public final class PascalRowCache {
    private int[][] rows;
    private int rowCount = 4;
    public PascalRowCache() {
        this.rows = new int[this.rowCount][];
        for (int i=0; i<this.rowCount; ++i)
            this.rows[i] = ArrayMath.pascalRow(i);
    }

    public final int[] getRow(int n) {
        // The table grows to n + 1 rows and keeps the earlier rows. The returned array is the
        // cached one, so changes by a caller alter later results. Negative n throws.
        if (n >= this.rowCount) {
            // grow the cache up to row n
            int nm = n;
            int[][] p2 = new int[nm+1][];

            // Copy old values
            for (int i=0; i<this.rowCount; ++i)
                p2[i] = this.rows[i];

            // make new entries
            for (int i=this.rowCount; i<nm + 1; ++i)
            {
                p2[i] = ArrayMath.pascalRow(i);
            }

            this.rows = p2;
            this.rowCount = nm + 1;
        }

        return this.rows[n];
    }

    public final int getRowCount() {
        return this.rowCount;
    }


}
