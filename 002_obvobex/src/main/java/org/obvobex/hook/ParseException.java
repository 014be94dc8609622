package org.obvobex.hook;

/**
 * <p>Title: ParseException</p>
 *
 * <p>Description: Parse error.</p>
 */
final class ParseException extends java.lang.Exception {
	/**
	 * Constructs a default instance of this exception class.
	 */
	public ParseException () { }

	/**
	 * Constructs an instance of this exception class with the given detail message.
	 * @param message The message of this exception.
	 */
	public ParseException(String message) { super(message); }
}
