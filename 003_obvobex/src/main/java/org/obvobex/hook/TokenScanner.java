/*
 * Accepts a character stream; its constructor reads System.out into a local.
 */
package org.obvobex.hook;

import java.io.PrintStream;

public final class TokenScanner {

    public TokenScanner(CharStream charstream) {
        PrintStream debugStream = System.out;
    }
}
