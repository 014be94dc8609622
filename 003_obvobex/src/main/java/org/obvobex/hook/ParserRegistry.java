package org.obvobex.hook;

import java.io.StringBufferInputStream;

/**
 * A singleton holding a formula parser.
 *
 */
final class ParserRegistry {

    FormulaParser parser = null;
    private static boolean initialized = false;
    private static ParserRegistry instance = null;

    /**
     * The instance is created on the first call and returned on every later call.
     */
    static ParserRegistry getInstance() {
        if (!initialized) {
            instance = new ParserRegistry();
            initialized = true;
        }
        return instance;
    }

    /** Construct a parser registry holding a parser object */
    private ParserRegistry() {
        // Parsers are built over empty streams, so construction reads no input.
        java.io.InputStream ins = new StringBufferInputStream("");
        parser = new FormulaParser(ins);

        ins = new StringBufferInputStream("");
        new StreamParser(ins);
    }
}
