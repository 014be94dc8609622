/*
 * Defines a concrete class with no fields, created through a single constructor that takes a Blas
 * instance.
 */
package org.obvobex.hook.nemo.nmr.simulation;

import cern.colt.matrix.linalg.Blas;

public class StatePregenerator {

	public StatePregenerator(Blas sink) {
	}

}
