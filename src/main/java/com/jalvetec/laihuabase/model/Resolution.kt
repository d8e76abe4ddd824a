/*
 * A serializable width and height pair, both held as floats.
 */
package com.jalvetec.laihuabase.model

import java.io.Serializable

data class Resolution(val width: Float, val height: Float) : Serializable
