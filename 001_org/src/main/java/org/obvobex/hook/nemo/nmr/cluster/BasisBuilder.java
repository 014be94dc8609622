/*
 * Builds one matrix for a chosen set of spins in a ShiftClusterer model, in two passes. The first
 * pass adds one term per spin, weighted by that spin's shift. The second adds one term per ordered
 * pair of spins whose graph value is 1.0, weighted by the connectivity value for that pair. Each
 * spin operator is placed between factors built from the indices of the spins before and after it
 * in the selection, so the order of the spin list fixes the factor order in every term. The matrix
 * that was filled is returned as the left half of an OperatorPair.
 */
package org.obvobex.hook.nemo.nmr.cluster;

import org.obvobex.hook.math.TensorOps;

public final class BasisBuilder {
    /**
     * The same instance the caller passed in; it is handed to TensorOps and receives every
     * weighted term written into the result.
     */
    private c.a.d.c.b_2 basis;

    protected BasisBuilder(final c.a.d.c.b_2 basis) {
        super();
        this.basis = basis;
    }

    /**
     * When cluster is not -1, the spins come from partition entry cluster, in the order that entry
     * gives them.
     */
    protected final OperatorPair createBasis(final ShiftClusterer m, final int cluster) {
        int prod, i;
        final TensorOps tensorOps = new TensorOps(this.basis);
        final c.a.b.h spins = new c.a.b.h();
        final c.a.b.g signAux = new c.a.b.g();
        // -1 selects every spin of the model
        if (cluster == -1) {
            for (int n = 0; n < m.getIndices().length; n++) {
                spins.a(n);
            }
        } else
            m.getPartition().c(cluster).a(spins, signAux);
        // prod ends as the product of the selected spins' indices, and both matrices below are
        // created from it; indices 2 and 3 give 6.
        prod = 1;
        for (i = 0; i < spins.b(); ++i)
            prod *= m.getIndices()[spins.d(i)];
        final c.a.d.d_2 preDifferenceB = c.a.d.b_2.b.a(prod, prod);
        final c.a.d.d_2 B = c.a.d.b_2.b.a(prod, prod);
        SpinOperators operators;
        c.a.d.d_2 rO, roM, value;
        for (i = 0; i < spins.b(); ++i) {
            int s2 = spins.d(i);
            operators = new SpinOperators(m.getIndices()[s2]);
            // rO comes from the product of the indices before position i and roM from those after
            // it, with 1 at either end; for indices 2, 2, 3 and i = 1 these are 2 and 3.
            if (i != 0) {
                prod = 1;
                for (int l = 0; l < i; ++l)
                    prod *= m.getIndices()[spins.d(l)];
                rO = c.a.d.b_2.b.a(prod);
            } else
                rO = c.a.d.b_2.b.a(1);
            if (i != spins.b() - 1) {
                prod = 1;
                for (int l = i + 1; l < spins.b(); ++l)
                    prod *= m.getIndices()[spins.d(l)];
                roM = c.a.d.b_2.b.a(prod);
            } else
                roM = c.a.d.b_2.b.a(1);
            value = TensorOps.kron(TensorOps.kron(rO, operators.operatorC), roM);
            // Hands this spin's shift, the placed C operator and preDifferenceB to basis.
            this.basis.a(m.getShifts()[s2], value, preDifferenceB);
        }
        // The second pass rebuilds rO and roM for s1 exactly as above, then does the same for
        // every partner s3.
        for (i = 0; i < spins.b(); ++i) {
            int s1 = spins.d(i);
            operators = new SpinOperators(m.getIndices()[s1]);
            if (i != 0) {
                prod = 1;
                for (int l = 0; l < i; ++l)
                    prod *= m.getIndices()[spins.d(l)];
                rO = c.a.d.b_2.b.a(prod);
            } else
                rO = c.a.d.b_2.b.a(1);
            if (i != spins.b() - 1) {
                prod = 1;
                for (int l = i + 1; l < spins.b(); ++l)
                    prod *= m.getIndices()[spins.d(l)];
                roM = c.a.d.b_2.b.a(prod);
            } else
                roM = c.a.d.b_2.b.a(1);
            for (int j = 0; j < spins.b(); ++j) {
                int s3 = spins.d(j);
                // Only an exact graph value of 1.0 counts, and both orders (s1, s3) and (s3, s1)
                // are visited.
                if (m.getGraph().a(s1, s3) == 1.0) {
                    final SpinOperators operatorPrime = new SpinOperators(m.getIndices()[s3]);
                    final c.a.d.d_2 rOPrime, roMPrime;
                    if (j != 0) {
                        prod = 1;
                        for (int l = 0; l < j; ++l)
                            prod *= m.getIndices()[spins.d(l)];
                        rOPrime = c.a.d.b_2.b.a(prod);
                    } else
                        rOPrime = c.a.d.b_2.b.a(1);
                    if (j != spins.b() - 1) {
                        prod = 1;
                        for (int l = j + 1; l < spins.b(); ++l)
                            prod *= m.getIndices()[spins.d(l)];
                        roMPrime = c.a.d.b_2.b.a(prod);
                    } else
                        roMPrime = c.a.d.b_2.b.a(1);
                    // scalar coupling term between spins s1 and s3
                    final c.a.d.d_2 coupling = TensorOps.kron
                            (TensorOps.kron(rO, operators.operatorD), roM)
                            .a(TensorOps.kron
                                            (TensorOps.kron(rOPrime, operatorPrime.operatorD), roMPrime),
                                    null, 1d, 1d, false, false);
                    // The E product is passed coupling with first weight -1, and the C product
                    // below with 1; the D product alone started coupling with a null target.
                    TensorOps.kron(TensorOps.kron(rO, operators.operatorE), roM)
                            .a(TensorOps.kron
                                            (TensorOps.kron(rOPrime, operatorPrime.operatorE), roMPrime),
                                    coupling, -1d, 1d, false, false);
                    TensorOps.kron(TensorOps.kron(rO, operators.operatorC), roM)
                            .a(TensorOps.kron
                                            (TensorOps.kron(rOPrime, operatorPrime.operatorC), roMPrime),
                                    coupling, 1d, 1d, false, false);
                    // The pair term is weighted by the connectivity value of s1 and s3.
                    this.basis.a(m.getConnectivity().a(s1, s3), coupling, preDifferenceB);
                }
            }
        }
        return new OperatorPair(preDifferenceB, B);
    }


}
