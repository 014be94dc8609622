/*
 * One column of a variable table: name, point count, units, first and last values.
 */
package org.obvobex.hook.converter;

final class VariableInfo
{
   int
      size;

   String
      name,
      units;

   double
      first,last;
}
