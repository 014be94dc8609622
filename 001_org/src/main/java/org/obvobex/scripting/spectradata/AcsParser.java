package org.obvobex.scripting.spectradata;

import org.obvobex.function.Function;

public class AcsParser extends Function {
}
