/*
 * declares registering Rhino Scriptable callbacks by name, checking a name, and dispatching a
 * name, callback and argument.
 */
package org.obvobex.hook;

import org.mozilla.javascript.Scriptable;

public abstract interface Dispatcher
{
  public abstract void dispatch(String name, Scriptable callback, Object argument);

  public abstract void register(String name, Scriptable callback);

  public abstract boolean isRegistered(String name);
}
