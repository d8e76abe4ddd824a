/*
 * Formats a time in seconds as zero-padded minutes and seconds; for example, 125.4 rounds to 125
 * and gives "02:05".
 */
package com.jalvetec.laihuabase.model

fun VideoMaterial.durationStr(): String {
    val timeRound = Math.round(during)
    val minute = timeRound / 60
    return "${timeStr(minute)}:${timeStr(timeRound - minute * 60)}"
}

fun MediaMaterial.getCloudVideoTime(): String{
    // A zero during falls back to the MediaMaterial formatter, which reads duration instead.
    return if(during == 0f){
        durationStr()
    }else{
        val timeRound = Math.round(during)
        val minute = timeRound / 60
        "${timeStr(minute)}:${timeStr(timeRound - minute * 60)}"
    }
}

private fun timeStr(time: Int): String = if(time < 10) "0$time" else "$time"
