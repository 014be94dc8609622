package org.obvobex.hook;

import java.io.PrintStream;
import java.io.StringBufferInputStream;
import java.util.Vector;

/**
 *  Top level node holding a sequence of parsed formatting
 *  instructions.
 *
 *@see    FormatGroup
 */
final class FormatSequence extends FormatNode {
  /**
   * Items are written in insertion order; each is a FormatGroup or a literal node added by the
   * parser.
   */
  private Vector items = new Vector();

  /**
   *  Parses the format and stores the contents.
   *
   *@param  format                   the format specification
   *@exception  ParseException  thrown if there
   *      is a syntax error in the given format
   */
  public FormatSequence(String format) throws ParseException {
    FormatParser parser = ParserHolder.getInstance().parser;
    // The parser keeps its state in static fields, so only one format can be parsed at a time;
    // reInit resets the token position and error bookkeeping before parsing.
    FormatParser.reInit(new StringBufferInputStream(format));
    try {
      FormatSequence parsed = FormatParser.parseFormat();
      // The parsed sequence's vector is adopted as it is, not copied.
      items = parsed.items;
    } catch (SyntaxException ex) {
      // Only the message survives the translation into ParseException.
      throw new ParseException(ex.getMessage());
    } catch (TokenError ex) {
      throw new ParseException(ex.getMessage());
    }
  }

  /**
   *  Get an empty sequence.
   */
  FormatSequence() {
  }

  /**
   *  Add an item to the sequence.
   *
   *@param  item  format nodes making up an item in the sequence
   */
  public final void addItem(FormatNode item) {
    items.addElement(item);
  }

  /**
   *  Write the items in this sequence.
   *
   *@param  values         values in a format group
   *@param  output        stream to use on output
   *@exception  FormatEndException          thrown if the end
   *      of the given data is reached while the format is coded for more
   *@exception  TypeMismatchException       thrown if a value
   *      does not match the given format
   *@exception  NumberTooWideException      thrown if a
   *      number is too wide for the given field
   */
  public final void write(FormatValues values, PrintStream output)
      throws FormatEndException, TypeMismatchException, NumberTooWideException {
    // Items share one value cursor, so each consumes values where the previous one stopped; an
    // exception ends the loop with earlier output already printed.
    for (int itemCount = 0; itemCount < items.size(); itemCount++) {
      FormatNode item = (FormatNode) items.elementAt(itemCount);
      item.write(values, output);
    }
  }

  /**
   *  Get a human readable representation of the format.
   *
   *@return    the formatting instructions in a human readable form
   */
  public final String toString() {
    // Items are joined by ", ", e.g. "I5, A10"; an empty sequence gives an empty string.
    String ret = "";
    for (int n = 0; n < items.size(); n++) {
      if (n != 0) {
        ret += ", ";
      }
      ret += items.elementAt(n).toString();
    }
    return ret;
  }
}
