package org.obvobex.hook.math.functions;

/**
 * Parity about x = 0, as reported by ScalarFunction.getSymmetry.
 */
public enum Symmetry {
	// no symmetry wrt. 0 holds (f(-x) =/= (f(x) or f(x) =/= -f(x))
	NONE, 
	// "odd" symmetry wrt. 0 holds (f(-x) == -f(x))
	ODD, 
	// "even" symmetry wrt. 0 holds (f(-x) == f(x))
	EVEN, 
}
