package org.obvobex.hook;

import java.io.PrintStream;

/**
 *  Common superclass of single field formatters.
 *
 *@see    NumberFormatter
 */
abstract class FieldFormat extends FormatItem {
  /**
   *  Width of the field to write.
   */
  private int width;

  /**
   *  Set the field width used by this formatter.
   *
   *@param  width  the field width to be used by this formatter
   */
  final void setWidth(int width) {
    // No range check; the meaning of negative widths is left to each subclass, CharFormat treating
    // -1 as unbounded.
    this.width = width;
  }

  /**
   *  Get the fields width.
   *
   *@return    field width as an integer
   */
  final int getWidth() {
    return width;
  }

  /**
   *  To be implemented by subclasses of this formatter.
   *
   *@param  val                            value to format
   *@param  pos                            position in the set of
   *      values given for formatting
   *@return                                formatted version of tbe given value
   *@exception  TypeMismatchException      thrown if the value
   *      type is not numeric, or does not match for some other reason
   *@exception  NumberTooWideException     thrown if a
   *      number is too wide for the given field
   */
  abstract String format(Object val, int pos)
      throws TypeMismatchException, NumberTooWideException;

  /**
   *  Write one value to the print stream using this format. The format
   *  given by the concrete format coder will be used.
   *
   *@param  values        set of values to be formatted by th formatting group
   *@param  output       print stream to use on output
   *@exception  FormatEndException         thrown if the end
   *      of the given data is reached while the format is coded for more
   *@exception  TypeMismatchException      thrown if a value
   *      does not match the  used format
   *@exception  NumberTooWideException     thrown if a
   *      number is too wide for the given field
   */
  public final void write(FormatValues values, PrintStream output)
      throws FormatEndException, TypeMismatchException, NumberTooWideException {
    // Checking first turns running out of values into FormatEndException instead of an index error
    // from the vector.
    values.ensureMore(this);
    // nextValue has already advanced the cursor, so position - 1 is the index of the value being
    // formatted: the first value reports 0. Each call consumes exactly one value.
    output.print(format(values.nextValue(), values.getPosition() - 1));
  }

}
