/*
 * isSelected sits in the class body, so equality and copy ignore it.
 */
package com.jalvetec.business.data

/**
 * A link button style from the material list; data holds the ButtonStyle as JSON.
 */
data class ButtonData(val id: String, val data: String?) {
    var isSelected: Boolean = false
}
