/*
 * Orders int arrays ascending by their first element; the constructor ignores its argument.
 */
package org.obvobex.hook.nemo.nmr;

import java.util.Comparator;

/**
 * orders int arrays by their first element
 */
final class IntArrayComparator implements Comparator {

    IntArrayComparator(AutoAssign autoAssign) {}

    @Override
    public final int compare(Object o1, Object o2) {
        int[] x = (int[]) o1;
        int[] y = (int[]) o2;

        // Comparing 2 with 5 gives -3, so 2 sorts first; an empty array throws.
        return (x[0] - y[0]);
    }

}
