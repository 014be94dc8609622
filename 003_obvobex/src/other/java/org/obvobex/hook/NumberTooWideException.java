/*
 * Reports a number too wide for its format. The public three-argument constructor builds a
 * multi-line message naming the number, its index and the format.
 */
package org.obvobex.hook;

final class NumberTooWideException
        extends FormatException {

    public NumberTooWideException(final Number number, final int i,
            final String particularFormat) {
        this(new StringBuffer().append("Number too wide while "
                + "writing formatted data:\n").append("  Number = \"").append(
                number).append("\"\n").append("  Index  = ").append(i).append(
                "\n").append("  Format = ").append(particularFormat).append(
                " .").toString());
    }

    private NumberTooWideException(final String message) {
        super(message);
    }

    /**
     * Leaves the message null.
     */
    public NumberTooWideException() {
    }
}
