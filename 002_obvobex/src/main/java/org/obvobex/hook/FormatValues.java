package org.obvobex.hook;

import java.util.Vector;

/**
 * This class holds the current set of values to be formatted using a
 * parsed format.
 */
class FormatValues {
    /**
     *  Internal vector of values.
     */
    private Vector values = null;
    /**
     *  Current position in the vector.
     */
    private int position = 0;
    /**
     *  Check if there are more values to iterate over.
     *
     * @param item  Descriptor of the format for diagnosis
     */
    public void ensureMore(FormatItem item)
    throws FormatEndException {
        // Reports the position where data ran out together with the format item that wanted
        // another value.
        if (hasMore() == false) {
            throw new FormatEndException(position, item.toString());
        }
    }
    /**
     *  Get the next value and increase the position.
     *
     *@return    the value from the vector of values
     */
    public Object nextValue() {
        // Callers check hasMore or ensureMore first; the cursor only moves forward and is never
        // reset.
        return values.elementAt(position++);
    }
    /**
     *  Get the current position.
     *
     *@return   the current position
     */
    public int getPosition() {
        return position;
    }
    /**
     *  Get a new value set created from the given vector.
     *
     *@param  newVal  vector of objects to store
     */
    public FormatValues(Vector newVal) {
        // Stores the caller's vector itself, so later changes to it are seen while formatting.
        values = newVal;
    }
    /**
     *  Get an empty value set.
     *
     */
    public FormatValues() {
        values = new Vector();
    }
    /**
     *  Check if there are more values left in the vector.
     *
     *@return    <code>true</code>, if the position is smaller than the
     *            size of the vector
     */
    public boolean hasMore() {
        if (position < values.size())
            return true;
        else
            return false;
    }
}
