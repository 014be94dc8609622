/*
 * A check button in group 0 that shows and toggles the primary-color flag held by interactions.
 * Pressing it inverts the flag, then calls checkButtonsStatus on interactions so button states are
 * refreshed. checkButtonStatus sets UP while the flag is primary and DOWN otherwise.
 */
package org.obvobex.hook.framework;

import java.awt.Image;

/**
 * <br>This button simply changes the default color type from primary to secondary and vice-versa.<br>.
 * It could be implemented in derived classes<br>
 */
public class PrimarySecondaryActionButton extends DefaultActionButton
{
    public PrimarySecondaryActionButton()
    {
        super();
        setButtonType(ImageButton.CHECKBUTTON);
        setGroupNb(0);
    }

    public PrimarySecondaryActionButton(Image imgStatus)
    {
        super(imgStatus);
        setButtonType(ImageButton.CHECKBUTTON);
        setGroupNb(0);
    }



    public PrimarySecondaryActionButton(Image imgStatus, String infoMessage, InteractiveSurface iaSurface)
    {
        super(imgStatus);
        setInfoMessage(infoMessage);
        setInteractiveSurface(iaSurface);
        // The button registers itself with the surface at once, so a null surface throws
        // NullPointerException here.
        iaSurface.addButton(this);
        setButtonType(ImageButton.CHECKBUTTON);
        setGroupNb(0);
    }

    protected void performInstantAction()
    {
        interactions.isColorPrimary(! interactions.isColorPrimary());
        interactions.checkButtonsStatus();
    }

    protected void checkButtonStatus(){
        if (interactions.isColorPrimary()) setStatus(UP);
        else setStatus(DOWN);
    }
}
