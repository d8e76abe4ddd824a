/*
 * Wraps AndroidSVG's parse error, keeping its message and the error itself as cause.
 */
package com.jalvetec.androidsvg;

/**
 * The document could not be read as SVG.
 */
public class SVGParseException extends Exception {
    public SVGParseException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
