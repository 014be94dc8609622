package org.obvobex.hook;

import java.io.Serializable;

/**
 * concatenates two sequences lazily; depth counts nested nodes, and above 2000 the text is
 * flattened at once so appendTo's recursion stays shallow
 */
public final class ConcatSequence
  implements Serializable, CharSequence
{
  private CharSequence left;
  private CharSequence right;
  private final int length;
  private int depth;

  public ConcatSequence(CharSequence paramCharSequence1, CharSequence paramCharSequence2)
  {
    this.left = paramCharSequence1;
    this.right = paramCharSequence2;
    // length is taken once, so the parts must not change length afterwards
    this.length = (paramCharSequence1.length() + paramCharSequence2.length());
    this.depth = 1;
    if ((paramCharSequence1 instanceof ConcatSequence)) this.depth += ((ConcatSequence)paramCharSequence1).depth;
    if ((paramCharSequence2 instanceof ConcatSequence)) this.depth += ((ConcatSequence)paramCharSequence2).depth;
    if (this.depth > 2000)
      flatten();
  }

  @Override
  public final String toString() {
    // depth 0 means left already holds the whole text as a String and right is ""
    if (this.depth == 0) {
      return (String)this.left;
    }
    return flatten();
  }

  /**
   * synchronized, so concurrent callers build the string once; later calls return the cached left
   */
  private synchronized String flatten() {
    if (this.depth > 0) {
      StringBuilder localStringBuilder = new StringBuilder(this.length);
      appendTo(localStringBuilder);
      this.left = localStringBuilder.toString();
      this.right = "";
      this.depth = 0;
    }
    return (String)this.left;
  }

  private synchronized void appendTo(StringBuilder paramStringBuilder) {
    appendPart(this.left, paramStringBuilder);
    appendPart(this.right, paramStringBuilder);
  }

  private static void appendPart(CharSequence paramCharSequence, StringBuilder paramStringBuilder) {
    if ((paramCharSequence instanceof ConcatSequence)) {
      ((ConcatSequence)paramCharSequence).appendTo(paramStringBuilder);
    }
    else
      paramStringBuilder.append(paramCharSequence);
  }

  public final int length() {
    return this.length;
  }

  public final char charAt(int paramInt) {
    return (this.depth == 0 ? (String)this.left : flatten()).charAt(paramInt);
  }

  public final CharSequence subSequence(int paramInt1, int paramInt2) {
    // the result is a String cut from the flattened text
    return (this.depth == 0 ? (String)this.left : flatten()).substring(paramInt1, paramInt2);
  }
}
