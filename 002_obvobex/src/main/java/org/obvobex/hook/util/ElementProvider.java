package org.obvobex.hook.util;

import java.util.Vector;

/**
 * An interface for handling graphical primitive
 */

public interface ElementProvider {

    /**
     * @param x1    the minimal x coordinate (on the screen)
     * @param y1    the minimal y coordinate (on the screen)
     * @param x2    the maximal x coordinate (on the screen)
     * @param y2    the maximal y coordinate (on the screen)
     * @param e the vector filled with elements
     */

    public void getElements(double x1, double y1, double x2, double y2, Vector e);

}
