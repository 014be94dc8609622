/*
 * Fills the whole component light gray, then draws a dark gray line along the bottom row between
 * startX and endX and another down the right column.
 */
package org.obvobex.hook;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/**
 * A simple bevel panel. The components assumes a good layout manager outside.
 */

public final class BevelPanel extends Component {

	private int startX = 4;
	private int endX = 4;

	public BevelPanel(int startX, int endX) {
		this.startX = startX;
		this.endX = endX;
	}

	@Override
	public final void paint(Graphics g) {
		int x2 = getSize().width;
		int y2 = getSize().height;

		g.setColor(Color.lightGray);
		g.fillRect(0, 0, x2, y2);

		// Edges
		g.setColor(Color.darkGray);
		// The last visible row and column sit at size minus one.
		g.drawLine(startX, y2 - 1, endX, y2 - 1);
		g.drawLine(x2 - 1, 0, x2 - 1, y2 - 1);
	}

	@Override
	public final void update(Graphics g) {
		paint(g);
	}
}
