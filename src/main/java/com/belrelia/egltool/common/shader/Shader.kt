/*
 * Holds the vertex and fragment shader source that each concrete shader supplies.
 */
package com.belrelia.egltool.common.shader

abstract class Shader {
    abstract val VERTEX_SHADER: String
    abstract val FRAGMENT_SHADER: String
}
