/*
 * joins two CharSequences lazily: the constructor only records the parts, their total length and
 * depth, the count of unflattened ConcatSequence nodes in the tree. The first toString, charAt or
 * subSequence calls flatten, which writes the whole tree into one String kept in left, sets right
 * to "" and depth to 0; later reads use that String directly.
 */
package org.obvobex.hook;

import java.io.Serializable;

public final class ConcatSequence
  implements Serializable, CharSequence
{
  private CharSequence left;
  private CharSequence right;
  private final int length;
  private int depth;

  public ConcatSequence(CharSequence left, CharSequence right)
  {
    this.left = left;
    this.right = right;
    this.length = (left.length() + right.length());
    this.depth = 1;
    if ((left instanceof ConcatSequence)) this.depth += ((ConcatSequence)left).depth;
    if ((right instanceof ConcatSequence)) this.depth += ((ConcatSequence)right).depth;
    // length is already set, which flatten needs to size its builder; flattening at 2000 nodes
    // keeps the appendTo recursion of later joins bounded.
    if (this.depth > 2000)
      flatten();
  }

  @Override
  public final String toString() {
    if (this.depth == 0) {
      return (String)this.left;
    }
    return flatten();
  }

  private synchronized String flatten() {
    if (this.depth > 0) {
      StringBuilder builder = new StringBuilder(this.length);
      appendTo(builder);
      this.left = builder.toString();
      this.right = "";
      this.depth = 0;
    }
    return (String)this.left;
  }

  private synchronized void appendTo(StringBuilder builder) {
    appendPart(this.left, builder);
    appendPart(this.right, builder);
  }

  private static void appendPart(CharSequence part, StringBuilder builder) {
    if ((part instanceof ConcatSequence)) {
      ((ConcatSequence)part).appendTo(builder);
    }
    else
      builder.append(part);
  }

  public final int length() {
    return this.length;
  }

  public final char charAt(int index) {
    return (this.depth == 0 ? (String)this.left : flatten()).charAt(index);
  }

  public final CharSequence subSequence(int start, int end) {
    return (this.depth == 0 ? (String)this.left : flatten()).substring(start, end);
  }
}
