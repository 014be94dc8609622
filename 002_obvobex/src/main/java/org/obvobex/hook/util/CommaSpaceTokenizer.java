package org.obvobex.hook.util;

import java.util.Enumeration;

/**
 * <p>Allows to tokenize String separated with comas. For example <BR>
 * "this, is,just, a, test, text" will return
 * "this" then "is" then "just" then "a" then "test" then "text".
 * Spaces and tabs after a coma are skipped. For example,
 * "this,  is" will also return  "this" then "is" as "exemple,   blabla" will
 * return "exemple" then "blabla".
 */

public class CommaSpaceTokenizer implements Enumeration {

    private static final String FIRST_DELIMITERS = ",";
    private static final String SECOND_DELIMITERS = " " + '\t';
    private String str = null;
    private int current = 0;
    /**
     * Tokens are counted from the first call. When the count reaches this limit, the rest of the
     * string is returned whole.
     */
    private int max, maximalNumberOfToken = 1000000, currentToken = 0;
    private String firstDelimiters, secondDelimiters;


    public CommaSpaceTokenizer(String str) {
        this(str, FIRST_DELIMITERS, SECOND_DELIMITERS);
    }


    public CommaSpaceTokenizer(String str, String firstDelimiters) {
        this(str, firstDelimiters, SECOND_DELIMITERS);
    }

    protected CommaSpaceTokenizer(String str, String firstDelimiters, String secondDelimiters) {
        this.str = str;
        this.firstDelimiters = firstDelimiters;
        this.secondDelimiters = secondDelimiters;
        // An empty string gives max -1, so no token is ever available. A null string fails here.
        this.max = str.length() - 1;
    }


    public boolean hasMoreTokens() {
        if (current <= max) {
            return true;
        } else {
            return false;
        }
    }

    public String nextToken() {
        if (current > max) {
            // Past the end, an empty string is returned rather than an exception.
            return "";
        }
        currentToken++;

        // A lone final character is its own token, even when it is a comma.
        if (current == max) {
            return str.substring(current, ++current);
        }
        int start = current;
        while ((firstDelimiters.indexOf(str.charAt(current)) < 0) && (current < max)) {
            current++;
        }
        if (current == max) { // reached the last character
            if (firstDelimiters.indexOf(str.charAt(current)) >= 0) {
                // A trailing comma ends the string without producing an empty token.
                return str.substring(start, current++);
            } else {
                return str.substring(start, ++current);
            }
        }

        // The rest is kept verbatim, commas included. With limit 2, "this,  is,  another,\t\ttest"
        // yields "this" then "is,  another,\t\ttest".
        if (currentToken >= maximalNumberOfToken) {
            current = max + 1;
            return str.substring(start);
        }
        String subStr = str.substring(start, current);
        // when false, the current character (the coma) is skipped before checking
        boolean run = current >= max;

        // Steps over the comma, then over spaces and tabs. Spaces before a comma, or at the start
        // of the string, stay in the token.
        while (true) {
            if (run) {
                if (secondDelimiters.indexOf(str.charAt(current)) >= 0 && current < max) {
                    run = false; // skip this space
                    continue;
                }
                // A trailing space or tab is consumed so hasMoreTokens turns false, as in "and
                // another,\t".
                if (secondDelimiters.indexOf(str.charAt(current)) >= 0 && current == max) {
                    current++;
                }
                return subStr; // the next token starts here
            }
            current++;
            run = true;
        }
    }


    /**
     * Values of 1 or less make the first call return the whole string.
     */
    public void setMaxNumberToken(int max) {
        this.maximalNumberOfToken = max;
    }

    @Override
    public boolean hasMoreElements() {
        return hasMoreTokens();
    }

    @Override
    public String nextElement() {
        return nextToken();
    }

    protected static void main(String[] args) {
        CommaSpaceTokenizer tk = new CommaSpaceTokenizer("this, is,just, a, test, X");
        while (tk.hasMoreTokens()) {
            System.out.println("-->" + tk.nextToken() + "<--");
        }

        tk = new CommaSpaceTokenizer("this,  is,  another,\t\ttest,\tX,");
        tk.setMaxNumberToken(2);
        while (tk.hasMoreTokens()) {
            System.out.println("-->" + tk.nextToken() + "<--");
        }

        tk = new CommaSpaceTokenizer("and another,\t");
        while (tk.hasMoreTokens()) {
            System.out.println("-->" + tk.nextToken() + "<--");
        }

    }


}
