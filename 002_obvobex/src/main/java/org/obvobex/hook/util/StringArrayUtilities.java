/*
 * Turns a double array into comma-separated text, and optionally into GZIP-compressed Base64, then
 * parses both forms back; main prints one round trip.
 */
package org.obvobex.hook.util;

import java.util.Arrays;

import net.iharder.Base64;

public class StringArrayUtilities {

	public static String doubleArrayToString(double[] x) {
		StringBuffer s = new StringBuffer();
		for (double d : x) {
			if (s.length() != 0) {
				s.append(",");
			}
			// The regex strips a trailing ".0" so whole values print as integers: 1234.0 becomes
			// "1234", while 1234.1234 stays unchanged.
			s
					.append(new StringBuilder(String.valueOf(d)).toString()
							.replaceAll("\\.0*$", ""));
		}
		return s.toString();
	}

	public static double[] stringToDoubleArray(String s) {
		// An empty string splits into one empty field, which Double.parseDouble rejects.
		String[] xs = s.split(",");
		double[] x = new double[xs.length];
		for (int index = 0; index < xs.length; index++) {
			x[index] = Double.parseDouble(xs[index]);
		}
		return x;
	}

	public static String doubleArrayToEncodedString(double[] x) {
		try {
			// The text bytes use the platform default charset; an IOException returns "".
			return Base64.encodeBytes(doubleArrayToString(x).getBytes(),
					Base64.GZIP);
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static double[] encodedStringToDoubleArray(String s) {
		try {

			// Any failure, such as bad Base64 or bad number text, returns null.
			return stringToDoubleArray(new String(Base64.decode(s)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void main(String[] s) {
		double[] x = new double[] { 1234.1234, 1234., 1234, 432, 2134, 654,
				567, 864, 234, 12, 1234, 432, 2134, 654, 567, 864, 234, 12, 3,
				4, 5, 6, 87, 8, 9, 0, 8, 6, 5, 4, 3, 2, 3, 3, 4, 5, 6, 87, 8, 9,
				0, 8, 6, 5, 4, 3, 2, 3, 3, 4, 5, 6, 87, 8, 9, 0, 8, 6, 5, 4, 3,
				2, 3, 4, 5, 6, 7, 8, 9, 1, 2, 34, 5, 6, 78, 9, 90 };
		System.out.println(Arrays.toString(x));
		String enc = doubleArrayToEncodedString(x);
		System.out.println(enc);
		x = encodedStringToDoubleArray(enc);
		System.out.println(Arrays.toString(x));
	}

}
