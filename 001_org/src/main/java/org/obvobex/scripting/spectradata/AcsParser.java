/*
 * Declares an empty class that only inherits JsFunctionBase.
 */
package org.obvobex.scripting.spectradata;

import org.obvobex.hook.JsFunctionBase;

public class AcsParser extends JsFunctionBase {
}
