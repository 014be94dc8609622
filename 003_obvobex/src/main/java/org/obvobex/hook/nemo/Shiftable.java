/*
 * Declares one operation that moves an object by a numeric amount.
 */
package org.obvobex.hook.nemo;

public interface Shiftable{
  void shiftObject(double value);
}
