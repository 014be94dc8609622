package org.obvobex.hook;

/**
* Formatting instruction for exponential output
*/
final class ExpFormat extends FieldFormat {

    /**
     * Digits after the decimal point, passed to NumberFormatter without a range check.
     */
    private int decimals;
    
    /**
     *  Get a format for exponential notation with the given field width and
     *  the given number of digits after the comma.
     *
     *@param  width     field width
     *@param  decimals  number of digits after the comma
     */
    public ExpFormat(int width, int decimals) {
        setWidth(width);
        this.decimals = decimals;
    }
    /**
     *  Format an exponential output from a given value according to
     *  the E or D format.
     *
     *@param  val                            value to format
     *@param  pos                            position in the set of
     *      values given for formatting
     *@return                                string representation of the value,
     *      according to the given format
     *@exception  TypeMismatchException      thrown if the type
     *      of the value does not match the  used format
     *@exception  NumberTooWideException     thrown if a
     *      number is too wide for the field
     */
    final String format(Object val, int pos)
    throws TypeMismatchException, NumberTooWideException {
        // Check, if the value is numeric, either float,
        // double, integer or long
        if (
        (((val instanceof Integer) || (val instanceof Long)) ||
             ((val instanceof Float) || (val instanceof Double))) ==
             false
        ) {
            // Other Number subclasses such as Short or BigDecimal are rejected here as well, not
            // only non-numbers.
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
        formatter.setFormatChar('E');
        // All accepted types go through double, so long values beyond 2^53 lose low digits before
        // formatting.
        String ret = formatter.format(((Number)val).doubleValue());
        // Overflow is reported, not truncated or filled, so the field width has to leave room for
        // sign, mantissa and exponent.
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
        // All three exponential field kinds parse into this class, so the text always starts with
        // E, e.g. "E12.4".
        return "E" + getWidth() + "." + decimals;
    }
}
