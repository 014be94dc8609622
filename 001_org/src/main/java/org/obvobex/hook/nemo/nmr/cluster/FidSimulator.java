/*
 * Simulates a time-domain signal for the whole model. It sums five per-spin operator families over
 * all spins, turns the opZ sum into a starting state with a pulse and its inverse, and steps that
 * state forward 16384 times with a propagator built from BasisBuilder's all-spin matrix. At each
 * step, damped values computed from both halves of the state together with opPlus go into primary
 * and secondary. lowerBound, size and lastX describe the sample axis.
 */
package org.obvobex.hook.nemo.nmr.cluster;

import org.obvobex.hook.math.TensorOps;

public final class FidSimulator extends SolverResult {

    public FidSimulator() {
        super();
    }

    public FidSimulator(final ShiftClusterer m, final double sW, final double from, final double to, c.a.d.c.b_2 basis) {
        super(m, sW, from, to, basis);
    }

    @Override
    protected final void simulate() {
        final BasisBuilder basisBuilder = new BasisBuilder(basis);
        final TensorOps tensorOps = new TensorOps(basis);
        // A cluster value of -1 makes the builder take every spin of the model.
        final OperatorPair oC = basisBuilder.createBasis(model, -1);

        SpinOperators spin;
        c.a.d.d_2 roM, rO;
        int dim;
        int prod;
        new c.a.d.c.a_2();

        // dim is the product of all indices, for example 2·2·2 = 8 for three spins.
        dim = 1;
        for (int i = 0; i < model.getIndices().length; i++) {
            dim *= model.getIndices()[i];
        }
        final c.a.d.d_2 opMinus = c.a.d.b_2.b.a(dim, dim);
        final c.a.d.d_2 opClean = c.a.d.b_2.b.a(dim, dim);
        final c.a.d.d_2 opZ = c.a.d.b_2.b.a(dim, dim);
        final c.a.d.d_2 opPlus = c.a.d.b_2.b.a(dim, dim);
        final c.a.d.d_2 opX = c.a.d.b_2.b.a(dim, dim);
        final int length = model.getIndices().length;
        // Each spin's five operators are placed at its position between rO and roM, and each
        // family is accumulated into its own matrix.
        for (int n = 0; n < length; ++n) {
            spin = new SpinOperators(model.getIndices()[n]);
            if (n != 0) {
                prod = 1;
                for (int j = 0; j < n; ++j)
                    prod *= model.getIndices()[j];
                rO = c.a.d.b_2.b.a(prod);
            } else
                rO = c.a.d.b_2.b.a(1);
            if (n != length - 1) {
                prod = 1;
                for (int j = n + 1; j < length; ++j)
                    prod *= model.getIndices()[j];
                roM = c.a.d.b_2.b.a(prod);
            } else
                roM = c.a.d.b_2.b.a(1);
            basis.a(1.0, TensorOps.kron(
                    TensorOps.kron(rO, spin.operatorD),
                    roM), opMinus);
            basis.a(1.0, TensorOps.kron(
                    TensorOps.kron(rO, spin.operatorE),
                    roM), opClean);
            basis.a(1.0, TensorOps.kron(
                    TensorOps.kron(rO, spin.operatorC),
                    roM), opZ);
            basis.a(1.0, TensorOps.kron(
                    TensorOps.kron(rO, spin.operatorA),
                    roM), opPlus);
            basis.a(1.0, TensorOps.kron(
                    TensorOps.kron(rO, spin.operatorB),
                    roM), opX);
        }
        final c.a.d.d_2 _Cz = opZ.a();
        final c.a.d.d_2 _Cx = opMinus.a();

        // 90 degree pulse and its inverse
        basis.a(-Math.PI / 2, _Cx);
        final OperatorPair pulse = tensorOps.complexExp(_Cx);

        // The same scaling call is applied again with -1 to the already scaled _Cx before the
        // second exponential.
        basis.a(-1d, _Cx);
        final OperatorPair pulseInverse = tensorOps.complexExp(_Cx);

        basis.a(-1d, _Cz);
        // rho is pulse times the opZ pair times pulseInverse.
        OperatorPair rho = tensorOps.multiply
                (tensorOps.multiply(pulse, new OperatorPair(opZ.a(), opZ.c())), pulseInverse);

        // With shift 0 and endShift 10, a0 is about 0.314 and w about 0.628, which becomes
        // lowerBound, and lastX is w·16384.
        final double a0 = Math.PI / Math.abs(endShift - shift);
        final double w = a0 * 2.0;
        //Numero de puntos del FID
        final int L = 16384;
        this.lowerBound = w;
        this.size = L;
        this.lastX = lowerBound * size;
        primary = c.a.d.b_2.a.a(L, 1);
        this.secondary = c.a.d.b_2.a.a(L, 1);

        // free evolution propagator for one time step and its inverse
        final c.a.d.d_2 rhoMinus = oC.getLeftMatrix().a();
        basis.a(-w, rhoMinus);
        final OperatorPair evolve = tensorOps.complexExp(rhoMinus);
        basis.a(-1d, rhoMinus);
        final OperatorPair evolveInverse = tensorOps.complexExp(rhoMinus);
        // In the same window, decay is 0.2, so sample n is scaled by exp(-sW·n·0.2).
        final double decay = 2.0 / Math.abs(shift - endShift);
        for (int n = 0; n < L; ++n) {
            final double damping = Math.exp(-sW * n * decay);
            primary.a(n, 0, c.a.d.c.a_2.a(c.a.d.c.a_2.a(rho
                    .getLeftMatrix(), opPlus))
                    * damping / 2.0);
            this.secondary.a(n, 0, c.a.d.c.a_2.a(c.a.d.c.a_2
                    .a(rho.getRightMatrix(), opPlus))
                    * damping / 2.0);
            // rho advances only after it has been recorded, so sample 0 uses the state straight
            // after the pulse.
            rho = tensorOps
                    .multiply(tensorOps.multiply(evolve, rho), evolveInverse);
        }
    }
}
