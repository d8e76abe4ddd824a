/*
 * Holds one system message and picks its displayable content.
 */
package com.jalvetec.business.data

data class SysMsgData(
    var androidContent: String?,
    var androidTitle: String?,
    var createTime: Long,
    var action: String?,
    var content: String?
) {

    val validContent: String get() {
        content?.let {
            // Blank or null content falls back to androidContent, or to an empty string if that is
            // null too.
            return if (it.isNotBlank()) it else androidContent ?: ""
        }
        return androidContent ?: ""
    }
}
