/*
 * Offers static HSQC spectrum builders from a molfile or from atom and connection tables; both
 * return null.
 */
package org.obvobex.hook.nemo.nmr.simulation;

import org.obvobex.hook.JsFunctionBase;
import org.obvobex.hook.nemo.SpectraData;

public class HSQCSimulator extends JsFunctionBase {

	public static SpectraData fromMolFile(String molfile) {
		return null;
	}
	
	public static SpectraData fromTables(String atoms, String connections) {
		return null;
	}

}
