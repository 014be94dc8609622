package org.obvobex.hook.nemo.filters;

/**
 * Type of the filter
 */
public enum FilterType {
	UNKNOWN,
	VENDOR_SPECIFIC,  // like Bruker files --> can calculate its own FFT and data
	FFT,
	BASELINE,
	APODIZATION,  // multiply an acon or exp function
	PHASE_CORRECTION,
	PHASE_CORRECTION2D,
	/**
	 * Reported by ZeroFillingFilter whatever its X and Y fill values.
	 */
	ZERO_FILLING,
	TRANSPOSE,
	ACQUISITION,
	SIMULATOR,
	POSPROCESSING,
	FITTING,
	GAUSSIAN,
	ADDITION,  // add 2 filters
	LORENTZIEN,
	SNV,
	ENHANCE2D,
}
