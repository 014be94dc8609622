package org.obvobex.hook;

/**
 * Formatting instruction for logical (boolean) output (L).
 */
final class LogicalFormat extends FieldFormat {

    /**
     *  Get a logical field coder with the given field width.
     *
     *@param  width  the field width to be used
     */
    public LogicalFormat(int width) {
        setWidth(width);
    }
    /**
     *  Get a string representation of given logical value.
     *
     *@param  val                            value to format
     *@param  pos                            position in the set of
     *      values given for formatting
     *@return                                the value formatted according to this
     *      format
     *@exception  TypeMismatchException      thrown if the value
     *      type is not logical, or does not match for some other reason
     *@exception  NumberTooWideException     thrown if a
     *      number is too wide for the given field
     */
    final String format(Object val, int pos)
    throws TypeMismatchException, NumberTooWideException {
        String ret = null;
        if (val instanceof Boolean) {
            // The field is right-justified: width 4 gives "   T" for true and "   F" for false.
            char[] buffer = new char[getWidth()];
            int n;
            // After the loop n is the last index, where the letter goes.
            for (n = 0; n < buffer.length - 1; n++)
                buffer[n] = ' ';
            buffer[n] = ((Boolean)val).booleanValue() ?
            'T' : 'F';
            ret = new String(buffer);
            if (ret.length() > getWidth()) {
                throw new NumberTooWideException(
                (Number)val, pos, toString());
            }
        }
        else {
            // Only Boolean values are accepted; strings and numbers are rejected.
            throw new TypeMismatchException(
            val, pos, toString());
        }
        return ret;
    }
    /**
     *  Get a human readable representation of the coded format.
     *
     *@return    human readable format accuracy
     */
    public final String toString() {
        return "L" + getWidth();
    }
}
