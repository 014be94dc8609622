package org.obvobex.hook;

import java.lang.reflect.Method;

/**
 * <p>Title: InterfaceAdapter</p>
 *
 * <p>Description: Adapts script objects to Java interfaces.</p> 
 */

public final class InterfaceAdapter {

	private final Object delegate;

	/**
	 * Retrieves a wrapper for an interface.
	 * @param cx
	 * @param cls
	 * @param pass ConversionPolicy
	 * @return Said interface wrapper.
	 */
	static Object wrapAsInterface( Context cx, Class cls, ConversionPolicy pass ) {

		// Only interfaces can be adapted; any other class is rejected before the scope's cache is
		// touched.
		if( !cls.isInterface() ) {
			throw new IllegalArgumentException();
		}

		// Retrieve or create interface adapters
		Callback scope = ContextUtils.getScope( cx );
		ClassCache cache;
		InterfaceAdapter ia;
		// Each cache keeps one adapter per interface; a cached adapter is reused and the checks
		// below are skipped.
		ia = ( InterfaceAdapter )(cache = ClassCache.get( scope)).getAdapter( cls );

		Scope hscope;
		hscope = cx.getHostScope();
		if( ia == null ) {

			Method[] methods = cls.getMethods();
			// A function can only implement an interface whose methods all share one name
			if( pass instanceof ScriptFunction ) {
				int length;
				if( (length = methods.length) == 0 ) {
					throw Context.reportError( "msg.no.empty.interface.conversion", cls.getName() );
				}
				// Overloads of one name are accepted; a second distinct method name rejects the
				// conversion.
				if( length > 1 ) {
					String name = methods[0].getName();
					for( int i = 1; i < length; i++ ) {
						if( !name.equals( methods[i].getName() ) ) {
							throw Context.reportError( "msg.no.function.interface.conversion", cls.getName() );
						}
					}
				}
			}

			ia = new InterfaceAdapter( hscope, cls );
			// Stored only after the checks pass, so a rejected interface is checked again on every
			// call.
			cache.putAdapter( cls, ia );
		}

		Runtime run = Runtime.instance;
		Object obj = ia.delegate;
		return Runtime.createWrapper();
	}

	private InterfaceAdapter( Scope _hscope, Class _cls ) {

		Runtime run = Runtime.instance;
		Class ac[] = new Class[1];
		ac[0] = _cls;
		delegate = Runtime.createDelegate();
	}
}
