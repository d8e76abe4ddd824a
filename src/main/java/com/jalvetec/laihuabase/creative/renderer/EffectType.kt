/*
 * Pairs a Direction with a TransformType as one value.
 */
package com.jalvetec.laihuabase.creative.renderer

data class EffectType(
    val direction: Direction,
    val type: TransformType
)
