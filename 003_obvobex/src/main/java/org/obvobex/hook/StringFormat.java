/*
 * Formats a cell as text of the field width. Strings are cut or left-padded with spaces to the
 * width, and a width of -1 leaves them as they are. Any non-string becomes a row of '#' as long as
 * the width.
 */
package org.obvobex.hook;

final class StringFormat extends FieldFormat {

    public StringFormat(int width) {
        setWidth(width);
    }


    final String format(Object value, int column)
    {
        if (value instanceof String) {

            String temp=(String) value;

            if (getWidth() != -1) {
                if (temp.length() > getWidth()) {
                    temp = temp.substring(0, getWidth());
                }
                // Compares against the uncut length, so cut strings get no padding; width 5 turns
                // "ab" into "   ab".
                if (getWidth() > ((String) value).length()) {
                    char[] space = new char[getWidth()-temp.length()];
                    for (int i=0; i<space.length;i++)
                        space[i]=' ';
                    return new StringBuffer().append(new String(space)).append(
                        temp).toString();
                }
            }
            return temp;
        } else {
            char[] cb = new char[Math.max(getWidth(), 0)];
            for (int i=0; i<cb.length;i++)
                cb[i]='#';
            return new String(cb);
        }
    }


    public final String toString() {
        return new StringBuffer().append("A").append(getWidth()).toString();
    }

}
