/*
 * Stores a mutable offset, dx horizontally and dy vertically, together with the SmartPeakLabel it
 * belongs to, all through plain getters and setters.
 */
package org.obvobex.hook.nemo;

public final class LabelOffset {
	private double dx;
	private double dy;
	private SmartPeakLabel label;
	
	public final double getDx() {
		return dx;
	}
	
	public final void setDx(double dx) {
		this.dx = dx;
	}
	
	public final double getDy() {
		return dy;
	}
	
	public final void setDy(double dy) {
		this.dy = dy;
	}
	
	public final SmartPeakLabel getLabel() {
		return label;
	}
	
	public final void setLabel(SmartPeakLabel label) {
		this.label = label;
	}
		
}
