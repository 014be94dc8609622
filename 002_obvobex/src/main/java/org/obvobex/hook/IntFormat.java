package org.obvobex.hook;

/**
 *  Formatting instruction for integer output (I).
 *
 *@see    CharFormat
 */
final class IntFormat extends FieldFormat {
  /**
   *  Get an integer field coder with the given field width.
   *
   *@param  width  the field width to be used
   */
  public IntFormat(int width) {
    setWidth(width);
  }

  /**
   *  Get a string representation of the given integer value. If
   *  the given value is not numeric nor a string, or does not match for
   *  another reason, formatting will fail.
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
    while (true) {
      // Float and Double are rejected; only Integer, Long and String get past this loop.
      if ((val instanceof Integer) || (val instanceof Long)) {
        break;
      } else {
        // If the type is String, use the first character of the string.
        if ((val instanceof String) && (((String) val).length() > 0)) {
          // A string stands for the code of its first character, e.g. "A" prints as 65.
          val = new Integer((int) ((String) val).charAt(0));
          break;
        } else {
          throw new TypeMismatchException(val, pos, toString());
        }
      }
    }
    NumberFormatter formatter = new NumberFormatter();
    formatter.setWidth(getWidth());
    formatter.setPositivePrefix(new String(""));
    formatter.setNegativePrefix(new String(""));
    formatter.setShowPlus(false);
    formatter.setShowSpace(false);
    formatter.setGroupingUsed(false);
    formatter.setZeroPadded(false);
    formatter.setLeftJustified(false);
    formatter.setFormatChar('i');
    // Formatted via longValue, so Long values keep their full range.
    String ret = formatter.format(((Number) val).longValue());
    // Too long results throw; for I3 any text of 4 or more characters throws.
    if (ret.length() > getWidth()) {
      throw new NumberTooWideException((Number) val, pos, toString());
    }
    return ret;
  }

  /**
   *  Get a human readable representation of the coded format.
   *
   *@return    human readable format accuracy
   */
  public final String toString() {
    // e.g. "I5".
    return "I" + getWidth();
  }
}
