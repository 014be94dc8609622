package org.obvobex.hook;

import java.io.PrintStream;

/**
 *  Common superclass of nodes in a parsed format specification. Used for
 *  polymorphism.
 *
 *@see    FormatGroup
 */
abstract class FormatNode {

  /**
   *  Write the contents of this format item.
   *
   *@param  v                              the current values to format
   *@param  o                             stream to use on output
   *@exception  FormatEndException         thrown if the end
   *      of the given data is reached while the format is coded for more
   *@exception  TypeMismatchException      thrown if a value
   *      does not match the given format
   *@exception  NumberTooWideException     thrown if a
   *      number is too wide for the given field
   */
  abstract void write(FormatValues v, PrintStream o)
      throws FormatEndException, TypeMismatchException, NumberTooWideException;

}
