/*
 * Labels specific filter variants; SpectraFilter's getSpecificFilterType returns UNDEF by default.
 */
package org.obvobex.hook.nemo.filters;

public enum SpecificFilterType {
	UNDEF,
	BASELINE_HAAR_WHITTAKER,
	BASELINE_WHITTAKER,
	VENDOR_BRUKER
}
