package com.jalvetec.business.data

/**
 * A block on the home page that opens the page at url; a disabled one only tells it is coming.
 */
data class TofuBlockData(val id: Int, val title: String, val url: String, val iconRes: Int, val pressedIconRes: Int, val enable: Boolean)
