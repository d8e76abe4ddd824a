package com.jalvetec.smartoon.ui.share

/**
 * The share screen whose slogan the text editor changes.
 */
interface ICustomShare {
    fun setText(text: String, color: Int)
}
