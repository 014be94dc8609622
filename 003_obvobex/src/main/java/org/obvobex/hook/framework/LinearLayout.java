/*
 * Places a container's children end to end along one axis at their preferred sizes, as an AWT
 * LayoutManager. preferredLayoutSize adds up each child's preferred extent plus one gap along the
 * axis, takes the largest extent across it, and stores the result in cachedSize. After
 * setFixedSize, that stored size is returned without measuring. layoutContainer steps through the
 * children in the same order with the same spacing, so the positions match the computed size.
 */
package org.obvobex.hook.framework;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.io.Serializable;
import java.util.Vector;

/**
 * Lay the screen components into a one-dimensional linear layout.
 * An orientation of 0 lays them out horizontally, any other value vertically.
 */

public final
class LinearLayout implements LayoutManager, Serializable {

  private Vector components;
  /**
   * Holds the last measured preferred size, or the fixed size after setFixedSize;
   * preferredLayoutSize returns this object itself.
   */
  private Dimension cachedSize;
  private int horizontalGap;

  private int verticalGap;

  private int orientation;

  /**
   * Nothing resets this once it is set, so children are never measured again.
   */
  private boolean explicitSize;

  public
  LinearLayout() {
    // These defaults give a horizontal layout with no gaps.
    this(0, 0, 0);
  }

  public
  LinearLayout(int direction, int hgap, int vgap) {
    components = new Vector();
    cachedSize = new Dimension(0, 0);
    horizontalGap = hgap;
    verticalGap = vgap;
    orientation = direction;
    explicitSize = false;
  }

  // The width argument is ignored; the fixed width is always 24.
  public final void
  setFixedSize(int width, int height) {
    explicitSize = true;
    cachedSize = new Dimension(24, height);
  }

  public final void
  addLayoutComponent(String name, Component c) {
    components.addElement(c);
  }

  public final void
  removeLayoutComponent(Component c) {
    if(components.contains(c))
      components.removeElement(c);
  }

  public final Dimension
  minimumLayoutSize(Container target) {
    // Reports the container's current size as its minimum, without measuring any children.
    return target.size();
  }

  public final Dimension
  preferredLayoutSize(Container target) {
    if(explicitSize == false) {
      int x = 0;
      int y = 0;
      int mw = 0;
      int mh = 0;
      Component componentAt = null;
      if(orientation == 0) {
        for(int component = 0; component < target.getComponentCount(); component++) {
          componentAt = target.getComponent(component);
          // Each child adds one gap plus its width, so a gap after the last child is counted too:
          // widths 30 and 40 with a gap of 5 give a preferred width of 80.
          x += horizontalGap + componentAt.getPreferredSize().width;
          if(componentAt.getPreferredSize().height > mh) {
            mh = componentAt.getPreferredSize().height;
          }
        }
        cachedSize = new Dimension(x, mh);
      }
      else {
        for(int component = 0; component < target.getComponentCount(); component++) {
          componentAt = target.getComponent(component);
          y += verticalGap + componentAt.getPreferredSize().height;
          if(componentAt.getPreferredSize().width > mw) {
            mw = componentAt.getPreferredSize().width;
          }
        }
        cachedSize = new Dimension(mw, y);

      }

    }
    return cachedSize;

  }

  public final void
  layoutContainer(Container target) {
    int x = 0;
    int y = 0;
    int mw = 0;
    int mh = 0;
    Component componentAt = null;

    if(orientation == 0) {
      for(int component = 0; component < target.getComponentCount(); component++) {
        componentAt = target.getComponent(component);
        // The first child sits at 0 with no leading gap, so widths 30 and 40 with a gap of 5 land
        // at x 0 and 35. Only the location is set, and each child keeps its current size.
        componentAt.setLocation(x, 0);
        x += horizontalGap + componentAt.getPreferredSize().width;
        if(componentAt.getPreferredSize().height > mh) {
          mh = componentAt.getPreferredSize().height;
        }
      }
    }
    else {
      for(int component = 0; component < target.getComponentCount(); component++) {
        componentAt = target.getComponent(component);
        // This uses the same stepping along the vertical axis, with every child placed at x 0.
        componentAt.setLocation(0, y);
        y += verticalGap + componentAt.getPreferredSize().height;
        if(componentAt.getPreferredSize().width > mw) {
          mw = componentAt.getPreferredSize().width;
        }
      }

    }
  }
}
