/*
 * Formats parse errors by listing the tokens found after the last good token and every token
 * sequence that was expected. Found tokens are shown through escapeString, and a token of kind 0
 * stops that listing. An exception built with no arguments carries no expectations, so getMessage
 * falls back to the plain Exception message.
 */
package org.obvobex.hook;

public final class ParseException2 extends Exception {

    /**
     * Chooses in getMessage between the formatted report and the superclass message.
     */
    private boolean hasExpectations;
    private Token currentToken;
    /**
     * Each row is one expected sequence of token kinds, and each kind is used as an index into
     * tokenImages.
     */
    private int[][] expectedSequences;
    private String[] tokenImages;
    private String lineSeparator;

    public ParseException2(Token theCurrent,
            int[][] expectedTokenSequences, String[] tokenImages) {
        super("");
        // Read once here so every line of the report uses the platform separator, or "\n" if the
        // property is unset.
        lineSeparator = System.getProperty("line.separator", "\n");
        hasExpectations = true;
        currentToken = theCurrent;
        expectedSequences = expectedTokenSequences;
        this.tokenImages = tokenImages;
    }

    /**
     * Passes no message to super, so with hasExpectations false getMessage returns null.
     */
    public ParseException2() {
        lineSeparator = System.getProperty("line.separator", "\n");
        hasExpectations = false;
    }

    public final String getMessage() {
        if (!hasExpectations) {
            return super.getMessage();
        }
        StringBuffer expected = new StringBuffer();
        // The longest expected sequence sets how many found tokens are echoed: for sequences {5}
        // and {7, 8} it is 2, so two tokens after currentToken are shown.
        int maxSeqLength = 0;
        for (int i = 0; i < expectedSequences.length; i++) {
            if (maxSeqLength < expectedSequences[i].length) {
                maxSeqLength = expectedSequences[i].length;
            }
            for (int j = 0; j < expectedSequences[i].length; j++) {
                expected.append(tokenImages[expectedSequences[i][j]]).
                        append(" ");
            }
            // A sequence whose last kind is not 0 is marked with a trailing "...".
            if (expectedSequences[i][expectedSequences[i].length - 1] != 0) {
                expected.append("...");
            }
            expected.append(lineSeparator).append("    ");
        }
        String found = "Encountered \"";
        // Reporting starts at the token after currentToken, and that token's position gives the
        // line and column below.
        Token token = currentToken.next;
        for (int i = 0; i < maxSeqLength; i++) {
            if (i != 0) {
                found = found + " ";
            }
            // A kind-0 token prints tokenImages[0] instead of its own image and ends the listing
            // early.
            if (token.kind == 0) {
                found = found + tokenImages[0];
                break;
            }
            found = found + escapeString(token.image);
            token = token.next;
        }

        found = found + "\" at line " + currentToken.next.beginLine + ", column "
                + currentToken.next.beginColumn;

        found = found + "." + lineSeparator;

        if (expectedSequences.length == 1) {
            found = found + "Was expecting:" + lineSeparator + "    ";
        } else {
            found = found + "Was expecting one of:" + lineSeparator + "    ";
        }
        found = found + expected.toString();
        return found;

    }

    private static String escapeString(String s) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            switch (s.charAt(i)) {
                case 0:
                    break;
                case 8: // '\b'
                    buf.append("\\b");
                    break;

                case 9: // '\t'
                    buf.append("\\t");
                    break;

                case 10: // '\n'
                    buf.append("\\n");
                    break;

                case 12: // '\f'
                    buf.append("\\f");
                    break;

                case 13: // '\r'
                    buf.append("\\r");
                    break;

                case 34: // '"'
                    buf.append("\\\"");
                    break;

                case 39: // '\''
                    buf.append("\\'");
                    break;

                case 92: // '\\'
                    buf.append("\\\\");
                    break;

                default:
                    char c;
                    if ((c = s.charAt(i)) < ' ' || c > '~') {
                        String s1 = "0000" + Integer.toString(c, 16);
                        buf.append("\\u" + s1.substring(s1.length() - 4, s1.length()));
                    } else {
                        buf.append(c);
                    }
                    break;
            }
        }
        return buf.toString();
    }
}
