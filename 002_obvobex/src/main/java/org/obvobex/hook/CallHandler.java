package org.obvobex.hook;

/**
 * <p>Title: CallHandler</p>
 *
 * <p>Description: Handles calls of script functions.</p>
 */
public interface CallHandler {

	/**
	 * Handles a call of a script function.
	 * @param function
	 * @param cx
	 * @param scope
	 * @param thisObj
	 * @param arg
	 * @return Object
	 */
	Object call( Function function, Context cx, Callback scope, Callback thisObj, Object[] arg );
}
