package org.obvobex.hook;

/**
 * <p>Title: NumberTooWideException</p>
 *
 * <p>Description: FormatException thrown when a number does not fit its format.</p> 
 */

final class NumberTooWideException extends FormatException {

	/**
	 * Constructs an instance of the specified detail message.
	 * @param num Number
	 * @param val int
	 * @param format String
	 */
	public NumberTooWideException( Number num, int val, String format ) {
		// For num 12345, val 2 and format "I3" the message is four lines: the heading, Number =
		// "12345", Index  = 2, and Format = I3 .
		this( new StringBuffer( "Number too wide while writing formatted data:" ).
				append( "\n" ).
				append( "  Number = \"" ).
				append( num ).
				append( "\"" ).
				append( "\n" ).
				append( "  Index  = " ).
				append( val ).
				append( "\n" ).
				append( "  Format = " ).
				append( format ).
				append( " ." ).
				toString() );
	}

	/**
	 * Constructs an instance of the specified detail message.
	 * @param message String
	 */
	private NumberTooWideException( String message ) { super( message ); }

	/**
	 * Constructs a default instance of this exception class.
	 */
	public NumberTooWideException() { }
}
