package org.obvobex.hook;

/**
 *  Thrown during formatting when the end of the vector of values is
 *  encountered while formatting is still in progress.
 */
final class FormatEndException extends FormatException {
  /**
   *  Get an exception object.
   *
   *@param  index   the index of this value in the vector
   *@param  format  printable representation of the format item in use
   */
  public FormatEndException(int index, String format) {
    // Index is the position of the first missing value, which equals the number of values already
    // consumed.
    this("End of vector while writing formatted data:\n"
         + "  Index  = " + index + "\n"
         + "  Format = " + format + " .");
  }
  /**
   *  Get an exception object.
   *
   *@param  msg  the exception message string
   */
  private FormatEndException(String msg) {
    super(msg);
  }
  /**
   * Leaves the message unset.
   */
  public FormatEndException() {
    super();
  }
}
