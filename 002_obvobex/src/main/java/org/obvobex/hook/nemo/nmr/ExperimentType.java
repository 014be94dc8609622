package org.obvobex.hook.nemo.nmr;

/**
 * The following enumeration tells the type of the experiment
 * 
 * 
 */
public enum ExperimentType {

	/**
	 * This is the default case. It means that it was not possible to determine
	 * the experiment type
	 */
	UNDEF,

	/**
	 * Hetero nuclear single quantum correlation
	 */
	HSQC,

	/**
	 * Hetero nuclear multiple bond correlation
	 */
	HMBC,
	/**
	 * Homo nuclear correlation
	 */
	COSY,
	/**
	 * Rotating frame nuclear Overhauser effect spectroscopy
	 */
	ROESY,
	/**
	 * Nuclear Overhauser effect spectroscopy
	 */
	NOESY,
	/**
	 * Total Correlation Spectroscopy
	 */
	TOCSY;

	/**
	 * UNDEF prints as an empty string.
	 */
	public final String toString() {

		switch (this) {

		case HSQC:
			return "HSQC";
		case HMBC:
			return "HMBC";
		case COSY:
			return "COSY";
		case ROESY:
			return "ROESY";
		case NOESY:
			return "NOESY";
		case TOCSY:
			return "TOCSY";
		default:
			return "";
		}

	}

	/**
	 * HSQC, HMBC and COSY match the exact uppercase name or a lowercase substring, checked in that
	 * order, so "hsqcedetgp" gives HSQC. NOESY, ROESY and TOCSY match only exactly. A null name
	 * throws NullPointerException.
	 */
	public static ExperimentType determineExperimentType(String experimentName) {

		if (experimentName.equals("HSQC")
				|| experimentName.indexOf("hsqc") > -1)
			return HSQC;
		if (experimentName.equals("HMBC")
				|| experimentName.indexOf("hmbc") > -1)
			return HMBC;
		if (experimentName.equals("COSY")
				|| experimentName.indexOf("cosy") > -1)
			return COSY;
		if (experimentName.equals("NOESY"))
			return NOESY;
		if (experimentName.equals("ROESY"))
			return ROESY;
		if (experimentName.equals("TOCSY"))
			return TOCSY;

		return UNDEF;

	}

}
