/*
 * Abstract contract for turning a sequence of Bitmaps into a video, optionally combined with
 * audio, with each stage reported to an IEncodeListener.
 */
package com.jalvetec.framework.encode

import android.graphics.Bitmap
import java.io.File

abstract class BaseEncode {

    /**
     * Log tag taken from the runtime subclass name, for example FFmpegEncode.
     */
    protected val TAG: String = javaClass.simpleName

    abstract val tempFolder: String

    abstract val lastFramePath: File

    abstract fun setup()

    abstract fun cleanup()

    abstract fun mergeAudio(commands: Array<String>)

    abstract fun mixingAudio(vFile: String, aFile: String, oFile: String, duration: Long): Boolean

    abstract fun setTotalFrame(frame: Int)

    abstract fun encode(bm: Bitmap)

    abstract fun finish(): Boolean

    abstract fun setListener(listener: IEncodeListener)

    interface IEncodeListener {
        fun onEncodeInit(success: Boolean)

        fun onEncodeStart()

        fun onEncodeProgress(progress: Int)

        //单位秒
        fun onEncodeFinish(time: Int)

        // Like onEncodeFinish, the elapsed times passed here are whole seconds.
        fun onMixingFinish(time: Int)

        fun onMergeFinish(time: Int)

        fun onEncodeFailure()
    }

}
