/*
 * Declares an empty abstract type; with no members of its own, it cannot be instantiated directly.
 */
package org.obvobex.hook.nemo.nmr.simulation;

public abstract class State2dm {
}
