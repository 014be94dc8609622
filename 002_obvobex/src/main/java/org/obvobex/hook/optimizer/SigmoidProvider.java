/*
 * Fits a four-parameter sigmoid c1 + (c0 − c1) / (1 + exp(−c2 (x − c3))) to points added through
 * addPoint, giving the sum of squared residuals as objective, its gradient, and a Gauss-Newton
 * Hessian. Points must be added before any evaluation. setFlags must be called before either
 * gradient method, since both index the locked array; a locked parameter gets a zero gradient
 * entry.
 */
package org.obvobex.hook.optimizer;

import java.awt.geom.Point2D;
import java.util.Vector;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.linalg.Algebra;

public class SigmoidProvider implements OptimizerDataProducerEx {
	private Vector points;
	private boolean[] locked;
	private static double G_STEP = 0.00000001;

	public void addPoint(Point2D.Double point){
		if (points==null)
			points=new Vector();
		points.add(point);
	}

	public double getValueAt(double[] params){
		double sum = 0;
		for (int i=0; i<points.size(); i++){
			Point2D.Double p = (Point2D.Double) points.elementAt(i);
			double fit = params[1] + (params[0] - params[1]) /
			(1 + Math.exp( -params[2] * (p.x - params[3])));			
			sum+=(fit-p.y)*(fit-p.y);
		}
		return sum;
	}

	public double[] getGradientAt(double[] params){
		double[] gAnalytical = getGradientAtAnalytical(params);
		return gAnalytical;
	}

	public double[] getGradientAtNumerical(double[] params){
		double[] gradient = new double[params.length];
		double[] biggerParams = new double[params.length];
		// Forward difference with step G_STEP: each unlocked parameter costs two objective
		// evaluations, and biggerParams is fully rewritten on each pass, so only entry i carries
		// the bump.
		for (int i=0; i<params.length; i++){
			if (!locked[i]){
				for (int j=0; j<params.length; j++){
					if (j==i)
						biggerParams[j] = params[j]+G_STEP;
					else
						biggerParams[j] = params[j];
				}
				double derivative = (getValueAt(biggerParams)-getValueAt(params))/G_STEP;
				gradient[i] = derivative;
			}
			else
				gradient[i] = 0.;
		}
		return gradient;
	}
	
	public double[] getGradientAtAnalytical(double[] params){
		double[] gradient = new double[params.length];

		double c0 = params[0];
		double c1 = params[1];
		double c2 = params[2];
		double c3 = params[3];
		
		for (int i=0; i<params.length; i++)
			gradient[i]=0.;
		
		for (int i=0; i<points.size(); i++){
			Point2D.Double p = (Point2D.Double) points.elementAt(i);
			double tmp = c1 + (c0 - c1)/(1. + Math.exp(-c2*(p.x-c3)));
			double e = p.y - tmp;
			
			// zt is clamped to 1e30 so that zt / (zt + 1)² gives about 1e-30 rather than Infinity
			// / Infinity = NaN when the exponent overflows.
			double zt = Math.exp(-c2*(p.x-c3));
			if (Double.isInfinite(zt)) zt = 1.e30;
			if (zt > 1.e30) zt = 1.e30;
			
			// With e = y − fit, each term is d/dck of (fit − y)² = −2 e · d fit/dck; for c0 that
			// derivative is 1 / (1 + zt).
			if (!locked[0]) gradient[0] += e * (-2.)/(1.+zt);
			if (!locked[1]) gradient[1] += e * 2.*(1./(1.+zt)-1.);
			if (!locked[2]) gradient[2] += e * 2.*(c0-c1)*(c3-p.x)*zt/Math.pow(zt+1.,2.);
			if (!locked[3]) gradient[3] += e * 2.*(c0-c1)*c2*zt/Math.pow(zt+1.,2.);
		}
		for (int i=0; i<gradient.length; i++)
			if (Double.isInfinite(gradient[i]))
				System.out.println("gradient["+i+"] is infinite");
			else if (Double.isNaN(gradient[i]))
				System.out.println("gradient["+i+"] is NaN");
		return gradient;
	}

	public double[][] getHessian(double[] params){

		double c0 = params[0];
		double c1 = params[1];
		double c2 = params[2];
		double c3 = params[3];
		
		DoubleMatrix2D matrix = DoubleFactory2D.dense.make(points.size(), params.length);
		
		double hessian00 = 0.;
		
		for (int i=0; i<points.size(); i++){
			Point2D.Double p = (Point2D.Double) points.elementAt(i);
			
			double zt = Math.exp(-c2*(p.x-c3));
			if (Double.isInfinite(zt)) zt = 1.e30;
			if (zt > 1.e30) zt = 1.e30;

			// Row i holds d fit/dck for the four parameters, so matrix is the residual Jacobian
			// with one row per point.
			matrix.set(i, 0, 1./(1.+zt) );
			matrix.set(i, 1, 1.-1./(1.+zt));
			matrix.set(i, 2, -(c0-c1)*(c3-p.x)*zt/( (zt+1.)*(zt+1.) ) );
			matrix.set(i, 3, -(c0-c1)*c2*zt/( (zt+1.)*(zt+1.) ) );
			
			// hessian00 sums 2 / (1 + zt)², the same value as the doubled [0][0] entry, and is
			// printed for comparison.
			hessian00 +=(2./((zt+1.)*(zt+1.)));
		}
		
		// Gauss-Newton approximation 2 * J^T * J of the Hessian
		DoubleMatrix2D result = Algebra.DEFAULT.mult(Algebra.DEFAULT.transpose(matrix), matrix);
		double[][] hessian = result.toArray();
		for (int i=0; i<hessian.length; i++)
			for (int j=0; j<hessian[i].length; j++)
				hessian[i][j] *= 2.;
		System.out.println("hessian(0,0): "+hessian00);
		return hessian;
	}


	public void setFlags(boolean[] locked){
		this.locked=locked;
	}


}
