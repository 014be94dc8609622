/*
 * Builds a symmetric tridiagonal system and solves it for a weighted copy of the data. The
 * diagonal holds integer weights plus a smoothing penalty, and the off-diagonals hold the negated
 * penalty. The work runs in two inline stages on shared local arrays. An LU factorization with
 * partial pivoting overwrites DL, D, DU, DU2 and ipiv, then forward and back substitution reads
 * those factors to turn B into the solution. The factorization must finish first, because the
 * solve reads DL as multipliers and DU2 as pivoting fill-in rather than as the original bands.
 */
package org.obvobex.hook;

import java.util.Arrays;

import org.netlib.err.Xerbla;
import org.netlib.util.intW;

/**
 * Solves A*X = B for a symmetric tridiagonal matrix A
 * using LU factorization (dgttrf) and forward/back substitution (dgttrs).
 */
public final class TridiagonalSolver {

    /**
     *
     * @param rhs The data vector (not modified); a copy of it multiplied by the weights is the right-hand side
     * @param diagonal The weights added to the diagonal elements
     * @param offDiagonal The smoothing value; the off-diagonal elements are its negation
     * @return The solution of the linear least-square system
     */
    public static double[] solveTridiagonal(double[] rhs, int[] diagonal, double offDiagonal) {

        // The solution is written into this clone in place. Its length sets the system size, so
        // the diagonal array must hold at least that many weights.
        double[] B = rhs.clone();
        int size = B.length;
        intW error = new intW(0);
        int[] ipiv = new int[size];

        // DL and DU have size-1 entries and DU2 has size-2, so a data vector shorter than two
        // elements gives a negative array size and throws NegativeArraySizeException before any
        // work.
        double[] DL = new double[size - 1];
        Arrays.fill(DL, -1 * offDiagonal);

        // DU starts as an identical copy, which makes the matrix symmetric. It is cloned rather
        // than shared because the factorization rewrites DL and DU differently.
        double[] DU = DL.clone();
        double[] DU2 = new double[size - 2];
        double[] D = new double[size];

        // End rows get one penalty and interior rows two, so every row sums to its weight, and a
        // constant data vector comes back unchanged. Example: size 3, weights [1,1,1] and penalty
        // 2 give D=[3,5,3] with off-diagonals -2, and each row sums to 1.
        D[0] = (double) (diagonal[0] + offDiagonal);
        D[size - 1] = (double) (diagonal[size - 1] + offDiagonal);
        for (int i = 1; i < (size - 1); i++) {
            D[i] = (double) (diagonal[i] + 2 * offDiagonal);
        }

        int n = size;
        double zero = 0.0;

        // dgttrf: LU factorization with partial pivoting
        error.val = 0;
        if (n < 0) {
            error.val = -1;
            Xerbla.xerbla("DGTTRF", -error.val);
        } else if (n != 0) {
            // ipiv starts as the identity, 1-based, so a row that is never swapped keeps its own
            // index; the solve treats ipiv[i-1]==i+1 as a swap of rows i and i+1.
            for (int i = 1; i <= n; i++) {
                ipiv[(i - 1)] = i;
            }
            for (int i = 1; i <= (n - 2); i++) {
                DU2[(i - 1)] = zero;
            }
            // Eliminates the sub-diagonal entry of every pair except the last. When DL is larger
            // in magnitude the rows are swapped, and row i+1's upper entry moves into DU2, the
            // second superdiagonal of U.
            for (int i = 1; i <= (n - 2); i++) {
                if ((Math.abs(D[(i - 1)]) >= Math.abs(DL[(i - 1)]))) {
                    // No row interchange required
                    if (D[(i - 1)] != zero) {
                        // The multiplier replaces DL so the solve can reapply it to B. Example
                        // from the 3x3 case: fact=-2/3 and D[1]=5-(-2/3)(-2)=11/3.
                        double fact = DL[(i - 1)] / D[(i - 1)];
                        DL[(i - 1)] = fact;
                        D[(i + 1 - 1)] = D[(i + 1 - 1)] - fact * DU[(i - 1)];
                    }
                } else {
                    // Interchange rows i and i+1
                    double fact = D[(i - 1)] / DL[(i - 1)];
                    D[(i - 1)] = DL[(i - 1)];
                    DL[(i - 1)] = fact;
                    double temp = DU[(i - 1)];
                    DU[(i - 1)] = D[(i + 1 - 1)];
                    D[(i + 1 - 1)] = temp - fact * D[(i + 1 - 1)];
                    DU2[(i - 1)] = DU[(i + 1 - 1)];
                    DU[(i + 1 - 1)] = -(fact * DU[(i + 1 - 1)]);
                    ipiv[(i - 1)] = (i + 1);
                }
            }
            // The last pair is handled on its own because row n has no entry two columns to the
            // right, so no DU2 fill-in is written. Example: |11/3|>=2, so fact=-6/11 and
            // D[2]=3-12/11=21/11.
            if (n > 1) {
                int i = n - 1;
                if ((Math.abs(D[(i - 1)]) >= Math.abs(DL[(i - 1)]))) {
                    if (D[(i - 1)] != zero) {
                        double fact = DL[(i - 1)] / D[(i - 1)];
                        DL[(i - 1)] = fact;
                        D[(i + 1 - 1)] = D[(i + 1 - 1)] - fact * DU[(i - 1)];
                    }
                } else {
                    double fact = D[(i - 1)] / DL[(i - 1)];
                    D[(i - 1)] = DL[(i - 1)];
                    DL[(i - 1)] = fact;
                    double temp = DU[(i - 1)];
                    DU[(i - 1)] = D[(i + 1 - 1)];
                    D[(i + 1 - 1)] = temp - fact * D[(i + 1 - 1)];
                    ipiv[(i - 1)] = (i + 1);
                }
            }

            // Report the first zero pivot, if any
            for (int i = 1; i <= n; i++) {
                // error.val records the 1-based index of the first zero pivot in U. The counter
                // is reset before the solve, which then divides by that pivot and gives infinite
                // or NaN entries.
                if (D[(i - 1)] == zero) {
                    error.val = i;
                    break;
                }
            }
        }

        // The right-hand side is the data times the weights. This can come after factoring because
        // the factorization never reads or writes B.
        for (int i = 0; i < size; i++) {
            B[i] = B[i] * diagonal[i];
        }

        int N = size;
        int nRhs = 1;
        String T = "N";

        // dgttrs: solves the factored system
        error.val = 0;
        // The option string selects the untransposed solve; the checks below set negative codes
        // that go to Xerbla, as the factorization stage does.
        boolean notran = (T.regionMatches(0, "N", 0, 1) || T.regionMatches(0, "n", 0, 1));
        if (!(notran)
                && !(T.regionMatches(0, "T", 0, 1) || T.regionMatches(0, "t", 0, 1))
                && !(T.regionMatches(0, "C", 0, 1) || T.regionMatches(0, "c", 0, 1))) {
            error.val = -1;
        } else if (N < 0) {
            error.val = -2;
        } else if (size < Math.max(N, 1)) {
            error.val = -10;
        }
        if (error.val != 0) {
            Xerbla.xerbla("DGTTRS", -error.val);
        } else if (N != 0) {
            if (N != 0 && nRhs != 0) {
                if (notran) {
                    // Solve A*X = B
                    if (nRhs <= 1) {
                        int j = 1;
                        while (true) {
                            // The forward pass applies the recorded swaps and L multipliers. When
                            // ip equals i the odd index reduces to i+1 and nothing moves; when ip
                            // equals i+1, rows i and i+1 trade places first. Example with data
                            // [1,1,1]: B[1]=1+2/3=5/3, then B[2]=1+(6/11)(5/3)=21/11.
                            for (int i = 1; i <= (N - 1); i++) {
                                int ip = ipiv[(i - 1)];
                                // The (j-1)*size term is a column-major offset, which is zero for
                                // the single right-hand side used here.
                                double temp = B[(i + 1 - ip + i - 1) + (j - 1) * size] - DL[(i - 1)] * B[(ip - 1) + (j - 1) * size];
                                B[(i - 1) + (j - 1) * size] = B[(ip - 1) + (j - 1) * size];
                                B[(i + 1 - 1) + (j - 1) * size] = temp;
                            }

                            // Back substitution through U runs from the bottom row up, using DU
                            // and DU2. Example: B[2]=(21/11)/(21/11)=1, B[1]=(5/3+2)/(11/3)=1,
                            // B[0]=(1+2-0)/3=1, giving [1,1,1], which multiplies back to the
                            // weighted data.
                            B[(N - 1) + (j - 1) * size] = B[(N - 1) + (j - 1) * size] / D[(N - 1)];
                            if (N > 1) {
                                B[((N - 1) - 1) + (j - 1) * size] = (B[((N - 1) - 1) + (j - 1) * size] - DU[((N - 1) - 1)] * B[(N - 1) + (j - 1) * size]) / D[((N - 1) - 1)];
                            }
                            // Rows above the last two subtract both superdiagonals, because a swap
                            // during factoring can leave a nonzero DU2 entry two columns right.
                            for (int i = N - 2; i >= 1; i--) {
                                B[(i - 1) + (j - 1) * size] = (B[(i - 1) + (j - 1) * size] - DU[(i - 1)] * B[(i + 1 - 1) + (j - 1) * size] - DU2[(i - 1)] * B[(i + 2 - 1) + (j - 1) * size]) / D[(i - 1)];
                            }
                            if (j >= nRhs) {
                                break;
                            }
                            j++;
                        }
                    } else {
                        for (int j = 1; j <= nRhs; j++) {
                            for (int i = 1; i <= (N - 1); i++) {
                                if (ipiv[(i - 1)] == i) {
                                    B[(i + 1 - 1) + (j - 1) * size] = B[(i + 1 - 1) + (j - 1) * size] - DL[(i - 1)] * B[(i - 1) + (j - 1) * size];
                                } else {
                                    double temp = B[(i - 1) + (j - 1) * size];
                                    B[(i - 1) + (j - 1) * size] = B[(i + 1 - 1) + (j - 1) * size];
                                    B[(i + 1 - 1) + (j - 1) * size] = (temp - DL[(i - 1)] * B[(i - 1) + (j - 1) * size]);
                                }
                            }

                            B[(N - 1) + (j - 1) * size] = B[(N - 1) + (j - 1) * size] / D[(N - 1)];
                            if (N > 1) {
                                B[((N - 1) - 1) + (j - 1) * size] = (B[((N - 1) - 1) + (j - 1) * size] - DU[((N - 1) - 1)] * B[(N - 1) + (j - 1) * size]) / D[((N - 1) - 1)];
                            }
                            for (int i = N - 2; i >= 1; i--) {
                                B[(i - 1) + (j - 1) * size] = (B[(i - 1) + (j - 1) * size] - DU[(i - 1)] * B[(i + 1 - 1) + (j - 1) * size] - DU2[(i - 1)] * B[(i + 2 - 1) + (j - 1) * size]) / D[(i - 1)];
                            }
                        }
                    }
                } else {
                    // Solve A**T*X = B
                    if (nRhs <= 1) {
                        int j = 1;
                        while (true) {
                            B[(0) + (j - 1) * size] = B[(0) + (j - 1) * size] / D[0];
                            if (N > 1) {
                                B[(1) + (j - 1) * size] = (B[(1) + (j - 1) * size] - DU[(0)] * B[(0) + (j - 1) * size]) / D[(1)];
                            }
                            for (int i = 3; i <= N; i++) {
                                B[(i - 1) + (j - 1) * size] = (B[(i - 1) + (j - 1) * size] - DU[(i - 1 - 1)] * B[(i - 1 - 1) + (j - 1) * size] - DU2[(i - 2 - 1)] * B[(i - 2 - 1) + (j - 1) * size]) / D[(i - 1)];
                            }
                            for (int i = N - 1; i >= 1; i--) {
                                int ip = ipiv[(i - 1)];
                                double temp = B[(i - 1) + (j - 1) * size] - DL[(i - 1)] * B[(i + 1 - 1) + (j - 1) * size];
                                B[(i - 1) + (j - 1) * size] = B[(ip - 1) + (j - 1) * size];
                                B[(ip - 1) + (j - 1) * size] = temp;
                            }
                            if (j >= nRhs) {
                                break;
                            }
                            j++;
                        }
                    } else {
                        for (int j = 1; j <= nRhs; j++) {
                            B[(0) + (j - 1) * size] = B[(0) + (j - 1) * size] / D[0];
                            if (N > 1) {
                                B[(1) + (j - 1) * size] = (B[(1) + (j - 1) * size] - DU[(0)] * B[(0) + (j - 1) * size]) / D[(1)];
                            }
                            for (int i = 3; i <= N; i++) {
                                B[(i - 1) + (j - 1) * size] = (B[(i - 1) + (j - 1) * size] - DU[(i - 1 - 1)] * B[(i - 1 - 1) + (j - 1) * size] - DU2[(i - 2 - 1)] * B[(i - 2 - 1) + (j - 1) * size]) / D[(i - 1)];
                            }
                            for (int i = N - 1; i >= 1; i--) {
                                if (ipiv[(i - 1)] == i) {
                                    B[(i - 1) + (j - 1) * size] = B[(i - 1) + (j - 1) * size] - DL[(i - 1)] * B[(i + 1 - 1) + (j - 1) * size];
                                } else {
                                    double temp = B[(i + 1 - 1) + (j - 1) * size];
                                    B[(i + 1 - 1) + (j - 1) * size] = (B[(i - 1) + (j - 1) * size] - DL[(i - 1)] * temp);
                                    B[(i - 1) + (j - 1) * size] = temp;
                                }
                            }
                        }
                    }
                }
            }
        }

        // Returns the clone, now holding the solution, with the same length as the input data.
        return B;
    }
}
