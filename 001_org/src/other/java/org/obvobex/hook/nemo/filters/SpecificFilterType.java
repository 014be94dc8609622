package org.obvobex.hook.nemo.filters;

/**
 * Type of specific filter like Haar Wavelet Whittaker based Baseline Correction or vendor specific processing
 */
public enum SpecificFilterType {
	/**
	 * Returned by SpectraFilter.getSpecificFilterType unless a subclass overrides it.
	 */
	UNDEF,
	BASELINE_HAAR_WHITTAKER,
	BASELINE_WHITTAKER,
	VENDOR_BRUKER,
}
