/*
 * Calls run in order: perpare, renderBefore, renderFrame and encodeToFile for each frame index,
 * then renderFinish. Comparing currentFrame with frameCount gives how far the pass has got.
 */
package com.jalvetec.laihuabase.render

/**
 * One video rendering pass: prepare, draw and encode each frame, then finish the file.
 */
interface IRender {
    val frameCount: Int
    val currentFrame: Int
    /** 毫秒 */
    val renderDuration: Long

    fun perpare(): Boolean

    fun renderBefore()

    fun renderFrame(frameIndex: Int)

    fun encodeToFile(frameIndex: Int)

    /**
     * @param startDelay 音频延后的秒数
     * @return 0 成功，其他为错误码
     */
    fun renderFinish(startDelay: Float = 0f): Int
}
