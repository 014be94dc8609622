package org.obvobex.hook;

import java.io.PrintStream;

/**
 * <p>
 * Title: ParserConstants
 * </p>
 * 
 * <p>
 * Description: Token manager constants.
 * </p>
 */
public final class ParserConstants {

	static {
		int[] lexicalStateArray = { 10, 11, 16, 17, 20, 21, 7, 8, 14, 15,
				18, 19, 22, 23 };

		String[] octConstantTable = { "", null, null, null, null,
				null, " ", "-", "+" };

		// DEFAULT is the only lexical state listed.
		String[] lexicalStates = new String[] { "DEFAULT" };
	}

	public ParserConstants(CharStream stream) {
		PrintStream debugStream = System.out;
	}
}
