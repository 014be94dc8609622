/*
 * Lays out a container's children in one row or one column, each child after the previous one with
 * a fixed gap, then resizes the container to its preferred size. preferredLayoutSize sums the
 * children's preferred extents along the stack axis and takes their largest extent across it,
 * unless setPreferredSize has fixed the size. layoutContainer places only children whose
 * ImageButton status is not INACTIVE; inactive ones are moved to the container's preferred edge,
 * so they fall outside once the container takes that size.
 */
package org.obvobex.hook.framework;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.io.Serializable;
import java.util.Vector;

/**
 * This class permit to create Horizontal and Vertical Layout. 
 * Inactive buttons are placed outside of the preferred area. It doesnt requiere size of component and dynamically resize.
 * Contructor use several methode to be create
 * 
 * constructor use
 * <blockquote><pre>
 * param HORIZONTAL create an horizontal layout
 * param VERTICAL create an vertical layout
 * 
 * param hGap horizontal margin
 * param vGap vertical margin
 * 
 *@see java.awt.LayoutManager
 *@see java.io.Serializable
 */
public class DynamicLayout implements LayoutManager, Serializable
{
    public final static int HORIZONTAL = 0;

    public final static int VERTICAL = 1;

    private Vector components = new Vector();

    /**
     * HORIZONTAL selects a row; any other value, not only VERTICAL, is laid out as a column.
     */
    private int stackDirection;

    private int hGap;               /* marging between 2 components */

    private int vGap;

    /**
     * Holds either the size given to setPreferredSize or the last computed preferred size;
     * preferredLayoutSize returns this object itself.
     */
    private Dimension preferredSize = new Dimension(0, 0); /* no Fixed Size */

    /**
     * Once true, preferredLayoutSize stops measuring children and returns preferredSize as set;
     * nothing here sets it back to false.
     */
    private boolean fixedSize;

    /***************** Constructors *******************/

    public DynamicLayout()
    {
        this(HORIZONTAL, 0, 0);
    }

    public DynamicLayout(int stack)
    {
        this(stack, 0, 0);
    }

    public DynamicLayout(int stack, int h, int v)
    {
        super();
        this.hGap = h;
        this.vGap = v;
        this.stackDirection = stack;

        fixedSize = false;

    }

    /***************** Property ********************/

    public void setPreferredSize(int width, int height)
    {
        fixedSize = true;
        preferredSize = new Dimension(width, height);
    }

    /******************* InterFace (LayoutManager) *******************/

    public void addLayoutComponent(String str, Component comp)
    {
        components.addElement(comp);
    }

    public void removeLayoutComponent(Component comp)
    {
        // A component can be added twice; removeElement drops only the first matching entry.
        if (components.contains(comp))
        {
            components.removeElement(comp);
        }
    }

    public Dimension minimumLayoutSize(Container parent)
    {
        // The minimum reported is simply the container's current size.
        return parent.size();
    }

    public Dimension preferredLayoutSize(Container parent)
    {
        if (!fixedSize)
        {

            int h = 0;
            int v = 0;
            int maxH = 0;
            int maxV = 0;

            if (stackDirection == HORIZONTAL)
            {
                // A gap is added before every child, so with hGap 5 and widths 30 and 40 the width
                // is 5+30+5+40 = 80; an empty container yields 0 by 0.
                for (int i = 0; i < parent.getComponentCount(); i++)
                {
                    Component comp = parent.getComponent(i);

                    h += hGap + comp.getPreferredSize().width;
                    if (comp.getPreferredSize().height > maxV)
                    {
                        maxV = comp.getPreferredSize().height;
                    }
                }
                preferredSize = new Dimension(h, maxV);
            }
            else
            {
                // Same as the row case with the axes swapped: each child's height plus vGap is
                // summed, and the width is that of the widest child.
                for (int i = 0; i < parent.getComponentCount(); i++)
                {
                    Component comp = parent.getComponent(i);

                    v += vGap + comp.getPreferredSize().height;
                    if (comp.getPreferredSize().width > maxH)
                    {
                        maxH = comp.getPreferredSize().width;
                    }
                }
                preferredSize = new Dimension(maxH, v);
            }
        }

        return preferredSize;
    }

    public void layoutContainer(Container target)
    {
        int h = 0;
        int v = 0;
        int maxH = 0;
        int maxV = 0;

        if (stackDirection == HORIZONTAL)
        {
            for (int i = 0; i < target.getComponentCount(); i++)
            {
                ImageButton comp;
                // Every child must be an ImageButton, otherwise this cast throws
                // ClassCastException.
                comp = (ImageButton) target.getComponent(i);

                if (comp.getStatus() != ImageButton.INACTIVE)
                {
                    // Only the location is set; each child keeps its current size. With hGap 5 and
                    // widths 30 and 40, the active children sit at x 0 and x 35.
                    comp.setLocation(h, 0);

                    h += hGap + comp.getPreferredSize().width;
                }
                else
                {
                    // Parks an inactive button at the container's preferred width, past the right
                    // edge once the container is resized below.
                    comp.setLocation(target.getPreferredSize().width, 0);
                }

                if (comp.getPreferredSize().height > maxV)
                {
                    maxV = comp.getPreferredSize().height;
                }
            }
        }
        else
        {
            for (int i = 0; i < target.getComponentCount(); i++)
            {
                ImageButton comp;
                comp = (ImageButton) target.getComponent(i);

                if (comp.getStatus() != ImageButton.INACTIVE)
                {
                    comp.setLocation(0, v);

                    v += vGap + comp.getPreferredSize().height;
                }
                else
                {
                    comp.setLocation(0, target.getPreferredSize().height);
                }

                if (comp.getPreferredSize().width > maxH)
                {
                    maxH = comp.getPreferredSize().width;
                }
            }
        }

        // When the container's preferred size comes from this layout, it counts inactive children
        // as well.
        target.setSize(target.getPreferredSize());
    }

    /********************* Methode **********************/

    public int getHGap()
    {
        return hGap;
    }

    public int getVGap()
    {
        return vGap;
    }

}
