/*
 * Holds version info with a mutable description and force flag.
 */
package com.jalvetec.business.data

/**
 * The newest version from the config. update "1" asks a forced update; window 1 shows the dialog.
 */
data class UpdateInfoEntity(
    val versionCode: String,
    var description: String,
    val update: String?,
    val lastForceVersionCode: Int,
    val window: Int,
    val url: String?
) {
    /**
     * Starts false and can only be set after construction.
     */
    var force: Boolean = false
}
