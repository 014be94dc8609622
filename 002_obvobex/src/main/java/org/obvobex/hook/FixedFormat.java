package org.obvobex.hook;

/**
 * Formatting instruction for fixed output.
 */

final class FixedFormat extends FieldFormat {

    /**
     * Digits after the decimal point, passed to NumberFormatter without a range check.
     */
    private int decimals;
    /**
     *  Get a format for fixed notation with the given field width and
     *  the given number of digits after the comma.
     *
     *@param  width                          field width
     *@param  decimals                       number of digits after the comma
     */
    public FixedFormat(int width, int decimals) {
        setWidth(width);
        this.decimals = decimals;
    }
    /**
     *  Format a fixed notation of the given value. The value has to be of
     *  numerical type.
     *
     *@param  val                            value to format
     *@param  pos                            position in the set of
     *      values given for formatting
     *@return                                the value formatted according to this
     *      format
     *@exception  TypeMismatchException      thrown if the value
     *      type is not numeric, or does not match for some other reason
     *@exception  NumberTooWideException     thrown if a
     *      number is too wide for the given field
     */
    final String format(Object val, int pos)
    throws TypeMismatchException, NumberTooWideException {
        // Check, if the value is numeric, either float,
        // double, integer or long
        if (
        (((val instanceof Integer) || (val instanceof Long)) ||
             ((val instanceof Float) || (val instanceof Double))) ==
             false)  {
            // Rejects everything but Integer, Long, Float and Double, including other Number
            // subclasses.
            throw new TypeMismatchException(val, pos, toString());
        }
        NumberFormatter formatter =
        new NumberFormatter();
        formatter.setWidth(getWidth());
        formatter.setDecimals(decimals);
        formatter.setPositivePrefix(new String(""));
        formatter.setNegativePrefix(new String(""));
        formatter.setShowPlus(false);
        formatter.setShowSpace(false);
        formatter.setGroupingUsed(false);
        formatter.setZeroPadded(false);
        formatter.setLeftJustified(false);
        formatter.setFormatChar('f');
        // The check above guarantees the cast; long values go through double and may lose low
        // digits beyond 2^53.
        String ret = formatter.format(((Number)val).doubleValue());
        // A result longer than the field throws instead of being truncated; for F8.3 any text of 9
        // or more characters throws.
        if (ret.length() > getWidth()) {
            throw new NumberTooWideException((Number)val, pos, toString());
        }
        return ret;
    }
    /**
     *  Get a human readable representation of the coded format.
     *
     *@return    human readable format accuracy
     */
    public final String toString() {
        // e.g. "F8.3" for width 8 and 3 decimals.
        return "F" + getWidth() + "." + decimals;
    }
}
