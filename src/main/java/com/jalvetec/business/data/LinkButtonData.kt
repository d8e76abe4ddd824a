package com.jalvetec.business.data

import java.io.Serializable

/**
 * The link button of a custom share page: its text, its link, its style and the style's id.
 */
data class LinkButtonData(val description: String, val link: String, val type: ButtonStyle, val id: String) : Serializable
