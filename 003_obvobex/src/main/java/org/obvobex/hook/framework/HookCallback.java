package org.obvobex.hook.framework;

/**
 * Callback receiving a surface together with a previous and a new entity.
 */
public
interface HookCallback {
  /**
   * Takes the same surface and entity pair that finish receives.
   */
  void prepare(InteractiveSurface ins, Entity prevEntity, Entity newEntity);

  void finish(InteractiveSurface ins, Entity prevEntity, Entity newEntity);

}
