/*
 * Runs one script line against a spectrum. A line that starts with var and holds '=' stores a
 * variable. Any other line is parsed as name(args) and mapped to a filter class in this package.
 * Its arguments are unquoted and converted to fit a public constructor, which is invoked
 * reflectively before spectraData.applyFilter runs the filter. Lines with no parentheses or no
 * name are skipped, and lookup failures are printed before the line is dropped.
 */
package org.obvobex.hook.nemo.filters;

import java.lang.reflect.Constructor;
import java.util.TreeMap;

import org.obvobex.hook.nemo.SpectraData;

public class FilterManager {
	static final String FILTER_PACKAGE = "org.obvobex.hook.nemo.filters";
	final static boolean DEBUG = false;

	
	public static void execute(SpectraData spectraData, TreeMap variables, String scriptLine) {
		if (scriptLine.indexOf('=') != -1 && scriptLine.indexOf("var") == 0) {
			// This is an assignment
			String scriptLineExp = scriptLine.replaceAll("\\s+", "");
			// Whitespace is removed first, so "var x = 3" stores key x with value "3". With limit
			// -1, "var x=" still yields an empty value.
			String[] parts = scriptLineExp.split("=", -1);
			parts[0] = parts[0].replaceFirst("var", "");
			variables.put(parts[0], parts[1]);
			return;
		}
		// Strips the spectraData argument and any comma after it wherever it appears, so
		// "fillWith(spectraData,1,2)" becomes "fillWith(1,2)".
		String filterLine = scriptLine.replaceAll("spectraData,?", "");

		int startArguments = filterLine.indexOf('(');
		int endArguments = filterLine.lastIndexOf(')');
		if (startArguments == -1 || endArguments == -1) {
			return;
		}

		// the name of the filter is just before (
		String filterName = filterLine.substring(0, startArguments).replaceAll("[\r\n]", "").trim();
		// the arguments are after ( and before )
		String filterArgumentStrs = filterLine.substring(startArguments + 1, endArguments);
		// parsing arguments, splitting on commas outside of quotes
		String[] filterArguments = filterArgumentStrs.split("'?(,|$)(?=(([^']*'){2})*[^']*$) *'?");
		
		// removing empty first element
		if (filterArguments.length == 1 && filterArguments[0].trim().equals("")) {
			// "name()" splits into one empty string. Clearing it sends the call down the
			// no-argument path.
			filterArguments = new String[0];
		}
		
		// removing quotes
		for (int i = 0; i < filterArguments.length; i++) {
			filterArguments[i] = filterArguments[i].trim().replaceAll("^['\"](.*)['\"]$", "$1");
			// The argument text 'a,b', 2 was split only at the second comma, into "'a,b" and "2".
			// This step drops the stray quote, so the first argument becomes a,b.
			filterArguments[i] = filterArguments[i].replaceAll("'", "");
		}
		SpectraFilter filter = null;
		if (filterName.length() == 0) {
			return;
		}
		// The first letter is upper-cased and "Filter" appended.
		String className = FILTER_PACKAGE + '.' + filterName.substring(0, 1).toUpperCase() + filterName.substring(1) + "Filter";

		try {
			// First trying to find the correct class
			Class filterClass = Class.forName(className);
			// Constructors are tried in the order getConstructors returns, which is unspecified.
			// The first one wins if its parameter count matches, its parameters are all int,
			// double, String or boolean, and every argument parses. A parse failure moves on to
			// the next constructor, so GaussianFilter(SpectraData, double) is passed over for the
			// (int, double) one.
			if (filterArguments.length > 0) {
				Class[] parameters;
				Constructor[] filterConstructors = filterClass.getConstructors();
				for (Constructor constructor : filterConstructors) {
					parameters = constructor.getParameterTypes();
					if (filterArguments.length == parameters.length) {
						Object[] filterParameters = new Object[filterArguments.length];
						boolean discovered = true;
						try {
							for (int i = 0; i < parameters.length; i++) {
								Class parameterClass = parameters[i];
								if (parameterClass == Integer.TYPE || parameterClass == Integer.class) {
									filterParameters[i] = ((Integer) Integer.valueOf(filterArguments[i]));
								} else if (parameterClass == Double.TYPE || parameterClass == Double.class) {
									filterParameters[i] = ((Double) Double.parseDouble(filterArguments[i]));
								} else if (parameterClass == String.class) {
									filterParameters[i] = filterArguments[i];
								} else if (parameterClass == Boolean.TYPE || parameterClass == Boolean.class) {
									filterParameters[i] = ((Boolean) Boolean.valueOf(filterArguments[i]));
								} else {
									discovered = false;
								}
							}
							if (discovered) {
								filter = (SpectraFilter) constructor.newInstance(filterParameters);
								break;
							}
						} catch (Exception e) {
						}
					}
				}
			} else {
				// Needs a public no-argument constructor; otherwise the exception handler below
				// prints the problem and returns.
				filter = (SpectraFilter) filterClass.newInstance();
			}
		} catch (Exception ee) {
			System.out.println("Problem getting an instance of the filter: " + className + " - " + ee.toString());
			return;
		}

		if (filter != null) {
			spectraData.applyFilter(filter);
		}
		else {
			System.out.println("FilterManager BUG: " + className +" is NULL");
		}
	}
}
