package org.obvobex.hook;

/**
 * handlers are registered and checked by a String name
 */
public abstract interface Dispatcher
{
  public abstract void dispatch(String paramString, Callback paramCallback, Object paramObject);

  public abstract void register(String paramString, Callback paramCallback);

  public abstract boolean isRegistered(String paramString);
}
