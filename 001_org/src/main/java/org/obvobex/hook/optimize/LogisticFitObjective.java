/*
 * Least-squares objective for fitting the logistic curve y = x1 + (x0 - x1) / (1 + exp(-x2 (px -
 * x3))) to stored points. evaluate returns the sum of squared residuals, and gradient returns its
 * analytic partial derivatives, leaving frozen components at zero. Add points with addPoint before
 * calling evaluate, and call setFrozen with at least four flags before calling gradient, since
 * both fields start as null.
 */
package org.obvobex.hook.optimize;

import java.awt.geom.Point2D;
import java.util.Vector;

public final class LogisticFitObjective implements DifferentiableObjective {

        // Vector of data points
        private Vector points;
        // instructions which parameters to freeze in gradient computations
        private boolean[] frozen;

        public final void addPoint(Point2D.Double point) {
                if (points == null)
                        points = new Vector();
                points.add(point);
        }

        @Override
        public final double evaluate(double[] x) {
                double f = 0.0;
                for (int i = 0; i < points.size(); i++) {
                        Point2D.Double p = (Point2D.Double) points.elementAt(i);
                        // Logistic function
                        double y = x[1] + (x[0] - x[1]) / (1.0 + Math.exp(-x[2] * (p.x - x[3])));
                        // Each point adds its squared residual, so an empty point list gives 0.
                        f += (y - p.y) * (y - p.y);
                }
                return f;
        }

        @Override
        public final double[] gradient(double[] x) {
                double[] gradient = new double[x.length];

                double x0 = x[0];
                double x1 = x[1];
                double x2 = x[2];
                double x3 = x[3];

                for (int i = 0; i < gradient.length; i++)
                        gradient[i] = 0.0;

                for (int i = 0; i < points.size(); i++) {
                        // Compute gradient for logistic function
                        Point2D.Double p = (Point2D.Double) points.elementAt(i);
                        // Here y is the residual, data minus model, so each term below is -2*y
                        // times a partial derivative of the model; for x0 that derivative is
                        // 1/(1+ee).
                        double y = p.y -
                                (x1 + (x0 - x1) /
                                 (1.0 + Math.exp(-x2 * (p.x - x3))));

                        // clamp the exponential to avoid overflow
                        double ee = Math.exp(-x2 * (p.x - x3));
                        // Capping ee at 1e30 keeps 1/(ee+1) near zero and ee/(ee+1)^2 near 1e-30,
                        // instead of infinity over infinity, which would give NaN.
                        if (Double.isInfinite(ee) || ee > 1.0e+30)
                                ee = 1.0e+30;
                        if (!frozen[0]) {
                                gradient[0] += y * -2.0 / (ee + 1.0);
                        }
                        if (!frozen[1]) {
                                gradient[1] += y * 2.0 * (1.0 / (ee + 1.0) - 1.0);
                        }
                        if (!frozen[2]) {
                                gradient[2] += y * 2.0 * (x0-x1)*(x3 - p.x)*ee / Math.pow((ee + 1.0), 2);
                        }
                        if (!frozen[3]) {
                                gradient[3] += y * 2.0 * (x0-x1) * x2 * ee / Math.pow((ee + 1.0), 2);
                        }
                }

                // report non-finite gradient components
                for (int i = 0; i < gradient.length; i++) {
                        // Non-finite components are only printed, and the gradient is returned
                        // unchanged.
                        if (Double.isInfinite(gradient[i]))
                                System.out.println("gradient["+i+"] is infinite");
                        else if (Double.isNaN(gradient[i]))
                                System.out.println("gradient["+i+"] is NaN");                        
                }              
                
                return gradient;
        }

        public final void setFrozen(boolean[] frozen) {
                this.frozen = frozen;
        }
}
