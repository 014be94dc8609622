/*
 * holds a nucleus, a count, a mode and a set of boolean flags, set to defaults by the constructor
 * and reloaded as a whole from an OptionsContext by copyFrom; the getters only read them.
 * readProperty is a static helper that runs a PropertyAction through
 * AccessController.doPrivileged.
 */
package org.obvobex.hook;

import java.security.AccessController;
import java.util.Set;

public class SpectrumOptions
{
  private NucleusId nucleus;
  private int count;
  private boolean enabled;
  private boolean visible;
  private boolean hidden;
  private boolean active;
  private int mode;
  private boolean fixed;
  private boolean locked;
  private boolean frozen;
  private boolean dirty;
  Set cache;

  public SpectrumOptions()
  {
    this.nucleus = NucleusDefaults.DEFAULT;

    this.count = 0;

    this.enabled = true;

    this.visible = true;

    this.hidden = false;

    this.active = true;

    this.mode = 0;

    this.fixed = true;

    this.locked = false;

    this.frozen = false;

    this.dirty = false;
  }

  public final void copyFrom(OptionsContext paramContext) {
    NucleusId localNucleusId = paramContext.getNucleus();
    // a null nucleus is rejected before any field is written, so a failed copy leaves every value
    // unchanged.
    if (localNucleusId == null) {
      throw new IllegalArgumentException();
    }
    this.nucleus = localNucleusId;
    this.count = paramContext.getCount();
    // enabled stays true unless the context reports it as changed, in which case isEnabled
    // decides.
    this.enabled = ((!paramContext.isEnabledChanged()) || (paramContext.isEnabled()));
    this.visible = paramContext.hasFeature(3);
    this.hidden = paramContext.hasFeature(2);
    this.locked = paramContext.hasFeature(11);
    this.frozen = paramContext.hasFeature(12);
    this.active = paramContext.hasFeature(6);
    this.mode = paramContext.getMode();
    this.fixed = paramContext.isFixed();
    // every reload drops the cached set and clears dirty.
    this.cache = null;
    this.dirty = false;
  }

  public final NucleusId getNucleus() {
    return this.nucleus;
  }

  public final int getCount() {
    return this.count;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  public final boolean isVisible() {
    return this.visible;
  }

  public final boolean isHidden() {
    return this.hidden;
  }

  public final boolean isActive() {
    return this.active;
  }

  public final int getMode() {
    return this.mode;
  }

  public final boolean isFixed() {
    return this.fixed;
  }

  public final boolean isLocked() {
    return this.locked;
  }

  public final boolean isFrozen() {
    return this.frozen;
  }

  public final boolean isDirty() {
    return this.dirty;
  }

  /**
   * doPrivileged stops the permission check at this class's protection domain, so callers lower on
   * the stack need no permission of their own for what the action does.
   */
  public static String readProperty(String paramString) {
    return (String)AccessController.doPrivileged(new PropertyAction(paramString));
  }
}
