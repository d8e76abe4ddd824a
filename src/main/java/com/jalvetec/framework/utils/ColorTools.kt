/*
 * Produces a random color as a "#rrggbb" lowercase hex string, covering every 24-bit value.
 */
package com.jalvetec.framework.utils

import java.util.Random

class ColorTools {
    companion object {
        fun getRandomColor(): String {
            val random = Random()
            val color = random.nextInt(0xffffff + 1)
            val colorStr = String.format("#%06x", color)
            return colorStr
        }
    }
}
