/*
 * Maps a coordinate array to one double, the value an optimizer evaluates.
 */
package org.obvobex.hook.optimize;

public interface ScalarFunction {
         public double evaluate(double[] x);
}
