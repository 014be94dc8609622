package org.obvobex.hook.converter;

import java.math.BigDecimal;

/**
 * Writes the ordinates of a JCAMP-DX (X++(Y..Y)) table in one of the forms of the standard: FIX
 * (numbers in columns of one width), SQZ (squeezed: the sign and first digit as one letter), DIF
 * (differences), DIFDUP (differences with duplicate counts), CSV (comma separated) or PAC
 * (separated by their signs). Each line of at most 80 characters starts with the abscissa of its
 * first ordinate (firstX + i * deltaX). In DIF and DIFDUP the last ordinate of a line starts the
 * next line again as a check value, and a last line holds only that check value.
 */
public class Encoder {

	private static final String NEWLINE = "\r\n";

	private static final int MAX_LINE_LENGTH = 80;

	private static final int FIX = 1, SQZ = 2, CSV = 5, PAC = 6;

	public static String FIXencod(int[] y, double firstX, double deltaX) {
		return encode(y, firstX, deltaX, FIX);
	}

	public static String SQZencod(int[] y, double firstX, double deltaX) {
		return encode(y, firstX, deltaX, SQZ);
	}

	public static String DIFencod(int[] y, double firstX, double deltaX) {
		return encodeDifferences(y, firstX, deltaX, false);
	}

	public static String DIFDUPencod(int[] y, double firstX, double deltaX) {
		return encodeDifferences(y, firstX, deltaX, true);
	}

	public static String CSVencod(int[] y, double firstX, double deltaX) {
		return encode(y, firstX, deltaX, CSV);
	}

	public static String PACencod(int[] y, double firstX, double deltaX) {
		return encode(y, firstX, deltaX, PAC);
	}

	private static String encode(int[] y, double firstX, double deltaX, int format) {
		int width = 0;
		for (int i = 0; i < y.length; i++) {
			width = Math.max(width, Integer.toString(y[i]).length());
		}
		StringBuilder text = new StringBuilder();
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < y.length; i++) {
			String value;
			switch (format) {
				case SQZ:
					value = squeeze(y[i]);
					break;
				case CSV:
					value = "," + y[i];
					break;
				case PAC:
					value = (y[i] < 0 ? "" : "+") + y[i];
					break;
				default:
					value = " " + pad(Integer.toString(y[i]), width);
			}
			if (line.length() > 0 && line.length() + value.length() > MAX_LINE_LENGTH) {
				text.append(line).append(NEWLINE);
				line.setLength(0);
			}
			if (line.length() == 0) {
				line.append(abscissa(firstX + i * deltaX));
			}
			line.append(value);
		}
		text.append(line);
		return text.toString();
	}

	private static String encodeDifferences(int[] y, double firstX, double deltaX, boolean duplicates) {
		StringBuilder text = new StringBuilder();
		if (y.length == 0) {
			return "";
		}
		// i is the first ordinate of the line: y[0], then the check value of the line before
		int i = 0;
		while (true) {
			StringBuilder line = new StringBuilder(abscissa(firstX + i * deltaX)).append(squeeze(y[i]));
			int j = i + 1;
			while (j < y.length) {
				long difference = (long) y[j] - y[j - 1];
				int count = 1;
				if (duplicates) {
					while (j + count < y.length && (long) y[j + count] - y[j + count - 1] == difference) {
						count++;
					}
				}
				String token = difference(difference) + (count > 1 ? duplicate(count) : "");
				if (j > i + 1 && line.length() + token.length() > MAX_LINE_LENGTH) {
					break;
				}
				line.append(token);
				j += count;
			}
			text.append(line);
			if (j >= y.length) {
				if (y.length > 1) {
					text.append(NEWLINE).append(abscissa(firstX + (y.length - 1) * deltaX)).append(squeeze(y[y.length - 1]));
				}
				return text.toString();
			}
			text.append(NEWLINE);
			i = j - 1;
		}
	}

	/** '@' and 'A' to 'I' for a first digit 0 to 9 of a positive value, 'a' to 'i' for 1 to 9 of a negative one */
	private static String squeeze(long value) {
		String digits = Long.toString(Math.abs(value));
		char first = (char) ((value < 0 ? 'a' - 1 : '@') + (digits.charAt(0) - '0'));
		return first + digits.substring(1);
	}

	/** '%' for 0, 'J' to 'R' for a first digit 1 to 9 of a positive difference, 'j' to 'r' of a negative one */
	private static String difference(long value) {
		if (value == 0) {
			return "%";
		}
		String digits = Long.toString(Math.abs(value));
		char first = (char) ((value < 0 ? 'j' : 'J') - 1 + (digits.charAt(0) - '0'));
		return first + digits.substring(1);
	}

	/** 'S' to 'Z' for a first digit 1 to 8 of the count, 's' for 9 */
	private static String duplicate(int count) {
		String digits = Integer.toString(count);
		int firstDigit = digits.charAt(0) - '0';
		char first = firstDigit == 9 ? 's' : (char) ('S' - 1 + firstDigit);
		return first + digits.substring(1);
	}

	/** The abscissa as a plain decimal number (no exponent, which the reader would take for values). */
	private static String abscissa(double x) {
		if (Double.isNaN(x) || Double.isInfinite(x)) {
			return String.valueOf(x);
		}
		if (x == Math.rint(x) && Math.abs(x) < 1e15) {
			return Long.toString((long) x);
		}
		return BigDecimal.valueOf(x).toPlainString();
	}

	private static String pad(String value, int width) {
		StringBuilder padded = new StringBuilder();
		for (int k = value.length(); k < width; k++) {
			padded.append(' ');
		}
		return padded.append(value).toString();
	}
}
