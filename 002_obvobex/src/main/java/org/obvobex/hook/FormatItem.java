package org.obvobex.hook;

import java.io.PrintStream;

/**
 *  Common superclass of nodes in a parsed format specification. Format
 *  items represent the lowest level elements of a parsed format.
 *
 *@see    FormatGroup
 */
abstract class FormatItem extends FormatNode {

  /**
   *  Write the contents of this item.
   *
   *@param  values    the current values to format
   *@param  output    stream to use on output
   *@exception  FormatEndException      thrown if the end
   *      of the given data is reached while the format is coded for more
   *@exception  TypeMismatchException   thrown if a value
   *      does not match the given format
   *@exception  NumberTooWideException  thrown if a
   *      number is too wide for the given field
   */
  public abstract void write(FormatValues values, PrintStream output)
      throws FormatEndException, TypeMismatchException, NumberTooWideException;

}
