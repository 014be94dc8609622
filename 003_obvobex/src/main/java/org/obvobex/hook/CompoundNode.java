package org.obvobex.hook;

/**
 * A named node with a description and child descriptors.
 */
public interface CompoundNode {

    /**
     * @return the name of the node.
     */
    String getName();

    public String getDescription();

    /**
     * Retrieves the children of this node.
     * 
     * @return the descriptors of the members of this node.
     */
    public ChildDescriptor[] getChildren();

}
