/*
 * turns a written 1D NMR peak list, a header with nucleus and 'NMR (frequency, solvent)', a colon,
 * then comma-separated peaks, into NMRSignal1D objects. parseSpectrum rewrites the text with a
 * chain of regexes, splits it into one piece per signal, sorts the bracketed items into
 * multiplicity, integral, couplings and assignment, and reads the shift range; createSignal packs
 * each piece. Nucleus 1H and 400 MHz are used when the header gives none.
 */
package org.obvobex.hook;

import java.util.Vector;

import org.obvobex.hook.nemo.nmr.IntegralData;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.NMRSignal1D;

public final class NmrSignalParser {
	private static final Nucleus defaultNucleus = Nucleus.NUC_1H;

	public final NMRSignal1D[] parseSpectrum(String text){
		Vector signals = new Vector();
		double frequency = 400.0D;
		Nucleus nucleus = defaultNucleus;

		// a comma between digits becomes a decimal point, so '7,26' reads 7.26, and line breaks
		// become spaces so the later whole-text patterns see one line.
		text = text.replaceAll("\u2212", "-");
		text = text.replaceAll("([0-9]),([0-9])", "$1.$2");
		text = text.replaceAll("[\r\n]+", " ");

		String solvent = "";
		// with no colon after the 'NMR (...)' group, one is inserted right after it so the header
		// split below still works.
		text = text.replaceAll("^(.*NMR *\\([^\\)]*\\))([^:]*)$", "$1:$2");
		String part;
		String token;
		// the part before ':' holds nucleus, frequency and solvent
		if (text.indexOf(":") > 0){
			part = text.substring(0, text.indexOf(":"));
			text = text.substring(text.indexOf(":") + 1);

			if ((part.indexOf(" ") > 0) && ((token = part.substring(0, part.indexOf(" "))).matches("[0-9]{1,3}[A-Z][a-z]?")))
				nucleus = Nucleus.determineNucleus(token);

			if ((part.indexOf("(") > 0) && ((token = part.substring(part.indexOf("(") + 1)).indexOf(")") > 0)){
				token = token.substring(0, token.indexOf(")"));
				String[] fields = token.split(",");
				// a field containing 'mhz' past its first character gives the frequency; the first
				// other field is the solvent, spaces removed.
				for (int i = 0; i < fields.length; ++i)
					if (fields[i].toLowerCase().indexOf("mhz") > 0)
						try {
							frequency = parseNumber(fields[i].replaceAll("[^0-9.]", ""));
						}catch (NumberFormatException e) {
						}
					else if (solvent.equals(""))
						solvent = fields[i].replaceAll(" ", "");
			}
		}

		text = text.replaceAll("^[^-0-9.]*", "");

		// words beginning with app or exch after a non-letter are dropped, and labels such as 'J3
		// = 7' become 'J=7'; these patterns need the spaces that are removed just below.
		text = text.replaceAll("([^a-zA-Z])app[^ ,]*", "$1");
		text = text.replaceAll("([^a-zA-Z])exch[^ ,]*", "$1");
		text = text.replaceAll("([^a-zA-Z])J[0-9]*[ =]+", "$1J=");

		text = text.replaceAll(" ", "");
		text = text.replaceAll("\\[", "(");
		text = text.replaceAll("\\]", ")");

		// outermost brackets become [ ], inner ones stay ( )
		int i = 0;
		part = "";
		for (int j = 0; j < text.length(); ++j)
			if (text.charAt(j) == '(')
				if (++i == 1)
					part = part + "[";
				else
					part = part + "(";
			else if (text.charAt(j) == ')')
				if (--i == 0)
					part = part + "]";
				else
					part = part + ")";
			else
				part = part + text.charAt(j);

		// commas outside brackets separate the signals
		part = part.replaceAll(",(?![^\\[]*\\])", "|").replaceAll(",", "/");
		text = part;
		// e.g. '7.26 (d, J = 8.0 Hz, 2H), 3.10 (s, 3H)' reaches this split as
		// '7.26[d/J=8.0Hz/2H]|3.10[s/3H]'.
		String[] signalTexts = text.split("\\|");
		for (int j = 0; j < signalTexts.length; ++j) {
			Vector couplings = new Vector();
			double integral = 0.0D;

			String multiplicity = "";
			String assignment = "";
			String range;
			if (signalTexts[j].indexOf("[") > 0) {
				range = signalTexts[j].substring(0, signalTexts[j].indexOf("["));
				signalTexts[j] = signalTexts[j].substring(signalTexts[j].indexOf("[") + 1);

				if (signalTexts[j].indexOf("]") > 0) {
					signalTexts[j] = signalTexts[j].substring(0, signalTexts[j].indexOf("]"));
					String[] items = signalTexts[j].split("/");
					// k keeps its value between items, so a bare number after a coupling is
					// another coupling: 'd/J=8.0/2.1/2H' gives multiplicity d, couplings 8.0 and
					// 2.1 and integral 2. Any other item is the assignment when first or last,
					// else ignored.
					int k = 0;
					for (int l = 0; l < items.length; ++l) {
						if ((items[l].matches("[a-z ]*")) && (multiplicity.equals("")))
							k = 1;
						else if ((items[l].matches("[0-9.]+H")) && (integral == 0.0D))
							k = 3;
						else if (items[l].matches("[0-9]?J=.*")) {
							k = 4;
							// a digit before J, as in '3J=7', would otherwise end up in the
							// coupling value.
							items[l] = items[l].replaceAll("[0-9]J", "");
						} else if (items[l].indexOf("Hz") > 0)
							k = 4;
						else if ((k != 4) || (!items[l].matches("[0-9.]*")))
							if ((l != items.length - 1) && (l != 0))
								k = 0;
							else
								k = 2;
						switch (k) {
						case 1:
							multiplicity = items[l];
							break;
						case 2:
							assignment = items[l];
							break;
						case 3:
							integral = parseNumber(items[l].replaceAll("[^0-9.]", ""));
							break;
						case 4:
							couplings.add(new org.obvobex.hook.nemo.signal.J(parseNumber(items[l].replaceAll("[^0-9.]", "")), ""));
						}
					}
				}
			}
			else
			{
				range = signalTexts[j];
			}
			range = range.replaceAll("\ufffd", "-");
			range = range.replaceAll("to", "-");
			// only the first '-' after the first character splits the range, so a leading minus
			// stays: '-0.5-0.2' becomes '-0.5|0.2'.
			range = range.replaceAll("(^.[^-]*)-", "$1|");
			double from;
			double to;
			if (range.indexOf("|") > 0) {
				from = parseNumber(range.substring(0, range.indexOf("|")));
				to = parseNumber(range.substring(range.indexOf("|") + 1));
			} else {
				to = from = parseNumber(range);
			}
			signals.add(createSignal(multiplicity, from, to, couplings, integral, assignment, frequency, nucleus));
		}

		return (NMRSignal1D[])signals.toArray(new NMRSignal1D[signals.size()]);
	}

	private static NMRSignal1D createSignal(String multiplicity, double from, double to, Vector couplings, double integral, String assignment, double frequency, Nucleus nucleus)
	{
		// the frequency in MHz is scaled by 1000000, e.g. 400 to 400000000.
		NMRSignal1D signal = new NMRSignal1D(from, to, frequency * 1000000.0D, "PPM");
		signal.setNucleus(nucleus);

		signal.setPublicationAssignment(assignment);
		try {
			// an integer assignment n also sets reference atom ID n - 1; any other text, including
			// "", skips this call.
			signal.setReferenceAtomID(Integer.parseInt(assignment) - 1);
		}
		catch (NumberFormatException e)
		{
		}
		signal.setIntegralData(new IntegralData(from, to, integral));

		signal.setJ(couplings);
		signal.setMultiplicity(multiplicity);
		return signal;
	}

	/**
	 * keeps only digits, points and the sign, less the full stop that may end a sentence; returns
	 * -99999.0 when nothing can be read, for example from an empty string
	 */
	private static double parseNumber(String text) {
		// when a stray '-' breaks the first parse, the second drops every minus, so '1.2-' gives
		// 1.2.
		try {
			return Double.parseDouble(text.replaceAll("[^-0-9.]", "").replaceAll("[.]+$", ""));
		} catch (NumberFormatException e) {
			try {
				return Double.parseDouble(text.replaceAll("[^0-9.]", "").replaceAll("[.]+$", ""));
			} catch (NumberFormatException e1) {
			}
		}
		return -99999.0D;
	}
}
