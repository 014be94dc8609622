/*
 * A StreamSource that hands out resource entries while more remain.
 */
package org.obvobex.hook;

public interface ResourceSource extends StreamSource {
    public boolean hasMore();

    public ResourceEntry getEntry();
}
