/*
 * Holds the settings of one ntuple column, which convert passes field by field to
 * SpectraVariable.set.
 */
package org.obvobex.hook.converter;

class VariableDescriptor {
	String name;
	String dependency;
	String symbol;
	int dimension;
	String units;
	double firstValue;
	double lastValue;
}
