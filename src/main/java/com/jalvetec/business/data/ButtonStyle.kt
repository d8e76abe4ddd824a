/*
 * A link button style's background color and color, both kept as strings.
 */
package com.jalvetec.business.data

import java.io.Serializable

data class ButtonStyle(val backgroundColor: String, val color: String) : Serializable
