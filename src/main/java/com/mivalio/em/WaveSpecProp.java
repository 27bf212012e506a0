/*
 * Defines the "inputvar" property with values "nu" and "lambda", labelled as frequency and
 * free-space wavelength.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplProp;

public class WaveSpecProp extends ApplProp {
    
    public WaveSpecProp() {
        super("inputvar", "Specify_wave_using", new String[]{"nu", "lambda"}, new String[]{"Frequency", "Free_space_wavelength"}, "nu");
    }
}
