/*
 * Callbacks receiving a surface and two entities on link creation or deletion.
 */
package org.obvobex.hook.framework;

public interface LinkCreationHandler {
   void handleLinkCreation(InteractiveSurface iaSurf, BasicEntity ent1, BasicEntity ent2);
   void handleLinkDeletion(InteractiveSurface iaSurf, BasicEntity ent1, BasicEntity ent2);
}
