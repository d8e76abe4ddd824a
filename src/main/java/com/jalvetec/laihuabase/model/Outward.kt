/*
 * Serializable placement of an element: position, size, rotation, opacity and flip, all of which
 * can change.
 */
package com.jalvetec.laihuabase.model

import java.io.Serializable

data class Outward(
        var x: Float,
        var y: Float,
        var width: Float,
        var height: Float,
        var rotation: Float,
        var opacity: Int,
        var isFlipped: Boolean): Serializable
