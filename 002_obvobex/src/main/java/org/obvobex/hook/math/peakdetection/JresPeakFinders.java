/*
 * Declares a class with no fields, constructors beyond the default, or methods.
 */
package org.obvobex.hook.math.peakdetection;

public class JresPeakFinders {

}
