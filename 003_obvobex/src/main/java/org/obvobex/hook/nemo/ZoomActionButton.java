/*
 * Radio-style zoom tool, bound to the z and Z keys, that changes only the horizontal limits of a
 * SpectraDisplay. While the tool is active, a press saves the selection and starts a zero-width
 * selection at the pressed x. The release then zooms to the dragged range and restores the saved
 * selection. A click on an active display zooms out around the centre, clipped to the full-out
 * limits. applyZoomMode enables the button only for 1D displays.
 */
package org.obvobex.hook.nemo;

import java.awt.Image;
import java.awt.event.MouseEvent;
import java.util.Vector;

import org.obvobex.hook.framework.ActionButton;
import org.obvobex.hook.framework.ButtonType;
import org.obvobex.hook.framework.Entity;
import org.obvobex.hook.framework.InteractiveSurface;

/***
 * 
 * Zoom button.  With this tool you can:<br>
 * <ul>
 *  <li> Zoom out by clicking on the mouse button. </li>
 *  <li> Zoom to an arbitrary area by grab and drag the mouse. </li>
 * </ul>
 *
 * @see ActionButton
 */
public class ZoomActionButton extends ActionButton {  
	/**
	 * A copy of the selection taken at press time and restored on release. Release assumes a press
	 * came first.
	 */
	private Vector savedEntities = null;     
    /**
     * The pressed x, in horizontal units.
     */
    private double selectionAnchor;

	/**
	 * Instantiates the Zoom button.
	 * @param el The tool icon.
	 * @param str The tool name.
	 * @param s The owner interactive surface.
	 */
	public ZoomActionButton(Image el, String str, InteractiveSurface s) {
		super (el, str, s, 1, ButtonType.RADIOBUTTON, new char[]{'z','Z'});
	}
	
	/**
	 * Makes this button the active button of the surface.
	 */
	@Override
	protected void performInstantAction () {
		super.performInstantAction();
		surface.setActiveButton (this);
	}
	 
    /**
     * Performs the main zoom actions on the mouse. 
     * @see ActionButton#onMouseEvent 
     */
	@Override
	protected final void onMouseEvent (MouseEvent e) {
		super.onMouseEvent (e);
		if (surface.getActiveButton() == this) {
   	        SpectraDisplay disp = null;
   	        // Resolves the display from the active entity first, then from the entity under the
   	        // cursor. For a Spectra it walks up one parent; for a Shiftable it walks up two.
   	        if (surface.getActiveEntity() instanceof SpectraDisplay)
   	        	disp = (SpectraDisplay)surface.getActiveEntity();
   	        else if (surface.getEntityUnderCursor() instanceof SpectraDisplay)
   	        	disp = (SpectraDisplay)surface.getEntityUnderCursor();
   	        else if (surface.getEntityUnderCursor() instanceof Spectra)
   	        	disp = (SpectraDisplay)surface.getEntityUnderCursor().getParentEntity();
   	        else if (surface.getEntityUnderCursor() instanceof Shiftable)
   	        	disp = (SpectraDisplay)surface.getEntityUnderCursor().getParentEntity().getParentEntity();
   	        
   	        if (disp != null) {
   	            switch (e.getID()) {
   	            	case MouseEvent.MOUSE_PRESSED:
   	                    // The clone keeps the saved selection unchanged when selectEntity replaces
   	                    // the surface's selection.
   	                    savedEntities = (Vector) surface.getSelectedEntities().clone();
   	                    surface.selectEntity(disp);
                        surface.refreshSelection();
   	                    selectionAnchor = disp.absolutePixelsToUnitsH(surface.getPressedPoint().x);
   	                    disp.setSelectionLimits (selectionAnchor, selectionAnchor);
   	                    // The cursor type is set to 1 for the drag and reset to 0 on release.
   	                    disp.setCursorType(1);
   	                    return;
   	                    
   	            	case MouseEvent.MOUSE_CLICKED: 
   	            		if (surface.getActiveEntity() instanceof SpectraDisplay) {
   	            			// d is half the visible span, so the new span is twice as wide. With
   	            			// left=10 and right=0, centre is 5 and d is 5, giving nl=20 and
   	            			// nr=-10.
   	            			double left = disp.getCurrentLeftLimit(), right = disp.getCurrentRightLimit(), centre = (left + right)/2, d = left - centre;
	   	                    double
	   	                    	nl = centre + 2*d,
	   	                    	nr = centre - 2*d,
	   	                    	fol = disp.getFulloutLeftLimit(),
	   	                    	for_ = disp.getFulloutRightLimit();
	   	                    
	  	                    // A new limit is kept only if it lies strictly between the full-out
	  	                    // limits, in either axis direction. With full-out 15..-5, nl=20
	  	                    // becomes 15 and nr=-10 becomes -5.
	  	                    if (nr > for_ && nr < fol || nr < for_ && nr > fol)
	  	                    	right = nr;
	  	                    else 
	  	                    	right = for_;
	  	                    if (nl > for_ && nl < fol || nl < for_ && nl > fol)
	  	                    	left = nl;
	  	                    else 
	  	                    	left = fol;

		                    disp.setCurrentLimits (
		                    		left,
									right );
		                    disp.checkSizeAndPosition();
   	            		}
	                    // Returning here skips the repaint at the end, as the press branch also
	                    // does.
	                    return;

                    case MouseEvent.MOUSE_RELEASED:
		                    double selectionLeftLimit, selectionRightLimit;
		                    
		                    // Orders the two pixel positions so that the smaller x always gives
		                    // selectionLeftLimit.
		                    if (surface.getCurrentPoint().x < surface.getPressedPoint().x) {	                  
		                        selectionLeftLimit = disp.absolutePixelsToUnitsH(surface.getCurrentPoint().x);
		                        selectionRightLimit = disp.absolutePixelsToUnitsH(surface.getPressedPoint().x);
		                    } else {
		                        selectionLeftLimit = disp.absolutePixelsToUnitsH(surface.getPressedPoint().x);
		                        selectionRightLimit = disp.absolutePixelsToUnitsH (surface.getCurrentPoint().x);
		                    }
		                    
		                    // A move of 1 pixel or less counts as no drag. Instead of zooming,
		                    // both selection limits are set to the fixed constant.
		                    if (Math.abs (surface.getCurrentPoint().x - surface.getPressedPoint().x) > 1)
		                        disp.setCurrentLimits (
		                        		selectionLeftLimit,
										selectionRightLimit );
		                    else disp.setSelectionLimits (9999999, 9999999);
		                    disp.setCursorType(0);
		                    disp.checkSizeAndPosition();
		                    surface.clearSelection();
		                    // Restores the selection saved on press, in its original order.
		                    for (int ii = 0; ii < savedEntities.size(); ii++)
		                    	surface.addSelectedEntity ((Entity)savedEntities.elementAt(ii));
		                    break;

                    // A drag falls through to the repaint without changing any limits.
                    case MouseEvent.MOUSE_DRAGGED:
                    	break;

   	                default:
   	                    return;
   	            }   

   	            surface.repaint();
   	        }
        }
	}

	/**
	 * Enables the button only when the active entity is a 1D spectra display.
	 */
	@Override
	protected final void applyZoomMode() {
		// The button is disabled when the active entity is not a SpectraDisplay, or is a 2D one.
		if ((surface.getActiveEntity() instanceof SpectraDisplay) && 
				!((SpectraDisplay)surface.getActiveEntity()).is2D())
			enableButton(); 
		else 
			disableButton();
	}
}
