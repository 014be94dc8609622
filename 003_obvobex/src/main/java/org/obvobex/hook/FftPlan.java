/*
 * Precomputes, once per length, the table that FftBase's forward and backward passes read. The
 * length is split into small factors, and cosine and sine values are stored for every factor stage
 * but the last. forward and backward then only check the buffer length and hand the buffer and
 * table to FftBase; a length of 1 leaves the data unchanged.
 */
package org.obvobex.hook;

/**
 * Transform of a fixed length; keeps the factor and twiddle table
 * between transforms.
 */
public final class FftPlan extends FftBase {

    /**
     * Holds 2n+15 entries for length n: cos/sin pairs from index n upward, then at 2n the length,
     * at 2n+1 the factor count, and the factors from 2n+2 on.
     */
    private double[] twiddle;

    private int length;

    public FftPlan(final int length) {
        this.length = length;
        if ((this.twiddle == null)
                || (this.twiddle.length != 2 * this.length + 15)) {
            this.twiddle = new double[2 * this.length + 15];
        }
        int nl = length;
        double[] wtable = twiddle;
        int n1, m, i, j, i1;
        double argh, argld, fi, arg;
        int ntry = 0, r;

        if (nl == 1)
            return;

        // Factorize the length, trying 4, 2, 3, 5 and then further odd numbers
        final int[] ntryh = {4, 2, 3, 5};
        m = 0;
        i = 0;
        n1 = nl;
        do {
            // Trial divisors run 4, 2, 3, 5, then 7, 9, 11 and so on; each is divided out as often
            // as it fits.
            if (++i <= 4)
                ntry = ntryh[i - 1];
            else
                ntry += 2;

            do {
                r = n1 / ntry;
                j = n1 - ntry * r;
                if (j != 0)
                    break;
                m++;
                wtable[m + 1 + 2 * nl] = ntry;
                n1 = r;
                // a factor 2 is moved to the front of the factor list
                if ((ntry == 2) && (m != 1)) {
                    // Example n = 8: 4 is taken first and then 2, and this shift turns the list 4,
                    // 2 into 2, 4.
                    for (j = 2; j <= m; j++) {
                        i1 = m - j + 2;
                        wtable[i1 + 1 + 2 * nl] = wtable[i1 + 2 * nl];
                    }
                    wtable[2 + 2 * nl] = 2.0;
                }
            } while (n1 != 1);
        } while (n1 != 1);
        wtable[0 + 2 * nl] = nl;
        wtable[1 + 2 * nl] = m;

        argh = 2 * Math.PI / nl;
        int is = 0;
        int l1 = 1;
        // l1 is the product of the factors already handled and ido = n / (l1 * ip); the last
        // factor gets no table entries.
        for (int k1 = 1; k1 <= (m - 1); k1++) {
            int ip = (int) wtable[k1 + 1 + 2 * nl];
            int ld = 0;
            int l2 = l1 * ip;
            int ido = nl / l2;
            for (j = 1; j <= (ip - 1); j++) {
                ld += l1;
                i = is;
                argld = ld * argh;
                fi = 0;
                for (int ii = 3; ii <= ido; ii += 2) {
                    i += 2;
                    fi = fi + 1;
                    arg = fi * argld;
                    wtable[i - 2 + nl] = Math.cos(arg);
                    wtable[i - 1 + nl] = Math.sin(arg);
                }
                is += ido;
            }
            l1 = l2;
        }
    }

    public final void forward(final double[] data) {
        // The table was built for one length, so a buffer of any other size is rejected.
        if (data.length != length)
            throw new IllegalArgumentException(
                    "The length of data can not match that of the wavetable");
        int nl = length;
        double[] wtable = twiddle;
        FftBase base = this;
        if (nl == 1)
            return;
        base.forward(nl, data, wtable, 0);
    }

    public final void backward(final double[] data) {
        if (data.length != length)
            throw new IllegalArgumentException(
                    "The length of data can not match that of the wavetable");
        int nl = length;
        double[] wtable = twiddle;
        FftBase base = this;
        if (nl == 1)
            return;
        base.backward(nl, data, wtable, 0);
    }

}
