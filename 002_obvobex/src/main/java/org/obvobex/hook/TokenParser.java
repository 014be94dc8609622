package org.obvobex.hook;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * <p>
 * Title: TokenParser
 * </p>
 * 
 * <p>
 * Description: Token parser
 * </p>
 */
final class TokenParser {

	private CharStream charStream;

	private final int lastTokenMasks[] = new int[8];

	static {
		int allowedTokenSequences1[] = { 64, 384, 384, 18, 64,
				384, 384, 64 };
	}

	/**
	 * Constructor.
	 * 
	 * @param stream
	 *            InputStream
	 */
	public TokenParser(InputStream stream) {
		this(stream, null);
	}

	/**
	 * Constructor.
	 * 
	 * @param stream
	 *            InputStream
	 * @param charSet
	 *            String
	 */
	private TokenParser(InputStream stream, String charSet) {

		new Vector();

		try {
			charStream = new CharStream(stream, null, 1, 1);
		} catch (UnsupportedEncodingException e) {
			// The checked encoding exception is rethrown unchecked, so neither constructor
			// declares it.
			throw new RuntimeException(e);
		}

		new ParserConstants(charStream);
		new Token();
		// Every mask starts at -1, which has all bits set.
		for (int i = 0; i < 8; i++)
			lastTokenMasks[i] = -1;
	}

}
