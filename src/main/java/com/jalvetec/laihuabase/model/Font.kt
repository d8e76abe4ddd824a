/*
 * Serializable text style holding font resource, size, color, family URL and typographic settings,
 * none of them with defaults.
 */
package com.jalvetec.laihuabase.model

import java.io.Serializable

data class Font(
    var resourceId: String,
    var fontSize: Float,
    var color: String,
    var fontFamilyUrl: String?,
    val fontStretch: String,
    val fontWeight: String,
    var fontStyle: String,
    val textDecoration: String,
    var textAlign: String
) : Serializable {

    /**
     * Mirrors fontFamilyUrl on each read, so it is null whenever that is.
     */
    val fontTypeFace get() = fontFamilyUrl

}
