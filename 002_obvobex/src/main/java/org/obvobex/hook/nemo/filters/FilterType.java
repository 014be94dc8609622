package org.obvobex.hook.nemo.filters;

/**
 * Simple enum type to help classifying the filters
 */
public enum FilterType {
	/**
	 * Each filter reports one of these from getFilterType.
	 */
	UNKNOWN, VENDOR_SPECIFIC, FFT, BASELINE, APODIZATION, PHASE_CORRECTION, PHASE_CORRECTION2D, ZERO_FILLING, TRANSPOSE, ACQUISITION, SIMULATOR, POSPROCESSING, FITTING, GAUSSIAN, ADDITION, LORENTZIEN, SNV, ENHANCE2D
}
