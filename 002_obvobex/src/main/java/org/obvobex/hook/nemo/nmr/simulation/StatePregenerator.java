package org.obvobex.hook.nemo.nmr.simulation;

import org.obvobex.hook.OperatorSink;

public class StatePregenerator {

	/**
	 * The sink argument is ignored and no state is kept.
	 */
	public StatePregenerator(OperatorSink sink) {
	}

}
