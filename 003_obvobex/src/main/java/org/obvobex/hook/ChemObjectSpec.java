package org.obvobex.hook;

/**
 * A compound node that also exposes its graph and index.
 */
public interface ChemObjectSpec extends CompoundNode {

    /**
     * @return the graph of this object.
     */
    GraphNode getGraph();

    /**
     * @return the index of this object.
     */
    int getIndex();

}
