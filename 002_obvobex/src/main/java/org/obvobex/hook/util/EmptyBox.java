/*
 * Draws an AWT component as a light-gray area with a dark-gray right edge and a dark-gray bottom
 * line running from x offset fromLeft to toRight.
 */
package org.obvobex.hook.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

public class EmptyBox extends Component {

    private int fromLeft, toRight;

    public EmptyBox(int fromLeft, int toRight) {
        super();
        this.fromLeft = fromLeft;
        this.toRight = toRight;

    }

    @Override
    public void paint(Graphics g) {
        int width = getSize().width;
        int height = getSize().height;
        g.setColor(Color.lightGray);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.darkGray);
        g.drawLine(fromLeft, height - 1, toRight, height - 1);
        g.drawLine(width - 1, 0, width - 1, height - 1);
    }

    @Override
    public void update(Graphics g) {
        // Delegating straight to paint is enough, since paint fills the whole area itself.
        paint(g);
    }

}
