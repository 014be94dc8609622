package org.obvobex.hook;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A wrapper around the hashtable to keep track of types.
 */
public final class TypedHashtable extends Hashtable implements Serializable {

	/**
	 * Puts a double to the hashtable.
	 */
	public final void putDouble(String key, double value) {
		// Stored as a Double object. The getters accept Integer, Double or String values.
		put(key, new Double(value));
	}

	/**
	 * Puts a string to the hashtable if the key is not yet present.
	 */
	public final void putStringIfAbsent(String key, String value) {
		// An existing entry always wins, whatever its type.
		if (!containsKey(key)) {
			put(key, value);
		}
	}

	public final void putDoubleIfAbsent(String key, double value) {
		if (!containsKey(key)) {
			put(key, new Double(value));
		}
	}

	/**
	 * Returns a string element indexed by a specific keyword
	 * 
	 * @param key
	 *            key code to return
	 * @param defaultValue
	 *            default value to return if not found
	 * @return string of default value
	 */
	public final String getStringOrDefault(String key, String defaultValue) {
		String stringValue;

		Object obj = get(key);

		if (obj == null) {
			return defaultValue;
		} else {
			// Values that are not strings come back through toString: a Double 2.0 gives "2.0".
			stringValue = obj.toString();
		}
		return stringValue;
	}

	/**
	 * Returns an integer
	 * 
	 * @param key
	 *            key code to return
	 * @param defaultValue
	 *            default value to return if not found
	 * @return the integer or default value
	 */
	public final int getInt(String key, int defaultValue) {

		Object obj = get(key);
		int value;

		if (obj == null) {
			return defaultValue;
		}
		try {
			// Any type other than Integer, Double or String fails the String cast and ends in the
			// catch below.
			if (obj.getClass() == Integer.class) {
				value = ((Integer) obj).intValue();
			} else if (obj.getClass() == Double.class) {
				// Truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
				value = ((Double) obj).intValue();
			} else {
				value = Integer.parseInt((String) obj);
			}
		} catch (Exception e) {
			System.out.println("Exception in StringHashTable: " + e.toString());
			// A value that cannot be converted gives 0, not defaultValue. For example "abc" gives
			// 0.
			value = 0;
		}

		return value;
	}

	/**
	 * Returns a double
	 * 
	 * @param key
	 *            key code to return
	 * @param defaultValue
	 *            default value to return if not found
	 * @return the double or default value
	 */
	public final double getDoubleOrDefault(String key, double defaultValue) {
		Object obj = get(key);
		double value;

		if (obj == null) {
			return defaultValue;
		}
		try {
			if (obj.getClass() == Integer.class) {
				value = ((Integer) obj).intValue();
			} else if (obj.getClass() == Double.class) {
				value = ((Double) obj).doubleValue();
			} else {
				value = Double.valueOf((String) obj).doubleValue();
			}
		} catch (Exception e) {
			System.out.println("Exception in StringHashTable: " + e.toString());
			// As in getInt, a value that cannot be converted gives 0 rather than defaultValue.
			value = 0;
		}

		return value;
	}

}
