/*
 * Lets code read a wipe path's stroke length without knowing its concrete type.
 */
package com.jalvetec.laihuabase.creative.drawable.path

/**
 * A wipe path whose total stroke length is known.
 */
interface AbsPath {
    val length: Float
}
