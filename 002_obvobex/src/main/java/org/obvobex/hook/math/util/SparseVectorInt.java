/*
 * Stores a sparse vector of ints as parallel ascending coordinate and value arrays of length size.
 * It compares two such vectors with merge passes that count only coordinates present in both. The
 * layout, constructors and accessors follow the same rules as the double version.
 */
package org.obvobex.hook.math.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;

public class SparseVectorInt {
    private int size = 0;
    private int[] indeces = null;
    private int[] values = null;

    public SparseVectorInt(int size) {
        this.size = size;
        indeces = new int[this.size];
        values = new int[this.size];
    }

    /**
     * The arrays are shared with src, not copied, so writes through setValue on either vector
     * affect both.
     */
    public SparseVectorInt(SparseVectorInt src) {
        size = src.size;
        indeces = src.indeces;
        values = src.values;
    }

    public SparseVectorInt(TreeMap<Integer, Integer> map) {
        size = map.size();
        indeces = new int[size];
        values = new int[size];
        Iterator<Integer> iter = map.keySet().iterator();
        int i = 0;
        while (iter.hasNext()) {
            indeces[i++] = iter.next();
        }
        Arrays.sort(indeces);
        for (int j = 0; j < indeces.length; j++) {
            values[j] = map.get(indeces[j]);
        }
    }

    public int getSize() {
        return size;
    }

    /**
     * Allocates new zero-filled arrays, so the earlier contents are lost.
     */
    public void setSize(int size) {
        this.size = size;
        indeces = new int[this.size];
        values = new int[this.size];
    }

    public int getValue(int index) {
        return values[index];
    }

    public void setValue(int index, int value) {
        values[index] = value;
    }

    public int getIndex(int index) {
        return indeces[index];
    }

    public void setIndex(int index, int value) {
        indeces[index] = value;
    }

    public void setIndexValuePair(int index, int indexToUse, int valueToUse) {
        indeces[index] = indexToUse;
        values[index] = valueToUse;
    }

    public int[] getIndeces() {
        return indeces;
    }

    public int[] getValues() {
        return values;
    }

    /**
     * Sums the products at shared coordinates in int arithmetic. For example, {0:2, 3:4} with
     * {3:5, 7:1} gives 4*5 = 20.
     */
    public int getCartesianInnerProduct(SparseVectorInt other) {
        int result = 0;
        SparseVectorInt eva = this;
        SparseVectorInt evb = other;
        int j = 0;
        int k = 0;
        int wi = eva.size;
        int wj = evb.size;
        // On a match, control falls through to ++k so both sides advance. Otherwise only the side
        // with the smaller coordinate moves.
        while (j < wi && k < wj) {
            int cmp = Integer.compare(eva.indeces[j], evb.indeces[k]);
            if (cmp == 0) {
                result += eva.values[j] * evb.values[k];
                ++j;
            } else if (cmp < 0) {
                ++j;
                continue;
            }
            ++k;
        }
        return result;
    }

    /**
     * Counts the shared coordinates where both values are nonzero; for {0:2, 3:4} with {0:0, 3:5}
     * the result is 1.
     */
    public int getTanimotoInnerProduct(SparseVectorInt other) {
        int result = 0;
        SparseVectorInt eva = this;
        SparseVectorInt evb = other;
        int j = 0;
        int k = 0;
        int wi = eva.size;
        int wj = evb.size;
        while (j < wi && k < wj) {
            int cmp = Integer.compare(eva.indeces[j], evb.indeces[k]);
            if (cmp == 0) {
                result += eva.values[j] * evb.values[k] != 0 ? 1 : 0;
                ++j;
            } else if (cmp < 0) {
                ++j;
                continue;
            }
            ++k;
        }
        return result;
    }
}
