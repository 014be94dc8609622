/*
 * Turns an integer mode code into a 0/1 flag once, in the constructor; the public value field is
 * its only state, and any code not matched, negative ones included, lands on 0.
 */
package org.obvobex.hook.nemo;

import java.io.Serializable;

/**
 * value is 1 for modes 1, 3, 10 and 12, otherwise 0
 */
public final class ModeFlag implements Serializable {
	public int value;

	public ModeFlag(int mode) {
		if (mode == 1) {
			this.value = 1;
		} else if (mode == 10) {
			this.value = 1;
		} else if (mode == 2) {
			this.value = 0;
		} else if (mode == 11) {
			this.value = 0;
		} else if (mode == 3) {
			this.value = 1;
		} else if (mode == 8) {
			this.value = 0;
		} else if (mode == 7) {
			this.value = 0;
		} else if (mode == 5) {
			this.value = 0;
		} else if (mode == 9) {
			this.value = 0;
		} else if (mode == 12) {
			this.value = 1;
		} else {
			this.value = 0;
		}
	}
}
