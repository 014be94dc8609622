/*
 * Holds a solver's inputs and its results: two spectra, a kernel, a ShiftClusterer, the frequency,
 * the shift, the bounds and the point count. Subclasses such as FidSimulator fill the fields, and
 * SpectrumSimulation reads getPrimary, getSecondary, getSize and getLastX after calling simulate.
 */
package org.obvobex.hook.nemo.nmr.cluster;

public class SolverResult {

	protected c.a.d.d_2 primary; // primary spectrum
	protected c.a.d.d_2 secondary; // secondary spectrum
	protected c.a.d.c.b_2 kernel;
	protected ShiftClusterer model;
	protected double lowerBound;
	protected double frequency;
	protected double lastX;
	protected double upperBound;
	protected double shift;
	protected int order;
	public final double getLastX() {
		return lastX;
	}

	protected int size;

	/**
	 * Only kernel is set here, so the spectra stay null and the size stays 0.
	 */
	public SolverResult() {
		kernel = c.a.d.c.e_2.a;
	}

	/**
	 * hertz is stored as upperBound, while lowerBound, lastX, size and both spectra keep their
	 * defaults until a subclass writes them.
	 */
	public SolverResult(ShiftClusterer model, double frequency, double shift, double hertz, c.a.d.c.b_2 kernel) {
		this.model = model;
		this.kernel = kernel;
		this.frequency = frequency;
		this.shift = shift;
		upperBound = hertz;
	}

	public SolverResult(ShiftClusterer model, double frequency, double shift, double hertz, int order, c.a.d.c.b_2 kernel) {
		this.model = model;
		this.kernel = kernel;
		this.frequency = frequency;
		this.shift = shift;
		upperBound = hertz;
		this.order = order;
	}

	public final c.a.d.d_2 getPrimary() {
		return primary;
	}

	public final c.a.d.d_2 getSecondary() {
		return secondary;
	}

	public final int getSize() {
		return size;
	}
}
