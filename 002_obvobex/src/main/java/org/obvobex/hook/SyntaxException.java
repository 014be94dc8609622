package org.obvobex.hook;

/**
 * This exception is thrown when parse errors are encountered. When created
 * with the current token, the expected token sequences and the token images,
 * it builds a detailed error message from them.
 */
public final class SyntaxException extends Exception {

	private boolean hasExpectations;

	private int[][] expectedTokenSequences;

	private String tokenImage[];

	private String lineSeparator = System.getProperty("line.separator", "\n");

	private Token currentToken;

	/**
	 * Creates an exception with the fields "currentToken",
	 * "expectedTokenSequences" and "tokenImage" set, so that getMessage()
	 * builds a detailed error message.
	 * 
	 * @param currentTokenVal
	 * @param expectedTokenSequencesVal
	 * @param tokenImageVal
	 */
	public SyntaxException(Token currentTokenVal,
			int[][] expectedTokenSequencesVal, String[] tokenImageVal) {

		// The superclass message stays empty; getMessage builds the text from the fields set
		// below.
		super("");
		hasExpectations = true;
		currentToken = currentTokenVal;
		expectedTokenSequences = expectedTokenSequencesVal;
		tokenImage = tokenImageVal;
	}

	/**
	 * Creates an exception that behaves like a plain exception.
	 */
	public SyntaxException() {
		// getMessage returns the superclass message, which is null because none is passed here.
		hasExpectations = false;
	}

	// Builds the detailed message when the expectations are known
	public final String getMessage() {
		String expected = "";
		int maxSize = 0;
		if (!hasExpectations)
			return super.getMessage();
		else {
			StringBuffer expected_buffer = new StringBuffer();
			// Build the error message format.
			for (int i = 0; i < expectedTokenSequences.length; i++) {
				// The longest expected sequence caps how many input tokens are echoed in the
				// message.
				if (maxSize < expectedTokenSequences[i].length)
					maxSize = expectedTokenSequences[i].length;
				for (int j = 0; j < expectedTokenSequences[i].length; j++)
					expected_buffer.append(
							tokenImage[expectedTokenSequences[i][j]]).append(
							" ");

				// Kind 0 ends a sequence, as in the echo loop below; any other last kind means
				// more may follow, marked with "...".
				if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0)
					expected_buffer.append("...");

				expected_buffer.append(lineSeparator).append("    ");
			}
			expected += expected_buffer.toString();
		}

		String message = "Encountered \"";
		// The echo starts at the token after currentToken, and the line and column reported are
		// that token's, so currentToken.next must not be null.
		Token tok = currentToken.next;
		for (int i = 0; i < maxSize; i++) {
			if (i != 0)
				message += " ";

			// A kind 0 token is printed as tokenImage[0] and ends the echo, so the chain is never
			// read past it.
			if (tok.kind == 0) {
				message += tokenImage[0];
				break;
			}

			message += escapeString(tok.image);
			tok = tok.next;
		}

		message += '\"';
		message += " at line " + currentToken.next.beginLine + ", column "
				+ currentToken.next.beginColumn;
		message += "." + lineSeparator;

		// One expected sequence gets the singular wording.
		if (expectedTokenSequences.length == 1) {
			message += "Was expecting:" + lineSeparator + "    ";
		} else {
			message += "Was expecting one of:" + lineSeparator + "    ";
		}

		message += expected;
		return message;
	}

	/**
	 * Used to convert raw characters to their escaped version when these raw
	 * version cannot be used as part of an escaped string literal.
	 * 
	 * @param str
	 */
	private static String escapeString(String str) {

		StringBuffer retval = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			switch (str.charAt(i)) {
			// NUL characters are dropped, not escaped.
			case 0:
				continue;
			case '\b':
				retval.append("\\b");
				continue;
			case '\t':
				retval.append("\\t");
				continue;
			case '\n':
				retval.append("\\n");
				continue;
			case '\f':
				retval.append("\\f");
				continue;
			case '\r':
				retval.append("\\r");
				continue;
			case '\"':
				retval.append("\\\"");
				continue;
			case '\'':
				retval.append("\\\'");
				continue;
			case '\\':
				retval.append("\\\\");
				continue;
			default:
				char ch = str.charAt(i);
				if ((ch < 0x20) || (ch > 0x7e)) {
					String hex = "0000" + Integer.toString(ch, 16);
					retval.append("\\u" + hex.substring(hex.length() - 4, hex.length()));
				} else
					retval.append(ch);
				continue;
			}
		}
		return retval.toString();
	}

}
