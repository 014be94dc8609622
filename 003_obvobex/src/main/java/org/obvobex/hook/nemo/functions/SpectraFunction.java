package org.obvobex.hook.nemo.functions;

/**
 * Base class for spectra functions.
 */

public abstract class SpectraFunction {

}
