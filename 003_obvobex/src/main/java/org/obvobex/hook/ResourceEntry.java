/*
 * Describes one resource entry: validity, emptiness, size, metadata and root nodes, compression,
 * and access through an input stream or by copying to an output stream.
 */
package org.obvobex.hook;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface ResourceEntry {
    public boolean isValid();

    public boolean isEmpty();

    public long getSize();

    public CompoundNode getMetadata();

    public CompoundNode getRoot();

    public InputStream openStream();

    public void writeTo(OutputStream out) throws IOException;

    public boolean isCompressed();
}
