/*
 * Holds one sound clip's source, time window, role, title, optional looping flag and volume, which
 * defaults to 100.
 */
package com.jalvetec.laihuabase.model

import com.jalvetec.laihuabase.constants.ValueOf

data class Sound(
    var resourceId: String = "",

    var url: String,

    var startTime: Int = 0,

    var endTime: Int = 0,

    var type: String = ValueOf.SoundType.background,

    val title: String = "",

    var isLoop: Boolean? = null,

    var volume: Int = 100
)
