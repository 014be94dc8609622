package org.obvobex.hook;

import java.io.PrintStream;

/**
 *  Change the scale factor used for formatting real (fixed format)
 *  numbers. Currently the scale factor is not yet  processed by this
 *  class. It is ignored so the same transformations are used as if it
 *  is set to <code>1</code> and used in formatting  calculations.
 */
final class ScaleFactor extends FormatItem {
  /**
   * Set only when a real field follows P; the parser then adds this group in place of the scale
   * factor item, which itself writes nothing and consumes no value.
   */
  FormatGroup group = null;

  /**
   *  Get a scale factor format item.
   *
   *@param  factor           the new scale factor to use
   *@param  real             the first item with <code>F,
   *      G, or E </code>  format in the parsed expression
   */
  public ScaleFactor(int factor, FormatNode real) {
    // The factor is ignored; the real field is wrapped in a group that repeats once, e.g. 2PF8.3
    // yields a group of one F8.3 field.
    if (real != null) {
      group = new FormatGroup(1, real);
    }
  }

  /**
   *  Dummy implementation with no function.
   *
   *@param  values        set of values to be formatted
   *@param  output       output stream, ignored
   */
  public final void write(FormatValues values, PrintStream output) {
  }

  /**
   *  Get the "P" letter as a string.
   *
   *@return    "P"
   */
  public final String toString() {
    return "P";
  }
}
