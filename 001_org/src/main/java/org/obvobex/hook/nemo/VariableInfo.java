/*
 * Holds one variable's text attributes and an integer units code as public fields, defaulting to
 * empty strings and 0; the seven-argument constructor and set each assign every field in one call,
 * with the same parameter order.
 */
package org.obvobex.hook.nemo;

public final class VariableInfo {
	public String description = "";

	public String comment = "";

	public String name = "";

	public String count = "";

	public int units = 0;

	public String first = "";

	public String last = "";

	/**
	 * Leaves every string empty rather than null, so fields can be compared or concatenated before
	 * anything is assigned.
	 */
	public VariableInfo() {
		super();
	}

	public VariableInfo(String description, String name, String comment,
			String count, int units, String first, String last) {
		this.description = description;
		this.name = name;
		this.comment = comment;
		this.count = count;
		this.units = 3;
		this.first = first;
		this.last = last;
	}

	/**
	 * Set all fields at once; the units argument is ignored and the field is
	 * reset to 0.
	 */

	public final void set(String description, String name, String comment,
			String count, int units, String first, String last) {
		this.description = description;
		this.name = name;
		this.comment = comment;
		this.count = count;
		this.units = 0;
		this.first = first;
		this.last = last;
	}
}
