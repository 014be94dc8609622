/*
 * Parses a format specification by recursive descent over tokens read from a token manager, and
 * builds a FormatSequence of FormatGroup nodes. Each group wraps a field format, a literal, a
 * slash, a scale factor or a nested sequence. All parser state is static and shared. It includes
 * the current token chain, the cached lookahead kind, and a generation counter that records which
 * choice points failed since the last consumed token, so error messages can list the expected
 * kinds. The constructor may run only once, and reInit must be called before each parse so that no
 * stale state leaks between parses.
 */
package org.obvobex.hook;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 *  Static parser for format specifications. Token kinds used below:
 *  2 unsigned integer, 3 quoted string, 4 character field, 5 scale factor,
 *  6 slash, 7 integer field, 8 fixed field, 9 to 11 exponential fields,
 *  12 logical field, 13 dot, 14 empty string, 15 and 16 group brackets,
 *  17 item separator.
 */
final class FormatParser implements FormatParserConstants {
  /**
   * Set by the first constructor call; any further construction prints a message and throws Error,
   * so callers must reuse one instance and call reInit.
   */
  private static boolean initialized = false;
  private static FormatTokenManager tokenManager;
  private static CharStream charStream;
  private static Token token;
  /**
   * nextKind caches the kind of the token after token; -1 means it has not been fetched yet.
   * consumeToken resets it to -1 after each advance.
   */
  private static Token nextToken;
  private static int nextKind;
  /**
   * Counts successfully consumed tokens. Choice point i stores the current count in
   * expectedFlags[i] when none of its alternatives match, and consumeToken later treats a flag
   * equal to generation as a still-open expectation.
   */
  static private int generation;
  static private final int[] expectedFlags = new int[13];
  /**
   * Bit j of entry i is set when token kind j would have been accepted at choice point i. For
   * example, 0x4 sets only bit 2, the unsigned integer.
   */
  static private int[] expectedMasks = {0xf00, 0x4, 0x2000, 0x1090, 0x1ff0, 0x4, 0xf04, 0x4008, 0x4008, 0x4, 0x9ff0, 0x9ff4, 0x20000};
  static private Vector expansions = new Vector();
  static private int[] expansionEntry;
  static private int errorKind = -1;

  /**
   * Integer.valueOf throws NumberFormatException, not SyntaxException, for a width beyond the int
   * range.
   */
  final static private int parseInt() throws SyntaxException {
    Token i;
    i = FormatParser.consumeToken(2);
    return Integer.valueOf(i.image).intValue();
  }

  /**
   * Reads a real field as kind, width, dot, decimals; for example F8.3 gives FixedFormat(8,3).
   * Kinds 9, 10 and 11 all yield ExpFormat.
   */
  final static private FormatItem parseDataItem() throws SyntaxException {
    FieldFormat ret;
    switch (nextKind == -1 ? fetchNextKind() : nextKind) {
      case 8: {
        FormatParser.consumeToken(8);
        int ii = parseInt();
        FormatParser.consumeToken(13);
        int di = parseInt();
        ret = new FixedFormat(ii, di);
        break;
      }
      case 9: {
        FormatParser.consumeToken(9);
        int ii = parseInt();
        FormatParser.consumeToken(13);
        int di = parseInt();
        ret = new ExpFormat(ii, di);
        break;
      }
      case 10: {
        FormatParser.consumeToken(10);
        int ii = parseInt();
        FormatParser.consumeToken(13);
        int di = parseInt();
        ret = new ExpFormat(ii, di);
        break;
      }
      case 11: {
        FormatParser.consumeToken(11);
        int ii = parseInt();
        FormatParser.consumeToken(13);
        int di = parseInt();
        ret = new ExpFormat(ii, di);
        break;
      }
      default:
        expectedFlags[0] = generation;
        // Reports a syntax error listing the kinds collected from the flags set at this
        // generation.
        FormatParser.consumeToken(-1);
        throw new SyntaxException();
    }
    return ret;
  }

  /**
   * Consumes any run of quoted strings and empty strings, possibly none, and appends one literal
   * node per token.
   */
  final static private void parseLiterals(FormatSequence seq) throws SyntaxException {
    while (true) {
      switch (nextKind == -1 ? fetchNextKind() : nextKind) {
        case 3:
        case 14:
          break;
        default:
          expectedFlags[7] = generation;
          return;
      }
      FormatItem literal;
      switch (nextKind == -1 ? fetchNextKind() : nextKind) {
        case 3: {
          Token t = FormatParser.consumeToken(3);
          String st = t.image;
          // Strips the first and last character of the image, so a quoted AB image of length 4
          // yields the two-character text.
          st = st.substring(1, st.length() - 1);
          literal = new StringLiteral(st);
          break;
        }
        case 14:
          FormatParser.consumeToken(14);
          literal = new EmptyLiteral();
          break;
        default:
          expectedFlags[8] = generation;
          FormatParser.consumeToken(-1);
          throw new SyntaxException();
      }
      seq.addItem(literal);
    }
  }

  /**
   * Reads leading literals, an optional repeat count, then one field, slash, scale factor or
   * bracketed group, wraps it in a FormatGroup, and reads trailing literals. If no item-start
   * token follows the literals, it returns having added only the literals.
   */
  final static private void parseItem(FormatSequence seq) throws SyntaxException {
    parseLiterals(seq);
    switch (nextKind == -1 ? fetchNextKind() : nextKind) {
      case 2:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 15:
        break;
      default:
        expectedFlags[11] = generation;
        return;
    }
    FormatGroup group;
    FormatNode item;
    // The repeat count defaults to 1; for example 3I5 gives a group repeating I5 three times.
    int count = 1;
    switch (nextKind == -1 ? fetchNextKind() : nextKind) {
      case 2:
        count = parseInt();
        break;
      default:
        expectedFlags[9] = generation;
    }
    switch (nextKind == -1 ? fetchNextKind() : nextKind) {
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12: {
        FormatItem data;
        switch (nextKind == -1 ? fetchNextKind() : nextKind) {
          case 4:
          case 7:
          case 12: {
            // An A field without a width keeps -1, which makes CharFormat print strings unpadded
            // and untruncated.
            int ii = -1;
            FieldFormat field;
            switch (nextKind == -1 ? fetchNextKind() : nextKind) {
              case 4:
                FormatParser.consumeToken(4);
                switch (nextKind == -1 ? fetchNextKind() : nextKind) {
                  case 2:
                    ii = parseInt();
                    break;
                  default:
                    expectedFlags[1] = generation;
                    break;
                }
                field = new CharFormat(ii);
                break;
              case 7:
                FormatParser.consumeToken(7);
                ii = parseInt();
                // A decimal count after an integer field is read and ignored.
                switch (nextKind == -1 ? fetchNextKind() : nextKind) {
                  case 13:
                    FormatParser.consumeToken(13);
                    parseInt();
                    break;
                  default:
                    expectedFlags[2] = generation;
                    break;
                }
                field = new IntFormat(ii);
                break;
              case 12:
                FormatParser.consumeToken(12);
                ii = parseInt();
                field = new LogicalFormat(ii);
                break;
              default:
                expectedFlags[3] = generation;
                FormatParser.consumeToken(-1);
                throw new SyntaxException();
            }
            data = field;
            break;
          }
          case 5: {
            FormatItem real = null;
            // P may stand alone, giving a null real field, or be followed by an optional integer
            // and one F or E field via parseDataItem.
            int factor = 1;
            FormatParser.consumeToken(5);
            switch (nextKind == -1 ? fetchNextKind() : nextKind) {
              case 2:
              case 8:
              case 9:
              case 10:
              case 11:
                switch (nextKind == -1 ? fetchNextKind() : nextKind) {
                  case 2:
                    factor = parseInt();
                    break;
                  default:
                    expectedFlags[5] = generation;
                    break;
                }
                real = parseDataItem();
                break;
              default:
                expectedFlags[6] = generation;
                break;
            }
            data = new ScaleFactor(factor, real);
            break;
          }
          case 6:
            FormatParser.consumeToken(6);
            data = new SlashItem();
            break;
          case 8:
          case 9:
          case 10:
          case 11:
            data = parseDataItem();
            break;
          default:
            expectedFlags[4] = generation;
            FormatParser.consumeToken(-1);
            throw new SyntaxException();
        }
        item = data;
        break;
      }
      // Recurses into parseFormat for the bracket contents, then requires the closing bracket kind
      // 16.
      case 15:
        consumeToken(15);
        item = parseFormat();
        consumeToken(16);
        break;
      default:
        expectedFlags[10] = generation;
        FormatParser.consumeToken(-1);
        throw new SyntaxException();
    }
    // For a scale factor with a real field, its inner one-repeat group replaces the item, so any
    // repeat count parsed before P is not used. A bare P is grouped itself, and its write outputs
    // nothing.
    if (item instanceof ScaleFactor) {
      ScaleFactor sf = (ScaleFactor)item;
      group = sf.group;
      if (group == null) {
        group = new FormatGroup(count, item);
      }
    }
    else {
      group = new FormatGroup(count, item);
    }
    if (group != null)
      seq.addItem(group);
    parseLiterals(seq);
  }

  /**
   * Loops while the next token is an item separator, parsing one item after each. It returns at
   * the first other token and leaves that token unconsumed.
   */
  final static public FormatSequence parseFormat() throws SyntaxException {
    FormatSequence seq = new FormatSequence();
    parseItem(seq);
    while (true) {
      switch (nextKind == -1 ? fetchNextKind() : nextKind) {
        case 17:
          break;
        default:
          expectedFlags[12] = generation;
          return seq;
      }
      FormatParser.consumeToken(17);
      parseItem(seq);
    }
  }

  public FormatParser(InputStream stream) {
    this(stream, null);
  }

  private FormatParser(InputStream stream, String encoding) {
    if (initialized) {
      System.out.println("ERROR: Second call to constructor of static parser.  You must");
      System.out.println("       either use ReInit() or set the JavaCC option STATIC to false");
      System.out.println("       during parser generation.");
      throw new Error();
    }
    initialized = true;
    try {
      charStream = new CharStream(stream, null, 1, 1);
    }
    catch(UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    tokenManager = new FormatTokenManager(charStream);
    token = new Token();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < 13; i++) expectedFlags[i] = -1;
  }

  /**
   * Resets the stream, token chain, lookahead cache, generation and every flag, so errors from an
   * earlier parse cannot add expected kinds to this one.
   */
  static public void reInit(InputStream stream) {
    try {
      // The condition always holds, so the reader uses the platform default charset.
      charStream.reInit((null) == null ? new InputStreamReader(stream) : new InputStreamReader(stream, (String) null), 1, 1, 4096);
    }
    catch(UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    tokenManager.reInit(charStream);
    token = new Token();
    nextKind = -1;
    generation = 0;
    for (int i = 0; i < 13; i++) expectedFlags[i] = -1;
  }

  /**
   * Advances to the buffered next token or fetches a new one. On a kind match it bumps generation
   * and returns the token. On a mismatch it restores the previous token and throws a
   * SyntaxException whose expected set is the requested kind plus every kind in the mask of each
   * choice point flagged at the current generation.
   */
  final static private Token consumeToken(int kind) throws SyntaxException {
    Token oldToken = token;
    if (token.next != null)   token = token.next;
    else   token = token.next = tokenManager.getNextToken();
    nextKind = -1;
    if (token.kind == kind) {
      generation++;
      return token;
    }
    token = oldToken;
    errorKind = kind;
    expansions.removeAllElements();
    // One slot per token kind, 0 to 17.
    boolean[] la1tokens = new boolean[18];
    for (int i = 0; i < 18; i++)   la1tokens[i] = false;
    if (errorKind >= 0) {
      la1tokens[errorKind] = true;
      errorKind = -1;
    }

    for (int i = 0; i < 13; i++) {
      if (expectedFlags[i] == generation) {
        for (int j = 0; j < 32; j++) {
          if ((expectedMasks[i] & (1 << j)) != 0) {
            la1tokens[j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 18; i++) {
      if (la1tokens[i]) {
        expansionEntry = new int[1];
        expansionEntry[0] = i;
        expansions.addElement(expansionEntry);
      }
    }
    int[][] exptokseq = new int[expansions.size()][];
    for (int i = 0; i < expansions.size(); i++) {
      exptokseq[i] = (int[])expansions.elementAt(i);
    }
    throw new SyntaxException(token, exptokseq, tokenImage);
  }

  /**
   * Peeks at the next token's kind without consuming it. The fetched token is linked into the
   * chain so consumeToken reuses it instead of reading again.
   */
  final static private int fetchNextKind() {
    nextToken = token.next;
    if (nextToken == null)   return nextKind = (token.next = tokenManager.getNextToken()).kind;
    return nextKind = nextToken.kind;
  }

}
