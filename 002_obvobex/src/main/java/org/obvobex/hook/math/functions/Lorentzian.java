/*
 * Evaluates a Cauchy-shaped peak whose centre, width and height come from the mutable fields, read
 * afresh on every eval call, and reports an unbounded support region.
 */
package org.obvobex.hook.math.functions;

public class Lorentzian implements ScalarFunction {

	private double gamma = 1;
	private double location = 0;
	private double factor = 1;

	@Override
	public double eval(final double x) {
		// With the defaults, x = 1 gives y = 1 and 1 / (π · 2) ≈ 0.159; a gamma of 0 yields NaN
		// for every x.
		final double y = x-this.location;
		return this.factor / (this.gamma * Math.PI * (1.0 + (y / this.gamma)
				* (y / this.gamma)));
	}

	@Override
	public double[] getSupportRegion() {
		double[] region = { Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY };
		return region;
	}

	@Override
	public Symmetry getSymmetry() {
		// Even about zero only while the peak is centred there.
		return this.location == 0 ? Symmetry.EVEN : Symmetry.NONE;
	}

	public double getGamma() {
		return gamma;
	}

	public void setGamma(final double gamma) {
		this.gamma = gamma;
	}

	public double getLocation() {
		return location;
	}

	public void setLocation(final double location) {
		this.location = location;
	}

	public double getFactor() {
		return factor;
	}

	public void setFactor(final double factor) {
		this.factor = factor;
	}

}
