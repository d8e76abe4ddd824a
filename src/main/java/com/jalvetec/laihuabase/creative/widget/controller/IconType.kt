/*
 * Values run 0 to 4 in declaration order, so value always equals ordinal.
 */
package com.jalvetec.laihuabase.creative.widget.controller

/**
 * The controller's handle buttons; value is the slot of each in the button row (replace first, so
 * the others close up when it is hidden).
 */
enum class IconType(val value: Int) {
    REPLACE(0),
    ANIM(1),
    TIME(2),
    SET_TOP(3),
    DELETE(4)
}
