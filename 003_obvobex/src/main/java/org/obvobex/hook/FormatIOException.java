/*
 * IOException subtype that carries only a detail message.
 */
package org.obvobex.hook;

import java.io.IOException;

public final class FormatIOException extends IOException {
    public FormatIOException(String message) {
        super(message);
    }
}
