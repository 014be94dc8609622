package org.obvobex.hook;

import java.util.Iterator;

/**
 * Iterator that adds a typed nextNode alongside next.
 */
public interface ChildIterator extends Iterator {
    public boolean hasNext();

    /**
     * Returns the next node in the sequence.
     * 
     * @return the next node.
     */
    public CompoundNode nextNode();
}
