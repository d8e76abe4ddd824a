/*
 * Contract for encoders that write rendered bitmaps into a video, one frame per call.
 */
package com.jalvetec.laihuabase.render.encode

import android.graphics.Bitmap

interface BaseEncode {
    fun encodeFrame(bitmap: Bitmap)
    //编码完成(释放资源)
    fun encodeDone()
    //视频总帧数
    var totalFrame: Int
}
