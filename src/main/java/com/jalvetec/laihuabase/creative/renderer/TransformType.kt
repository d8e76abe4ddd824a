/*
 * There are only two values, so a when over this type needs no else branch.
 */
package com.jalvetec.laihuabase.creative.renderer

/**
 * Whether an effect brings an element in or takes it out.
 */
enum class TransformType {
    In, Out
}
