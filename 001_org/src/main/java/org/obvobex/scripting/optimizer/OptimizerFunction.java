/*
 * Fits a four-parameter logistic curve to paired x/y samples and returns the result as a JSON
 * string. Start values come from the y extremes and the steepest jump between neighbouring points.
 * A conjugate-gradient optimizer, handed a hill-climb optimizer, then refines them. The JSON holds
 * the input points, 200 samples of the fitted curve, R² and the sum of squared residuals, and the
 * fitted center and levels.
 */
package org.obvobex.scripting.optimizer;

import java.awt.geom.Point2D;

import org.obvobex.hook.JsFunctionBase;
import org.obvobex.hook.optimize.ConjugateGradient;
import org.obvobex.hook.optimize.HillClimbOptimizer;
import org.obvobex.hook.optimize.LogisticFitObjective;
import org.json.JSONObject;

public class OptimizerFunction extends JsFunctionBase {
	public String hello() {
		return "Hello";
	}

	public String sigmoid(double[] xs, double[] ys) {
		return this.sigmoid(xs, ys, null);
	}

	/**
	 * xs and ys must be the same length with at least one element, because ys[0] and xs[0] are
	 * read before the loop.
	 */
	public String sigmoid(double[] xs, double[] ys, Object parameter) {

		JSONObject brut = new JSONObject();
		LogisticFitObjective logisticFitObjective = new LogisticFitObjective();

		JSONObject pointsJson = new JSONObject();
		pointsJson.put("xs", xs);
		pointsJson.put("ys", ys);
		brut.put("points", pointsJson);

		JSONObject paramJson = new JSONObject();

		if (parameter != null) {
			paramJson = checkParameter(parameter);
		}

		double maxY = ys[0];
		double minY = ys[0];
		double maxX = xs[0];
		double minX = xs[0];
		double jumpMaxVal = 0;
		double jumpMaxPos = xs[0];
		double jumpMaxSlope = 0;

		for (int i = 0; i < xs.length; i++) {
			if (ys[i] < minY)
				minY = ys[i];
			if (ys[i] > maxY)
				maxY = ys[i];

			if (xs[i] < minX)
				minX = xs[i];
			if (xs[i] > maxX)
				maxX = xs[i];

			// the largest jump between neighbours gives the start center and slope
			if (i > 0) {
				if (Math.abs(ys[i] - ys[i - 1]) > jumpMaxVal) {
					jumpMaxPos = (xs[i] + xs[i - 1]) / 2.;
					jumpMaxVal = Math.abs(ys[i] - ys[i - 1]);
					jumpMaxSlope = (ys[i] - ys[i - 1]) / (xs[i] - xs[i - 1]);
				}
			}

			logisticFitObjective.addPoint(new Point2D.Double(xs[i], ys[i]));
		}

		double x0 = maxY;
		double x1 = minY;
		// The jump slope is divided by the y range, so a jump from 0 to 10 between x=1 and x=2
		// gives 10/10 = 1. When all ys are equal, the guard gives 0 instead of dividing by zero.
		double x2 = (x0 != x1) ? jumpMaxSlope / (x0 - x1) : 0.;
		double x3 = jumpMaxPos;

		double[] parameters = { x0, x1, x2, x3 };
		boolean[] frozen = { false, false, false, false };
		logisticFitObjective.setFrozen(frozen);

		// The hill climb optimizer is handed to the conjugate gradient one
		HillClimbOptimizer hillClimbOptimizer = new HillClimbOptimizer(
				logisticFitObjective, null, -1, parameters,
				logisticFitObjective.gradient(parameters), 1e-10, 1000);
		ConjugateGradient optimizer = new ConjugateGradient(logisticFitObjective,
				hillClimbOptimizer, -1, parameters,
				logisticFitObjective.gradient(parameters), 0., 100000);
		parameters = optimizer.optimize();

		// The 4 fitted parameters followed by an extended x range
		double[] paramD = new double[6];
		for (int i = 0; i < paramD.length - 2; i++) {
			paramD[i] = parameters[i];
		}
		// For minX 0 and maxX 10, this range is -10 to 20.
		paramD[4] = minX - Math.abs(minX - maxX);
		paramD[5] = maxX + Math.abs(minX - maxX);

		// Sample the fitted curve between minX and maxX
		final int SIZE = 200;
		double[] xs2 = new double[SIZE];
		double[] ys2 = new double[SIZE];

		// The last sample lands at maxX - step, not at maxX: for 0..10 the step is 0.05 and the
		// last x is 9.95.
		double step = (maxX - minX) / SIZE;
		for (int i = 0; i < SIZE; i++) {
			xs2[i] = minX + step * i;
			// Uses parameters[1] as the low level, parameters[0] as the high level, parameters[2]
			// as the steepness and parameters[3] as the center.
			ys2[i] = paramD[1] + (paramD[0] - paramD[1])
					/ (1 + Math.exp(-paramD[2] * (xs2[i] - paramD[3])));

		}

		JSONObject optim = new JSONObject();
		optim.put("xs", xs2);
		optim.put("ys", ys2);
		brut.put("fct", optim);

		// Statistics about this fit
		double SSQ = 0.;
		double ybar = 0.;
		double n = xs.length;
		for (int i = 0; i < xs.length; i++) {
			double residual = ys[i] - (parameters[1] + (parameters[0] - parameters[1])
					/ (1 + Math.exp(-parameters[2] * (xs[i] - parameters[3]))));
			SSQ += residual * residual;
			ybar += ys[i];
		}
		ybar = ybar / n;

		double SS_tot = 0.;
		double SS_res = 0.;
		for (int i = 0; i < xs.length; i++) {
			SS_tot += Math.pow(ys[i] - ybar, 2);
			SS_res += Math.pow(ys[i] - (parameters[1] + (parameters[0] - parameters[1])
					/ (1 + Math.exp(-parameters[2] * (xs[i] - parameters[3])))), 2);
		}

		JSONObject stats = new JSONObject();
		// The key keeps its colon, "R2:". When every y is equal, SS_tot is 0 and R² is reported as
		// 1.
		stats.put("R2:", SS_tot == 0 ? 1 : 1 - (SS_res / SS_tot));
		stats.put("SSQ", SSQ);

		brut.put("stats", stats);
		brut.put("center", parameters[3]);
		// These are the fitted levels, not the observed data extremes.
		brut.put("maxY", parameters[0]);
		brut.put("minY", parameters[1]);

		return brut.toString();
	}
}
