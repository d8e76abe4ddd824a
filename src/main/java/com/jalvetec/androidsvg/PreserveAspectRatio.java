/*
 * This package's own type for the value, built from AndroidSVG's alignment and scale.
 */
package com.jalvetec.androidsvg;

/**
 * A document's preserveAspectRatio, with AndroidSVG's Alignment and Scale.
 */
public class PreserveAspectRatio extends com.caverock.androidsvg.PreserveAspectRatio {
    public PreserveAspectRatio(Alignment alignment, Scale scale) {
        super(alignment, scale);
    }
}
