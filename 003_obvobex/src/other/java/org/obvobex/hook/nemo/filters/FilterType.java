/*
 * Categories a filter reports through getFilterType, such as UNKNOWN or ZERO_FILLING.
 */
package org.obvobex.hook.nemo.filters;

public enum FilterType {
	UNKNOWN, VENDOR_SPECIFIC, FFT, BASELINE, APODIZATION, PHASE_CORRECTION, PHASE_CORRECTION2D, ZERO_FILLING, TRANSPOSE, ACQUISITION, SIMULATOR, POSPROCESSING, FITTING, GAUSSIAN, ADDITION, LORENTZIEN, SNV;
}
