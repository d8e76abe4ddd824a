/*
 * Gives Kotlin access to native ffmpeg code: both libraries load the first time the object is
 * used, and the calls are forwarded to JNI functions. load and unload do nothing, and isLoad
 * always returns true. mixAudio clamps the volumes and then calls the native mixer. execCommand
 * passes an argument array and a listener that native code calls back.
 */
package com.jalvetec.ffmpegkit

import android.content.Context

object FFmpegKit {

    enum class FFMPEG_CODE(val code: Int) {
        FFMPEG_START(0),
        FFMPEG_PROCESS(1),
        FFMPEG_COMPLETE(2),
        FFMPEG_FAIL(3),;
    }

    /**
     * Runs on first access to the object; if either library is missing, System.loadLibrary throws
     * UnsatisfiedLinkError at that point.
     */
    init {
        System.loadLibrary("ffmpeg")
        System.loadLibrary("ffmpegkit")
    }

    fun load(appContext: Context) {

    }

    fun isLoad(): Boolean = true

    fun unload() {

    }

    fun mixAudio(input: Array<String>, tmpDir: String, startTimes: IntArray, endTimes: IntArray, volumes: FloatArray, output: String): Int {
        // Each volume is clamped to 0..1, so [1.5, -0.2, 0.6] becomes [1.0, 0.0, 0.6]; array
        // lengths are not checked against input.
        val newVolumes = volumes
                .map {
                    when {
                        it > 1.0f -> 1.0f
                        it < 0.0f -> 0.0f
                        else -> it
                    }
                }
                .toFloatArray()
        return nativeMixAudio(input, tmpDir, startTimes, endTimes, newVolumes, output)
    }

    fun execCommand(command: Array<String>, commandExecListener: OnCommandExecListener) {
        // argc is the array size, as in a C main; the Int the native call returns is dropped, so
        // results reach the caller only through the listener.
        nativeExec(command.size, command, commandExecListener)
    }

    fun exitCommand() {
        nativeExit()
    }

    interface OnCommandExecListener {
        fun onStart()
        fun onProgress(progress: Int)
        fun onSuccess()
        fun onFailure()
    }

    private external fun nativeExec(argc: Int, argv: Array<String>, commandExecListener: OnCommandExecListener): Int

    private external fun nativeMixAudio(input: Array<String>, tmpDir: String,
                                        startTimes: IntArray, endTimes: IntArray,
                                        volumes: FloatArray, output: String): Int

    private external fun nativeExit()
}
