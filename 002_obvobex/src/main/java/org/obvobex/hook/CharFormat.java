package org.obvobex.hook;

/**
 *  Formatting instruction for character values (A).
 * @see IntFormat
 */
final class CharFormat extends FieldFormat {

  /**
   *  Get a character field coder with the given field width. Use a field
   *  width of <code>-1</code> to print individual characters without any
   *  padding or truncation.
   *
   *@param  width  the field width to be used
   */
  public CharFormat(int width) {
    setWidth(width);
  }

  /**
   *  Get a string representation of the given character value. If the
   *  given value does not have type string, the field is filled with
   *  <code>#</code> characters.
   *
   *@param  val            value to format
   *@param  pos           position in the set of values given for formatting
   *@return                the value formatted according to this format
   */
  final String format(Object val, int pos) {
    String ret;
    if (val instanceof String) {
      String strg = (String) val;
      // Width -1 disables truncation; a longer string keeps its leftmost characters, e.g. width 3
      // turns "abcd" into "abc".
      if (getWidth() != -1 && strg.length() > getWidth()) {
        ret = strg.substring(0, getWidth());
      } else {
        // Shorter strings are right-justified with leading spaces: width 5 turns "ab" into "
        // ab". With width -1 this test is false and the string passes unchanged.
        if (getWidth() > strg.length()) {
          char[] pad = new char[getWidth() - strg.length()];
          for (int n = 0; n < pad.length; n++) {
            pad[n] = ' ';
          }
          ret = new String(pad) + strg;
        } else {
          ret = strg;
        }
      }
    } else {
      // Values of any other type fill the field with # characters instead of throwing, unlike the
      // numeric formats.
      char[] pad = new char[Math.max(getWidth(), 0)];
      for (int n = 0; n < pad.length; n++) {
        pad[n] = '#';
      }
      ret = new String(pad);
    }
    return ret;
  }

  /**
   *  Get a human readable representation of the coded format.
   *
   *@return    human readable format accuracy
   */
  public final String toString() {
    return "A" + getWidth();
  }

}
