package org.obvobex.hook;

/**
 * Checked exception whose constructors mirror those of Exception.
 */
public class ChemException extends Exception {
    /**
     * Constructs a new {@code ChemException} instance with {@code null} as its
     * detail message.
     */
    public ChemException() {
        super();
    }

    /**
     * Constructs a new {@code ChemException} instance with the given detail
     * message.
     * 
     * @param detailMessage
     *            the detail message for this exception.
     */
    public ChemException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Constructs a new {@code ChemException} instance with the given detail
     * message and cause.
     * 
     * @param detailMessage
     *            the detail message for this exception.
     * @param throwable
     *            the cause of this exception.
     */
    public ChemException(String detailMessage, Throwable throwable) {
        // The cause is attached after construction through initCause, not passed to the
        // superclass constructor.
        super(detailMessage);
        initCause(throwable);
    }
}
