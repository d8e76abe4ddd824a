/*
 * Look up by value, not ordinal, though here the two coincide.
 */
package com.jalvetec.smartoon.ui.modelling.data

/**
 * The value is what modelling.json and the "sex" extra carry.
 */
enum class SexType(val value: Int) {
    NONE(0),
    MALE(1),
    FEMALE(2)
}
