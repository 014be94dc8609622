package org.obvobex.hook;

/**
 * <p>Title: FormatException</p>
 *
 * <p>Description: Formatting exception.</p>
 */

abstract class FormatException extends Exception {

	/**
	 * Constructs a default instance of this exception class.
	 */
	public FormatException () { }

	/**
	 * Constructs an instance of this exception class with the given detail message.
	 * @param message the message
	 */
	public FormatException(String message) { super(message); }
}
