package org.obvobex.hook;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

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
	Object call( Function function, Context cx, Scriptable scope, Scriptable thisObj, Object[] arg );
}
