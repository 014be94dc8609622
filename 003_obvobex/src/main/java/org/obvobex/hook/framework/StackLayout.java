package org.obvobex.hook.framework;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.io.Serializable;
import java.util.Vector;

@SuppressWarnings("unused")
public final class StackLayout implements LayoutManager, Serializable {

    /**
     * The components vector
     */
    private Vector components = new Vector();
    /**
     * the preferred size cache, recalculated unless the size is fixed
     */
    private Dimension preferredSize = new Dimension(0, 0);
    /**
     * the orientation (0 stacks horizontally, anything else vertically)
     */
    private int orientation;
    /**
     * the horizontal gap
     */
    private int horizontalGap = 0;
    /**
     * the vertical gap
     */
    private int verticalGap = 0;
    /**
     * Whether the preferred size is fixed instead of being computed from the
     * components.
     */
    private boolean sizeFixed;

    /**
     * Creates a new StackLayout object with default values
     */
    public StackLayout() {
        this(0, 0, 0);
    }

    /**
     * Creates a new StackLayout object
     *
     * @param orientation   the orientation
     * @param horizontalGap the horizontal gap (not applied)
     * @param verticalGap   the vertical gap (not applied)
     */
    public StackLayout(int orientation, int horizontalGap, int verticalGap) {
        this.orientation = orientation;
        sizeFixed = false;
    }

    /**
     * Fixes the preferred size to 168 x 24; the arguments are ignored.
     *
     * @param h ignored
     * @param d ignored
     */
    public final void useFixedSize(int h, int d) {
        sizeFixed = true;
        preferredSize = new Dimension(168, 24);
    }

    public final void addLayoutComponent(String name, Component c) {
        components.addElement(c);
    }

    public final void removeLayoutComponent(Component c) {
        if (components.contains(c)) {
            // Only the first matching entry is removed, so a component added twice stays listed
            // once.
            components.removeElement(c);
        }
    }

    public final Dimension minimumLayoutSize(Container target) {
        // The minimum size is just the container's current size, so it never shrinks below what it
        // already has.
        return target.size();
    }

    public final Dimension preferredLayoutSize(Container target) {
        // When the size is fixed this returns 168 x 24 whatever the components are; otherwise the
        // cached value is rebuilt on every call.
        if (!sizeFixed) {
            int w = 0;
            int h = 0;
            int maxH = 0;
            int maxW = 0;
            Component cell = null;

            // Horizontal stacking sums the widths and keeps the tallest height: cells of 30x10 and
            // 50x20 give 80x20. Overlay cells are counted here too.
            if (orientation == 0) {
                for (int i = 0; i < target.getComponentCount(); i++) {
                    cell = target.getComponent(i);
                    w += (horizontalGap + cell.getPreferredSize().width);

                    if (cell.getPreferredSize().height > maxH) {
                        maxH = cell.getPreferredSize().height;
                    }
                }

                preferredSize = new Dimension(w, maxH);
            } else {
                for (int i = 0; i < target.getComponentCount(); i++) {
                    cell = target.getComponent(i);
                    h += (verticalGap + cell.getPreferredSize().height);

                    if (cell.getPreferredSize().width > maxW) {
                        maxW = cell.getPreferredSize().width;
                    }
                }

                preferredSize = new Dimension(maxW, h);
            }
        }

        return preferredSize;
    }

    /**
     * Places each cell after the previous one; overlay cells are moved to the
     * end of the container's preferred size.
     *
     * @param target the container to lay out
     */
    public final void layoutContainer(Container target) {
        int w = 0;
        int h = 0;
        int maxH = 0;
        int maxW = 0;
        LayoutCell cell = null;

        if (orientation == 0) {
            for (int i = 0; i < target.getComponentCount(); i++) {
                // Every child must be a LayoutCell; any other component makes this cast throw
                // ClassCastException.
                cell = (LayoutCell) target.getComponent(i);

                if (cell.getMode() != LayoutCell.MODE_OVERLAY) {
                    cell.setLocation(w, 0);
                    w += (horizontalGap + cell.getPreferredSize().width);
                } else {
                    // Overlay cells do not advance w; they are all placed at the container's
                    // preferred width, on top of each other.
                    cell.setLocation(target.getPreferredSize().width, 0);
                }

                if (cell.getPreferredSize().height > maxH) {
                    maxH = cell.getPreferredSize().height;
                }
            }
        } else {
            for (int i = 0; i < target.getComponentCount(); i++) {
                cell = (LayoutCell) target.getComponent(i);

                if (cell.getMode() != LayoutCell.MODE_OVERLAY) {
                    cell.setLocation(0, h);
                    h += (verticalGap + cell.getPreferredSize().height);
                } else {
                    // Same rule vertically: overlay cells go to the preferred height and leave h
                    // unchanged.
                    cell.setLocation(0, target.getPreferredSize().height);
                }

                if (cell.getPreferredSize().width > maxW) {
                    maxW = cell.getPreferredSize().width;
                }
            }
        }

        // The container resizes itself to its preferred size after placing the cells, rather than
        // leaving that to its parent.
        target.setSize(target.getPreferredSize());
    }
}
