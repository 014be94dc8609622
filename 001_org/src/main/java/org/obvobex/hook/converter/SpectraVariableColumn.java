package org.obvobex.hook.converter;

/**
 * Holds the description of one column of an NTUPLES table.
 */
class SpectraVariableColumn {

	String name;

	String units;

	String symbol;

	/**
	 * Copied into VariableInfo.count by Jcamp.
	 */
	int dataType;

	String dependency;

	double minValue;

	double maxValue;

	SpectraVariableColumn() {

	}
}
