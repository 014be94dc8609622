package org.obvobex.hook;

import java.util.Enumeration;

/**
 * Tokenizer cutting a string at delimiters and skipping the whitespace that
 * follows them.
 * 
 */
public final class DelimitedTokenizer implements Enumeration {

	private int position, maxTokens;

	private String source = null, delimiters, whitespace;

	private int lastIndex, tokenCount;

	/**
	 * Constructs
	 * 
	 * @param inString
	 *            input string
	 * @param delimiters
	 *            delimiters used when cutting the string into tokens
	 * @param whitespace
	 *            characters skipped after a delimiter
	 */
	private DelimitedTokenizer(String inString, String delimiters, String whitespace) {
		source = inString;
		position = 0;
		// After one million tokens, the rest of the string comes back as a single final token.
		maxTokens = 1000000;
		tokenCount = 0;
		this.delimiters = delimiters;
		this.whitespace = whitespace;
		// An empty string gives -1, so hasMore() is false from the start.
		lastIndex = source.length() - 1;
	}

	/**
	 * Constructs
	 * 
	 * @param inString
	 *            input string
	 */
	public DelimitedTokenizer(String inString) {
		this(inString, ",", " \t");
	}

	/**
	 * Constructs
	 * 
	 * @param inString
	 *            input string
	 * @param delimiters
	 *            delimiters used when cutting the string into tokens
	 */
	public DelimitedTokenizer(String inString, String delimiters) {
		this(inString, delimiters, " \t");
	}

	/**
	 * Inquiry if more tokens can be requested.
	 * 
	 * @return <tt>true</tt> if more tokens can be requested, otherwise
	 *         <tt>false</tt>
	 */
	public final boolean hasMore() {
		return position <= lastIndex;
	}

	/**
	 * Next token.
	 * 
	 * @return next token
	 */
	public final String nextToken() {
		// Check for last element
		if (position > lastIndex) {
			// Past the end, an empty string is returned rather than an exception.
			return "";
		}

		tokenCount++;

		// Check for second to last element.
		if (position == lastIndex) {
			// A single remaining character is returned as it is, whether it is a delimiter or not.
			return source.substring(position, ++position);
		}

		// Get the next token till the next delimiter

		int startPosition = position;
		while ((delimiters.indexOf(source.charAt(position)) < 0) && (position < lastIndex)) {
			position++;
		}

		if (position == lastIndex) {
			// Test if delimiter at last position? This will always return a
			// token
			if ((delimiters.indexOf(source.charAt(position)) >= 0)) {
				// A delimiter in the last position ends the token without adding an empty one:
				// "a," yields only "a".
				return source.substring(startPosition, position++);
			} else {
				return source.substring(startPosition, ++position);
			}
		}

		// Check if max token count exceeded: the rest of the string is
		// returned as the last token
		if (tokenCount >= maxTokens) {
			// Jumps past the end so that hasMore() turns false.
			this.position = lastIndex + 1;
			return source.substring(startPosition);
		}

		// If we are here, token exists

		// Deal with whitespaces

		String currentToken = source.substring(startPosition, position);
		// Skip the delimiter and the whitespaces that follow it
		// Note if a whitespace is the last element it does not count -> error
		boolean stop = position >= lastIndex;

		// Steps over the delimiter and any white space after it, stopping at the first other
		// character or at the end. For "a, b" the next token starts at "b".
		while (!stop) {
			position++;
			stop = whitespace.indexOf(source.charAt(position)) < 0 || position >= lastIndex;
		}

		// Test if last character which whitespace
		if (whitespace.indexOf(source.charAt(position)) >= 0 && position == lastIndex) {
			// Trailing white space after the last delimiter is consumed, so "a, " yields only "a".
			position++;
		}

		return currentToken;
	} // of nextToken

	/**
	 * Inquiry if there are more tokens.
	 * 
	 * @return <tt>true</tt> if there are more tokens, otherwise <tt>false</tt>
	 */
	public final boolean hasMoreElements() {
		return hasMore();
	} // of hasMoreElements

	/**
	 * Next element.
	 * 
	 * @return the next element
	 */
	public final Object nextElement() {
		// Never returns null. An exhausted tokenizer yields "".
		return nextToken();
	} // of nextElement

}
