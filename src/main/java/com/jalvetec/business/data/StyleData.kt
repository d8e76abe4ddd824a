/*
 * Pairs a style's numeric id with its name.
 */
package com.jalvetec.business.data

data class StyleData(val id: Int, val name: String)
