package org.obvobex.hook;

/**
 * Labelled value of a child. Links can be found by name or copied, and copying may fail with
 * CloneNotSupportedException.
 */
public interface ChildDescriptor {

    /**
     * @return the label of this child.
     */
    String getLabel();

    /**
     * @return the value of this child as a string.
     */
    String getValue();

    /**
     * Returns copies of the contained links.
     * 
     * @return the copied links.
     * @throws CloneNotSupportedException
     *             when a link cannot be copied.
     */
    ChemLink[] copyChildren() throws CloneNotSupportedException;

    /**
     * Looks up a contained link by name.
     * 
     * @param name
     *            the name of the link to return.
     * @return the matching link.
     */
    ChemLink findChild(String name);
}
