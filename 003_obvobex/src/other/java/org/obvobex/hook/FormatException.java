/*
 * Abstract base for format failures, with or without a message.
 */
package org.obvobex.hook;

abstract class FormatException extends Exception {

    public FormatException(final String message) {
        super(message);
    }

    public FormatException() {
    }
}
