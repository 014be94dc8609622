/*
 * Stores a sparse vector of doubles as two parallel arrays, a coordinate array and a value array,
 * both of length size. It measures this vector against another one, or moves this vector toward
 * another, by walking both coordinate arrays together in a single merge pass. Only coordinates
 * present in both vectors take part in these operations. Every pass assumes that each vector's
 * coordinates are in ascending order.
 */
package org.obvobex.hook.math.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;

public class SparseVectorDouble {
    private int size = 0;
    /**
     * Entry i holds the coordinate of the value at values[i], and the arrays must stay in
     * ascending order for the merge passes to find matches.
     */
    private int[] indeces = null;
    private double[] values = null;

    public SparseVectorDouble(int size) {
        this.size = size;
        indeces = new int[this.size];
        values = new double[this.size];
    }

    /**
     * The arrays are shared with src, not copied, so a later setValue or shiftTowards on either
     * vector shows up in both.
     */
    public SparseVectorDouble(SparseVectorDouble src) {
        size = src.size;
        indeces = src.indeces;
        values = src.values;
    }

    /**
     * Builds one entry per map key, so an empty map gives a vector of size 0; unboxing throws
     * NullPointerException if the map holds a null value.
     */
    public SparseVectorDouble(TreeMap<Integer, Double> map) {
        size = map.size();
        indeces = new int[size];
        values = new double[size];
        Iterator<Integer> iter = map.keySet().iterator();
        int i = 0;
        while (iter.hasNext()) {
            indeces[i++] = iter.next();
        }
        // The keys already come out of a TreeMap in ascending order, and sorting here makes sure
        // the merge passes see them that way.
        Arrays.sort(indeces);
        for (int j = 0; j < indeces.length; j++) {
            values[j] = map.get(indeces[j]);
        }
    }

    public int getSize() {
        return size;
    }

    /**
     * Replaces both arrays with new zero-filled ones, so all earlier entries are lost.
     */
    public void setSize(int size) {
        this.size = size;
        indeces = new int[this.size];
        values = new double[this.size];
    }

    /**
     * The argument is a position in the storage arrays, not a vector coordinate.
     */
    public double getValue(int index) {
        return values[index];
    }

    public void setValue(int index, double value) {
        values[index] = value;
    }

    public int getIndex(int index) {
        return indeces[index];
    }

    public void setIndex(int index, int value) {
        indeces[index] = value;
    }

    public void setIndexValuePair(int index, int indexToUse, double valueToUse) {
        indeces[index] = indexToUse;
        values[index] = valueToUse;
    }

    public int[] getIndeces() {
        return indeces;
    }

    public double[] getValues() {
        return values;
    }

    /**
     * Returns the squared distance measured only over shared coordinates. For example, {1:3, 4:1}
     * against {1:1, 2:5} gives (3-1)^2 = 4, and coordinates 2 and 4 add nothing.
     */
    public double getCartesianMetric(SparseVectorDouble other) {
        double result = 0.0;
        SparseVectorDouble eva = this;
        SparseVectorDouble evb = other;
        int j = 0;
        int k = 0;
        int wi = eva.size;
        int wj = evb.size;
        // On a coordinate match both positions advance, since the branch falls through to ++k.
        // Otherwise only the side with the smaller coordinate advances.
        while (j < wi && k < wj) {
            int cmp = Integer.compare(eva.indeces[j], evb.indeces[k]);
            if (cmp == 0) {
                double difference = eva.values[j] - evb.values[k];
                result += difference * difference;
                ++j;
            } else if (cmp < 0) {
                ++j;
                continue;
            }
            ++k;
        }
        return result;
    }

    public double getCartesianInnerProduct(SparseVectorDouble other) {
        double result = 0.0;
        SparseVectorDouble eva = this;
        SparseVectorDouble evb = other;
        int j = 0;
        int k = 0;
        int wi = eva.size;
        int wj = evb.size;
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
     * Counts the shared coordinates whose product has a magnitude of at least 1E-12, treating
     * smaller products as zero.
     */
    public int getTanimotoInnerProduct(SparseVectorDouble other) {
        int result = 0;
        SparseVectorDouble eva = this;
        SparseVectorDouble evb = other;
        int j = 0;
        int k = 0;
        int wi = eva.size;
        int wj = evb.size;
        while (j < wi && k < wj) {
            int cmp = Integer.compare(eva.indeces[j], evb.indeces[k]);
            if (cmp == 0) {
                result += Math.abs(eva.values[j] * evb.values[k]) < 1E-12 ? 0 : 1;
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
     * Changes only the values at shared coordinates, moving each one the given fraction of the gap
     * toward other. For example, 2 toward 6 at rate 0.25 becomes 2 - 0.25*(2-6) = 3.
     */
    public void shiftTowards(SparseVectorDouble other, double learningRate) {
        SparseVectorDouble eva = this;
        SparseVectorDouble evb = other;
        int j = 0;
        int k = 0;
        int wi = eva.size;
        int wj = evb.size;
        while (j < wi && k < wj) {
            int cmp = Integer.compare(eva.indeces[j], evb.indeces[k]);
            if (cmp == 0) {
                eva.values[j] = eva.values[j] - learningRate * (eva.values[j] - evb.values[k]);
                ++j;
            } else if (cmp < 0) {
                ++j;
                continue;
            }
            ++k;
        }
    }
}
