package org.obvobex.hook;

import java.util.Comparator;

/*
 * comparator to sort elements
 * according to label
 */
public final class LabelComparator implements Comparator {

    /**
     * The simulator argument is ignored.
     */
    public LabelComparator(final SpectrumSimulator2 simulator) {
    }

    /**
	 * Compares its two arguments for order. Returns a negative integer, zero,
	 * or a positive integer as the first argument is less than, equal to, or
	 * greater than the second.
	 */
    @Override
    public final int compare(final Object o1, final Object o2) {
        final EntityCodec first = (EntityCodec) o1;
        final EntityCodec second = (EntityCodec) o2;

        // Ascending by numeric label; equal labels compare as 0, so a stable sort keeps their
        // original order.
        if (first.label > second.label) {
            return 1;
        } else if (first.label == second.label) {
            return 0;
        } else {
            return -1;
        }
    }
}
