/*
 * Empty package-private abstract subclass of FormatBase; it declares no members of its own.
 */
package org.obvobex.hook;

abstract class AbstractNumberFormat extends FormatBase {
}
