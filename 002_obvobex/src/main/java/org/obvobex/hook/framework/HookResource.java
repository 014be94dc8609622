/*
 * Resource with a settable name and a string returned by getXml.
 */
package org.obvobex.hook.framework;

public interface HookResource {
   String getXml();
   String getName();
   void setName(String name);
 }
