/*
 * Callbacks for a render job: start, progress per video id with a state, end, failure with a code,
 * and cancellation.
 */
package com.jalvetec.laihuabase.render

interface IRenderListener {
    fun onRenderStart()

    /**
     * @param progress 0-100
     */
    fun onRenderingUpdate(videoId: String, progress: Int, state: Int)

    fun onRenderEnd()

    fun onRenderFailure(code: Int)

    fun onRenderingCancel()
}
