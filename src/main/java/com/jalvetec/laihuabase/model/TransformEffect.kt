/*
 * Serializable effect with a type, a duration, optional data and an optional hand.
 */
package com.jalvetec.laihuabase.model

import java.io.Serializable

data class TransformEffect(
        var type: String,
        var duration: Float,
        val data: String? = "",
        var hand: Hand? = null
) : Serializable
