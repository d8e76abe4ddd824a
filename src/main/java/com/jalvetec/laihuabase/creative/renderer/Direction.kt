/*
 * Four sides; the downward one is named Bottom, while the upward one is Up.
 */
package com.jalvetec.laihuabase.creative.renderer

/**
 * The side an effect moves from or to.
 */
enum class Direction {
    Left, Up, Right, Bottom
}
