package org.obvobex.hook.nemo;

import java.io.Serializable;

/**
 * One variable of a spectrum (a column of a JCAMP-DX NTUPLES table): name, type (INDEPENDENT or
 * DEPENDENT), symbol, unit, dimension, and first and last values as written in the file.
 */
public final class SpectraVariable implements Serializable {
	public String name = "";

	public String type = "";

	public String symbol = "";

	public String unit = "";

	public int dimension = 0;

	public String first = "";

	public String last = "";

	public SpectraVariable() {
	}

	public SpectraVariable(String name, String type, String symbol, String unit, int dimension,
			String first, String last) {
		set(name, type, symbol, unit, dimension, first, last);
	}

	public final void set(String name, String type, String symbol, String unit, int dimension,
			String first, String last) {
		this.name = name;
		this.type = type;
		this.symbol = symbol;
		this.unit = unit;
		this.dimension = dimension;
		this.first = first;
		this.last = last;
	}

	public final void set(String name, String type, String symbol, String unit, int dimension,
			double first, double last) {
		set(name, type, symbol, unit, dimension, String.valueOf(first), String.valueOf(last));
	}
}
