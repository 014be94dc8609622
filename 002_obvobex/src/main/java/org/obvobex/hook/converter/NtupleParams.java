package org.obvobex.hook.converter;

import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.util.CommaSpaceTokenizer;

/**
 * The NTUPLES table of a JCAMP-DX file: one VariableDescriptor per variable, in file order. Each
 * of the SYMBOL, VAR_DIM, UNITS, FIRST, LAST, VAR_TYPE and VAR_NAME records fills one column.
 */
final class NtupleParams extends Vector {

	// column: 1 symbol, 2 dimension, 3 units, 4 first, 5 last, 6 type, 7 name
	final void put(int column, String content) {
		CommaSpaceTokenizer tokens = new CommaSpaceTokenizer(content);
		// The j-th token goes to the j-th row; missing rows are created.
		for (int j = 0; tokens.hasMoreTokens(); ++j) {
			VariableDescriptor current;
			if (this.size() > j) {
				current = (VariableDescriptor) this.elementAt(j);
			} else {
				current = new VariableDescriptor();
				this.addElement(current);
			}
			String token = tokens.nextToken().trim();
			switch (column) {
				case 1:
					current.symbol = token;
					break;
				case 2:
					try {
						current.dimension = Integer.parseInt(token);
					} catch (NumberFormatException e) {
						current.dimension = 0;
					}
					break;
				case 3:
					current.units = token;
					break;
				case 4:
					try {
						current.firstValue = Double.parseDouble(token);
					} catch (NumberFormatException e) {
						current.firstValue = 0;
					}
					break;
				case 5:
					try {
						current.lastValue = Double.parseDouble(token);
					} catch (NumberFormatException e) {
						current.lastValue = 0;
					}
					break;
				case 6:
					current.dependency = token;
					break;
				case 7:
					current.name = token;
					break;
			}
		}
	}

	/**
	 * At a DATATABLE: the row whose symbol is the X variable gives the X range and units; the Y row
	 * gives the Y units, and the number of points when none is set yet.
	 */
	final void prepare(SpectraData spectraData) {
		VariableDescriptor row;
		if ((row = findBySymbol(spectraData.getXVariable())) != null) {
			spectraData.setFirstX(row.firstValue);
			spectraData.setLastX(row.lastValue);
			spectraData.setXUnits(row.units);
		}
		if ((row = findBySymbol(spectraData.getYVariable())) != null) {
			if (spectraData.getNbPoints() == 0) {
				spectraData.setNbPoints(row.dimension);
			}
			spectraData.setYUnits(row.units);
		}
	}

	/**
	 * After the last page of a 2D file: row 1 holds the X range and row 0 the Y range (the file
	 * lists the Y dimension first).
	 */
	final void finish(SpectraData spectraData) {
		if (spectraData.containsParam("2D_Y_NUCLEUS") && this.size() > 1) {
			spectraData.putParam("2D_X_FIRST", ((VariableDescriptor) this.elementAt(1)).firstValue);
			spectraData.putParam("2D_X_LAST", ((VariableDescriptor) this.elementAt(1)).lastValue);
			spectraData.putParam("2D_Y_FIRST", ((VariableDescriptor) this.elementAt(0)).firstValue);
			spectraData.putParam("2D_Y_LAST", ((VariableDescriptor) this.elementAt(0)).lastValue);
		}
	}

	private VariableDescriptor findBySymbol(String symbol) {
		for (int j = 0; j < this.size(); ++j) {
			if (((VariableDescriptor) this.elementAt(j)).symbol != null
					&& ((VariableDescriptor) this.elementAt(j)).symbol.equals(symbol)) {
				return (VariableDescriptor) this.elementAt(j);
			}
		}
		return null;
	}
}
