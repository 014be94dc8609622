package org.obvobex.hook;

import org.mozilla.javascript.Scriptable;

/**
 * handlers are registered and checked by a String name
 */
public abstract interface Dispatcher
{
  public abstract void dispatch(String paramString, Scriptable paramCallback, Object paramObject);

  public abstract void register(String paramString, Scriptable paramCallback);

  public abstract boolean isRegistered(String paramString);
}
