package org.obvobex.hook;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Container of named numerical values.
 * 
 */
public final class DoubleParameters implements Serializable {

	private Hashtable values;

	/**
	 * Allocates an empty container.
	 */
	public DoubleParameters() {
		values = new Hashtable();
	}

	/**
	 * Constructs from a string formatted in the following way:
	 * 
	 * <pre>
	 * 
	 *    key = value, key = value, ...
	 * 
	 * </pre>
	 * 
	 */
	public DoubleParameters(String input) {
		this();

		// White space is skipped only after a delimiter, so "x = 1.5, y=2" stores the keys "x "
		// and "y".
		DelimitedTokenizer tokens1 = new DelimitedTokenizer(input, ",");

		while (tokens1.hasMoreElements()) {
			DelimitedTokenizer tokens2 = new DelimitedTokenizer((String) tokens1.nextElement(), "=");
			String key = tokens2.nextToken();
			// A missing or non-numeric value throws NumberFormatException. Double.valueOf ignores
			// the space after "=".
			double value = Double.valueOf(tokens2.nextToken()).doubleValue();
			// A repeated key keeps the last value.
			values.put(key, new Double(value));
		}
	}

	/**
	 * True when both hold the same keys with the same values.
	 */
	public final boolean isEqual(DoubleParameters other) {
		return values.equals(other.values);
	}

	/**
	 * Returns a string of the entries in the format
	 * 
	 * <pre>
	 * key = value, key = value, ...
	 * </pre>
	 * 
	 */
	public final String toDelimitedString() {
		String text = "";
		// Hashtable key order is unspecified, so the text order varies. The output parses back
		// through the String constructor.
		for (Enumeration e = values.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			text += (String) key + "=" + ((Double) values.get(key)).doubleValue();
			if (e.hasMoreElements()) {
				text += ", ";
			}
		}
		return text;
	}

	/**
	 * Returns a string of the entries. Entries are written as name value pairs
	 * separated by a colon, one per line.
	 * 
	 * @return the entries as text
	 */
	@Override
	public final String toString() {
		String text = "";
		for (Enumeration e = values.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			text += (String) key + ": " + ((Double) values.get(key)).doubleValue() + "\n";
		}
		return text;
	}

}
