/*
 * Finer filter kinds from getSpecificFilterType, where UNDEF is the default.
 */
package org.obvobex.hook.nemo.filters;

public enum SpecificFilterType {
	UNDEF, BASELINE_HAAR_WHITTAKER, BASELINE_WHITTAKER, VENDOR_BRUKER
}
