package org.obvobex.hook;

import java.io.StringBufferInputStream;

/**
 * <p>
 * Title: ParserHolder
 * </p>
 * 
 * <p>
 * Description: A singleton class which holds the format parser
 * </p>
 */
final class ParserHolder {

	private static boolean initialized = false;

	/** ParserHolder is a singleton */
	private static ParserHolder instance = null;

	/** Format parser */
	FormatParser parser = null;

	/**
	 * Returns the single ParserHolder instance, creating it on first use.
	 * @return the ParserHolder instance
	 */
	static ParserHolder getInstance() {
		 
		// The flag, not a null check, marks creation; later calls return the stored instance
		// without constructing again.
		if( !initialized ) {
			instance = new ParserHolder();
			initialized = true;
         }
        return instance;
	}

	/**
	 * Constructs and initializes the default parsers.
	 */
	private ParserHolder() {
		
        parser = new FormatParser(new StringBufferInputStream(""));
        new TokenParser(new StringBufferInputStream(""));
	}
}
