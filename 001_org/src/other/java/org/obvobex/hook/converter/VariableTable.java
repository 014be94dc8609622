/*
 * Keeps a table of per-variable columns as a Vector of SpectraVariableColumn entries. parseColumn
 * fills one attribute across all entries from one tag's value list, matching entries by position,
 * so separate calls for symbol, type, range, units and name line up by index. applyToSpectrum and
 * apply2DParams then copy ranges, units and point counts into a spectrum.
 */
package org.obvobex.hook.converter;

import java.util.Vector;

import org.obvobex.hook.nemo.SpectraData;
import org.obvobex.hook.util.JcampValueParser;

final class VariableTable extends Vector {
	private JcampValueParser tokenizer;

	private SpectraVariableColumn entry;

	/**
	 * Parsing of table columns
	 * 
	 * @param what
	 *            which column
	 * @param str
	 *            the string to parse
	 */

	final void parseColumn(int what, String str) {
		this.tokenizer = new JcampValueParser(str);
		int i = 0;
		while (this.tokenizer.hasMoreValues()) {

			// The i-th value of every column call lands in the same entry, and a list longer than
			// the table appends new entries.
			if (this.size() > i) {
				this.entry = (SpectraVariableColumn) this.elementAt(i);
			} else {
				this.entry = new SpectraVariableColumn();
				this.addElement(entry);
			}

			switch (what) {
			case 1:
				this.entry.symbol = tokenizer.nextValue();
				break;
			// Non-integer text becomes 0 instead of throwing; cases 4 and 5 do the same for the
			// range bounds.
			case 2: {
				try {
					this.entry.dataType = Integer.parseInt(this.tokenizer.nextValue());
				} catch (NumberFormatException nfe) {
					this.entry.dataType = 0;
				}
				break;
			}
			case 3:
				this.entry.dependency = tokenizer.nextValue();
				break;
			case 4:
				try {
					this.entry.minValue = Double.valueOf(this.tokenizer.nextValue());
				} catch (NumberFormatException nfe) {
					this.entry.minValue = 0;
				}
				break;
			case 5:
				try {
					this.entry.maxValue = Double.valueOf(this.tokenizer.nextValue());
				} catch (NumberFormatException nfn) {
					this.entry.maxValue = 0;
				}
				break;
			case 6:
				this.entry.units = tokenizer.nextValue();
				break;
			case 7:
				this.entry.name = tokenizer.nextValue();
				break;
			default:
			}
			i++;
		}
	}

	/**
	 * Apply spectrum table parameters to header
	 * 
	 * @param spectrum
	 *            the spectrum to apply header table settings to
	 */

	final void applyToSpectrum(SpectraData spectrum) {
		SpectraVariableColumn cd;
		// The X column is the one whose symbol matches the spectrum's X variable; with no match
		// the spectrum keeps its X range and units.
		cd = this.findByName(spectrum.getXVariable());

		if (cd != null) {
			spectrum.setFirstX(cd.minValue);
			spectrum.setLastX(cd.maxValue);
			spectrum.setXUnits(cd.units);
		}
		cd = this.findByName(spectrum.getYVariable());
		if (cd != null) {
			// The Y column's dataType value serves as the point count, but only when the spectrum
			// has none yet.
			if (spectrum.getNbPoints() == 0) {
				spectrum.setNbPoints(cd.dataType);
			}
			spectrum.setYUnits(cd.units);
		}
	}

	final void apply2DParams(SpectraData spectrum) {
		// Entry 1 gives the X range and entry 0 the Y range, so the table needs at least two
		// entries or elementAt throws ArrayIndexOutOfBoundsException.
		if (spectrum.containsParam("2D_Y_NUCLEUS")) {
			spectrum.putParam("2D_X_FIRST",
					((SpectraVariableColumn) this.elementAt(1)).minValue);
			spectrum.putParam("2D_X_LAST",
					((SpectraVariableColumn) this.elementAt(1)).maxValue);
			spectrum.putParam("2D_Y_FIRST",
					((SpectraVariableColumn) this.elementAt(0)).minValue);
			spectrum.putParam("2D_Y_LAST",
					((SpectraVariableColumn) this.elementAt(0)).maxValue);
		}
	}

	/**
	 * find the entry in the table with a particular name
	 * 
	 * @param str
	 *            the name column to look for
	 * @return reference to the column with the name
	 */

	private SpectraVariableColumn findByName(String str) {
		// Returns the first entry whose symbol equals str, or null for a null name or no match.
		SpectraVariableColumn temp = null;
		for (int i = 0; i < this.size(); i++) {
			if (str != null && str.equals(((SpectraVariableColumn) this.elementAt(i)).symbol)) {
				temp = (SpectraVariableColumn) this.elementAt(i);
				break;
			}
		}
		return temp;
	}
}
