/*
 * Maps an integer spectrum type code to flags. real is set true on every branch. imaginary is true
 * only for codes 10 through 14, and special only for 14. mode is 1 for codes 1, 3, 10 and 12, and
 * 0 otherwise. depth stays 3 except for 10 and 11 (0) and 2 (1). Codes not listed fall to the last
 * branch.
 */
package org.obvobex.hook.nemo;

import java.io.Serializable;

/**
 * Flags describing a spectrum type code.
 *
 */

public final class SpectrumType implements Serializable {
	protected boolean imaginary, real;
	protected boolean special = false;
    
    public int mode;
    /**
     * This default of 3 is kept by every code that does not assign depth.
     */
    protected int depth = 3;

	
	/**
	 * Sets the flags for the given spectrum type code.
	 */
	public SpectrumType (int type) {
		if (type == 1) { 
			imaginary = false;
			real = true;
			mode = 1;
		} else if (type == 10) {
			imaginary = true;
			real = true;
			mode = 1;
			depth = 0;
		} else if (type == 2) {
			imaginary = false;
			real = true;
			mode = 0;
			depth = 1;
		} else if (type == 11) {
			imaginary = true;
			real = true;
			mode = 0;
			depth = 0;
		} else if (type == 3) {
			imaginary = false;
			real = true;
			mode = 1;
		} else if (type == 8 || type == 7) {
			imaginary = false;
			real = true;
			mode = 0;
		} else if (type == 5) {
			imaginary = false;
			real = true;
			mode = 0;
		} else if (type == 9) {
			imaginary = false;
			real = true;
			mode = 0;			
		} else if (type == 12) {
			imaginary = true;
			real = true;
			mode = 1;			
		} else if (type == 13) {
			imaginary = true;
			real = true;
			mode = 0;	
		} else if (type == 14) {
			imaginary = true;
			real = true;
			special = true;
			mode = 0;
		} else if (type== 6) {
			imaginary = false;
			real = true;
			mode = 0;
		} else {
			imaginary = false;
			real = true;
			mode = 0;
			depth = 3;		
		}
	}	
}
