/*
 * Static action method taking an InteractiveSurface; its body is empty.
 */
package org.obvobex.hook.framework;

public class GeneralAction
{
    public static void performAction(InteractiveSurface iaSurf)
    {
    }
}
