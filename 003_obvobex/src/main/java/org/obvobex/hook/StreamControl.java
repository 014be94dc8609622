/*
 * Lifecycle of a stream: opening and closing, state queries, and seeking by a byte count.
 */
package org.obvobex.hook;

import java.io.IOException;

public interface StreamControl {
    public void open() throws IOException;

    public boolean isOpen();

    public boolean isEndOfStream();

    public void seek(int bytes);

    public void close() throws IOException;
}
