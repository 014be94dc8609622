/*
 * Fits z = a*x^2 + b*y^2 + c*x*y + d*x + e*y + f to sample points by least squares. It accumulates
 * power sums into the 6x6 normal-equation matrix and right-hand side. LAPACK then factors the
 * matrix with a Cholesky factorization and solves for the six coefficients.
 */
package org.obvobex.hook.math.util;

import org.netlib.lapack.Dpotrf;
import org.netlib.lapack.Dpotrs;
import org.netlib.util.intW;

public class Statistics {
    private static final boolean isDebug = false;

    /**
     * Point i is (valsX[i], valsY[i], valsZ[i]), and the count comes from valsX, so valsY and
     * valsZ must be at least as long. Returns {a, b, c, d, e, f}.
     */
    public static double[] fitBivariatePolynomial(double[] valsX, double[] valsY, double[] valsZ)
    {
        int sz = valsX.length;
        double sY = 0.0d;
        double sY2 = 0.0d;
        double sY3 = 0.0d;
        double sY4 = 0.0d;
        double sX = 0.0d;
        double sXY = 0.0d;
        double sXY2 = 0.0d;
        double sXY3 = 0.0d;
        double sX2 = 0.0d;
        double sX2Y = 0.0d;
        double sX2Y2 = 0.0d;
        double sX3 = 0.0d;
        double sX3Y = 0.0d;
        double sX4 = 0.0d;
        double sZ = 0.0d;
        double sYZ = 0.0d;
        double sY2Z = 0.0d;
        double sXZ = 0.0d;
        double sXYZ = 0.0d;
        double sX2Z = 0.0d;
        // Each sum is the product of two monomials from the basis {x^2, y^2, xy, x, y, 1}, taken
        // over all points, which gives the entries of the normal-equation matrix.
        for (int i = 0; i < sz; ++i) {
            sY += valsY[i];
            sY2 += valsY[i] * valsY[i];
            sY3 += valsY[i] * valsY[i] * valsY[i];
            sY4 += valsY[i] * valsY[i] * valsY[i] * valsY[i];
            sX += valsX[i];
            sXY += valsX[i] * valsY[i];
            sXY2 += valsX[i] * valsY[i] * valsY[i];
            sXY3 += valsX[i] * valsY[i] * valsY[i] * valsY[i];
            sX2 += valsX[i] * valsX[i];
            sX2Y += valsX[i] * valsX[i] * valsY[i];
            sX2Y2 += valsX[i] * valsX[i] * valsY[i] * valsY[i];
            sX3 += valsX[i] * valsX[i] * valsX[i];
            sX3Y += valsX[i] * valsX[i] * valsX[i] * valsY[i];
            sX4 += valsX[i] * valsX[i] * valsX[i] * valsX[i];
            sX2Z += valsX[i] * valsX[i] * valsZ[i];
            sY2Z += valsY[i] * valsY[i] * valsZ[i];
            sXYZ += valsX[i] * valsY[i] * valsZ[i];
            sXZ += valsX[i] * valsZ[i];
            sYZ += valsY[i] * valsZ[i];
            sZ += valsZ[i];
        }
        // upper triangle of the normal equations for z = a*x^2 + b*y^2 + c*x*y + d*x + e*y + f
        double[] abcdef = new double[6 * 6];
        abcdef[0 * 6 + 0] = sX4;
        abcdef[0 * 6 + 1] = sX2Y2;
        abcdef[0 * 6 + 2] = sX3Y;
        abcdef[0 * 6 + 3] = sX3;
        abcdef[0 * 6 + 4] = sX2Y;
        abcdef[0 * 6 + 5] = sX2;
        abcdef[1 * 6 + 1] = sY4;
        abcdef[1 * 6 + 2] = sXY3;
        abcdef[1 * 6 + 3] = sXY2;
        abcdef[1 * 6 + 4] = sY3;
        abcdef[1 * 6 + 5] = sY2;
        abcdef[2 * 6 + 2] = sX2Y2;
        abcdef[2 * 6 + 3] = sX2Y;
        abcdef[2 * 6 + 4] = sXY2;
        abcdef[2 * 6 + 5] = sXY;
        abcdef[3 * 6 + 3] = sX2;
        abcdef[3 * 6 + 4] = sXY;
        abcdef[3 * 6 + 5] = sX;
        abcdef[4 * 6 + 4] = sY2;
        abcdef[4 * 6 + 5] = sY;
        abcdef[5 * 6 + 5] = sz;
        // Mirrors the row-major upper triangle into the lower one. LAPACK reads the array
        // column-major, so its "U" triangle is the row-major lower triangle, which would otherwise
        // be zeros.
        for (int j = 1; j < 6; ++j) {
            for (int k = 0; k < j; ++k) {
                abcdef[j * 6 + k] = abcdef[k * 6 + j];
            }
        }
        double[] abcdef2 = new double[6];
        abcdef2[0 * 1 + 0] = sX2Z;
        abcdef2[1 * 1 + 0] = sY2Z;
        abcdef2[2 * 1 + 0] = sXYZ;
        abcdef2[3 * 1 + 0] = sXZ;
        abcdef2[4 * 1 + 0] = sYZ;
        abcdef2[5 * 1 + 0] = sZ;
        intW info = new intW(0);
        // Cholesky factorization needs a positive definite matrix. A nonzero info means it is not,
        // as with empty input or points that cannot fix all six coefficients.
        Dpotrf.dpotrf("U", 6 , abcdef, 0, 6, info);
        if (info.val != 0) {
            throw new IllegalArgumentException("Points do not determine a unique fit, factorization info " + info.val);
        }
        // solve the linear equation system
        Dpotrs.dpotrs("U", 6, 1, abcdef, 0, 6, abcdef2, 0, 6, info);
        return abcdef2;
    }
}
