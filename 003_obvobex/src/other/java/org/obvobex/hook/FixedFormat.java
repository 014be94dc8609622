/*
 * Renders one numeric cell through DecimalFormatter with conversion 'f', the field width and a
 * fixed number of decimals, with the left-align, plus, alternate, space and leading-zero flags all
 * off. Only Integer, Long, Float and Double pass. Any other type, or a result wider than the
 * field, raises an exception carrying the column and the descriptor.
 */
package org.obvobex.hook;

final class FixedFormat extends FieldFormat {
    
    private int decimals;
 
    public FixedFormat(int width, int decimals) {
        setWidth(width);
        this.decimals = decimals;
    }

    final String format(Object value, int column)
      throws InvalidValueException, NumberTooWideException  {
        if (!(value instanceof Integer) && !(value instanceof Long) &&
            !(value instanceof Float) && !(value instanceof Double)) {
            throw new InvalidValueException(value, column, this.toString());
        } else {
            DecimalFormatter df = new DecimalFormatter();
            df.setWidth(getWidth());
            df.setPrecision(decimals);
            df.setPrefix("");
            df.setSuffix("");
            df.setLeftAlign(false);
            df.setShowPlus(false);
            df.setAlternate(false);
            df.setShowSpace(false);
            df.setLeadingZeroes(false);
            df.setConversion('f');
            String temp = df.format(((Number) value).doubleValue());
            // Output longer than the field is refused with an exception rather than cut to fit.
            if (temp.length() > getWidth()) {
                throw new NumberTooWideException((Number) value, column, this.toString());
            }
            return temp;
        }
    }

    /**
     * Width 8 with 2 decimals gives the descriptor F8.2.
     */
    public final String toString() {
        return new StringBuffer().append("F").append(getWidth()).append(".").append(
                decimals).toString();
    }

}
