/*
 * Carries a render's progress for one work, plus an optional Bundle.
 */
package com.jalvetec.laihuabase.rxbus2.event

import android.os.Bundle

class RenderUpdateEvent(workId: String, progress: Int, type: Int, isFinish: Boolean = false){
    var workId = workId
    var progress = progress
    var type = type
    var isFinish = isFinish
    var bundle: Bundle? = null
}
