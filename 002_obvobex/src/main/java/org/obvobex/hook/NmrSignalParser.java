package org.obvobex.hook;

import java.util.TreeSet;
import java.util.Vector;

import org.obvobex.hook.nemo.nmr.IntegralData;
import org.obvobex.hook.nemo.nmr.Nucleus;
import org.obvobex.hook.nemo.signal.NMRSignal1D;

public final class NmrSignalParser {
	private static final Nucleus defaultNucleus = Nucleus.NUC_1H;

	/**
	 * parses text such as "1H NMR (400 MHz, CDCl3): 7.26 (d, J = 8 Hz, 2H), ..." into one signal
	 * per entry; without a header the frequency stays 400 and the nucleus 1H
	 */
	public final NMRSignal1D[] parseSpectrum(String paramString){
		Vector localVector = new Vector();
		double d = 400.0D;
		Nucleus localNucleus = defaultNucleus;

		paramString = paramString.replaceAll("\u2212", "-");
		// decimal commas between digits become points before commas are used as separators, so
		// "7,26" reads as 7.26
		paramString = paramString.replaceAll("([0-9]),([0-9])", "$1.$2");
		paramString = paramString.replaceAll("[\r\n]+", " ");

		String solvent = "";
		// a header ending in "NMR (...)" with no colon gets one inserted, so the header split
		// below still applies
		paramString = paramString.replaceAll("^(.*NMR *\\([^\\)]*\\))([^:]*)$", "$1:$2");
		String str1;
		String str2;
		// the part before ':' holds nucleus, frequency and solvent
		if (paramString.indexOf(":") > 0){
			str1 = paramString.substring(0, paramString.indexOf(":"));
			paramString = paramString.substring(paramString.indexOf(":") + 1);

			// only a first token shaped like "1H" or "13C" sets the nucleus
			if ((str1.indexOf(" ") > 0) && ((str2 = str1.substring(0, str1.indexOf(" "))).matches("[0-9]{1,3}[A-Z][a-z]?")))
				localNucleus = Nucleus.determineNucleus(str2);

			if ((str1.indexOf("(") > 0) && ((str2 = str1.substring(str1.indexOf("(") + 1)).indexOf(")") > 0)){
				str2 = str2.substring(0, str2.indexOf(")"));
				String[] arrayOfStr = str2.split(",");
				for (int i = 0; i < arrayOfStr.length; ++i)
					if (arrayOfStr[i].toLowerCase().indexOf("mhz") > 0)
						try {
							d = parseNumber(arrayOfStr[i].replaceAll("[^0-9.]", ""));
						}catch (NumberFormatException e) {
						}
					else if (solvent.equals(""))
						solvent = arrayOfStr[i].replaceAll(" ", "");
			}
		}

		// drops everything before the first digit, sign or point, such as a leading delta symbol
		paramString = paramString.replaceAll("^[^-0-9.]*", "");

		paramString = paramString.replaceAll("([^a-zA-Z])app[^ ,]*", "$1");
		paramString = paramString.replaceAll("([^a-zA-Z])exch[^ ,]*", "$1");
		// labels like "J1 = 7.2" become "J=7.2" so the bracket items below are seen as couplings
		paramString = paramString.replaceAll("([^a-zA-Z])J[0-9]*[ =]+", "$1J=");

		paramString = paramString.replaceAll(" ", "");
		paramString = paramString.replaceAll("\\[", "(");
		paramString = paramString.replaceAll("\\]", ")");

		// outermost brackets become [ ], inner ones stay ( )
		int i = 0;
		str1 = "";
		for (int j = 0; j < paramString.length(); ++j)
			if (paramString.charAt(j) == '(')
				if (++i == 1)
					str1 = str1 + "[";
				else
					str1 = str1 + "(";
			else if (paramString.charAt(j) == ')')
				if (--i == 0)
					str1 = str1 + "]";
				else
					str1 = str1 + ")";
			else
				str1 = str1 + paramString.charAt(j);

		// commas outside brackets separate the signals
		str1 = str1.replaceAll(",(?![^\\[]*\\])", "|").replaceAll(",", "/");
		paramString = str1;
		// inner commas are now "/", so each piece is one signal and its bracket items split on "/"
		String[] arrayOfStr = paramString.split("\\|");
		for (int j = 0; j < arrayOfStr.length; ++j) {
			Vector localVector1 = new Vector();
			double d1 = 0.0D;

			String str3 = "";
			String str4 = "";
			String str5;
			if (arrayOfStr[j].indexOf("[") > 0) {
				str5 = arrayOfStr[j].substring(0, arrayOfStr[j].indexOf("["));
				arrayOfStr[j] = arrayOfStr[j].substring(arrayOfStr[j].indexOf("[") + 1);

				if (arrayOfStr[j].indexOf("]") > 0) {
					arrayOfStr[j] = arrayOfStr[j].substring(0, arrayOfStr[j].indexOf("]"));
					String[] arrayOfStr1 = arrayOfStr[j].split("/");
					int k = 0;
					for (int l = 0; l < arrayOfStr1.length; ++l) {
						// only the first letters-only item is the multiplicity and only the first
						// "nH" item the integral; a bare number right after a coupling is one more
						// coupling; other items count as the assignment only when first or last
						if ((arrayOfStr1[l].matches("[a-z ]*")) && (str3.equals("")))
							k = 1;
						else if ((arrayOfStr1[l].matches("[0-9.]+H")) && (d1 == 0.0D))
							k = 3;
						else if (arrayOfStr1[l].matches("[0-9]?J=.*")) {
							k = 4;
							// removes a digit-prefixed label such as "3J", leaving "=value"
							arrayOfStr1[l] = arrayOfStr1[l].replaceAll("[0-9]J", "");
						} else if (arrayOfStr1[l].indexOf("Hz") > 0)
							k = 4;
						else if ((k != 4) || (!arrayOfStr1[l].matches("[0-9.]*")))
							if ((l != arrayOfStr1.length - 1) && (l != 0))
								k = 0;
							else
								k = 2;
						switch (k) {
						case 1:
							str3 = arrayOfStr1[l];
							break;
						case 2:
							str4 = arrayOfStr1[l];
							break;
						case 3:
							d1 = parseNumber(arrayOfStr1[l].replaceAll("[^0-9.]", ""));
							break;
						case 4:
							localVector1.add(new org.obvobex.hook.nemo.signal.J(parseNumber(arrayOfStr1[l].replaceAll("[^0-9.]", "")), ""));
						}
					}
				}
			}
			else
			{
				str5 = arrayOfStr[j];
			}
			str5 = str5.replaceAll("\ufffd", "-");
			// "to" becomes a range dash; the first dash after the first character then splits the
			// range, so "7.20-7.35" gives 7.20 and 7.35 and a single number gives both ends
			str5 = str5.replaceAll("to", "-");
			str5 = str5.replaceAll("(^.[^-]*)-", "$1|");
			double d2;
			double d3;
			if (str5.indexOf("|") > 0) {
				d2 = parseNumber(str5.substring(0, str5.indexOf("|")));
				d3 = parseNumber(str5.substring(str5.indexOf("|") + 1));
			} else {
				d3 = d2 = parseNumber(str5);
			}
			TreeSet localTreeSet = new TreeSet();
			localVector.add(createSignal(str3, d2, d3, localVector1, d1, str4, d, localNucleus));
		}

		return (NMRSignal1D[])localVector.toArray(new NMRSignal1D[localVector.size()]);
	}

	private static NMRSignal1D createSignal(String paramString1, double paramDouble1, double paramDouble2, Vector paramVector, double paramDouble3, String paramString2, double paramDouble4, Nucleus paramNucleus)
	{
		// the MHz value is scaled by 10^6, so 400 becomes 4.0E8
		NMRSignal1D localNMRSignal1D = new NMRSignal1D(paramDouble1, paramDouble2, paramDouble4 * 1000000.0D, "PPM");
		localNMRSignal1D.setNucleus(paramNucleus);

		localNMRSignal1D.setPublicationAssignment(paramString2);
		try {
			// a purely numeric assignment also becomes a zero-based atom ID, "5" giving 4; other
			// text leaves it unset
			localNMRSignal1D.setReferenceAtomID(Integer.parseInt(paramString2) - 1);
		}
		catch (NumberFormatException e)
		{
		}
		localNMRSignal1D.setIntegralData(new IntegralData(paramDouble1, paramDouble2, paramDouble3));

		localNMRSignal1D.setJ(paramVector);
		localNMRSignal1D.setMultiplicity(paramString1);
		return localNMRSignal1D;
	}

	/**
	 * keeps only digits, points and the sign, less the full stop that may end a sentence; returns
	 * -99999.0 when nothing can be read, for example from an empty string
	 */
	private static double parseNumber(String paramString) {
		try {
			return Double.parseDouble(paramString.replaceAll("[^-0-9.]", "").replaceAll("[.]+$", ""));
		} catch (NumberFormatException e) {
			try {
				return Double.parseDouble(paramString.replaceAll("[^0-9.]", "").replaceAll("[.]+$", ""));
			} catch (NumberFormatException e1) {
			}
		}
		return -99999.0D;
	}
}
