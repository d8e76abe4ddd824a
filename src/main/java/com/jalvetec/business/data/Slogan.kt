package com.jalvetec.business.data

/**
 * A share page's slogan and its colour as #RRGGBB.
 */
data class Slogan(val description: String, val colour: String)
