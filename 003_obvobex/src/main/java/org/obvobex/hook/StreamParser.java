package org.obvobex.hook;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

final class StreamParser {

    private int[] pendingKinds;
    private CharStream charStream;

    public StreamParser(InputStream inputStream) {
        this(inputStream, null);
    }

    private StreamParser(InputStream inputStream, String s) {
        pendingKinds = new int[8];
        new Vector();
        try {
            CharStream charstream = new CharStream(inputStream, null, 1, 1);
            charStream = charstream;
        } catch (UnsupportedEncodingException unsupportedencodingexception) {
            throw new RuntimeException(unsupportedencodingexception);
        }
        new TokenScanner(charStream);
        new Token();
        // All eight pending kinds start at -1.
        for (int i = 0; i < 8; i++) {
            pendingKinds[i] = -1;
        }

    }

}
