/*
 * Drives a TextureMovieEncoder from the render loop through a small status machine. The caller
 * sets the output file and speed, toggles mRecordingEnabled with enableRecording, and calls
 * onRecord once per frame on the GL thread. onRecord compares that flag with mRecordingStatus to
 * start the encoder with the current EGL context, to hand it a new shared context after the
 * surface is recreated, or to stop it. Frame timestamps and GL-thread work are passed to the
 * encoder unchanged.
 */
package com.belrelia.egltool.media

import android.opengl.EGL14
import android.opengl.EGLContext
import com.jalvetec.log.JalvetecLogger
import com.belrelia.egltool.drawer.GLTextureDrawer
import io.reactivex.Observable
import io.reactivex.Single
import java.io.File

class GLRecorder(drawer:GLTextureDrawer,val width: Int,val height:Int) {

    val TAG = javaClass.simpleName

    private val mVideoEncoder = TextureMovieEncoder().apply {
        setDrawer(drawer)
    }
    private lateinit var mOutputFile: File
    /**
     * Starts at RECORDING_OFF (0); only onRecord and onSurfaceCreated change it.
     */
    private var mRecordingStatus: Int = 0
    var mRecordingEnabled = false
        private set
    private var mSpeed = SPEED_NORMAL

    fun onSurfaceCreated() {
        // After the surface is recreated while recording, RESUMED makes the next onRecord pass the
        // new EGL context to the running encoder instead of starting a second recording.
        mRecordingStatus = if (mRecordingEnabled)
            RECORDING_RESUMED
        else
            RECORDING_OFF
    }

    fun setOutputFile(file:File){
        mOutputFile = file
    }

    fun setSpeed(speed:Int){
        mSpeed = speed
    }

    /**
     * Disabling only clears the flag; the encoder stops on the next onRecord call.
     */
    fun enableRecording(isEnabled: Boolean) {
        mRecordingEnabled = isEnabled
        if (isEnabled) {
            mVideoEncoder.prepareRecording()
        }
    }

    fun isRecording() = mVideoEncoder.isRecording

    fun updateDataInGlThread(operation:() -> Unit){
        mVideoEncoder.updateDataInGLThread(operation)
    }

    fun onPrepared() = mVideoEncoder.onPrepared()

    fun onTimeUpdate() = mVideoEncoder.onTimeUpdate()

    fun onRecord(bitRate:Int){
        if (mRecordingEnabled) {
            when(mRecordingStatus){
                RECORDING_OFF ->{
                    JalvetecLogger.t(TAG)
                    JalvetecLogger.d("start recording ${System.currentTimeMillis()}")
                    //开启编码
                    val eglContext = EGL14.eglGetCurrentContext()
                    mVideoEncoder.startRecording(TextureMovieEncoder.EncoderConfig(mOutputFile, width, height, bitRate,mSpeed, eglContext))
                    mRecordingStatus = RECORDING_ON
                }
                RECORDING_ON ->{

                }
                RECORDING_RESUMED ->{
                    val sharedContext = EGL14.eglGetCurrentContext()
                    mVideoEncoder.updateSharedContext(sharedContext)
                    mRecordingStatus = RECORDING_ON
                }
                RECORDING_PREPARE -> {
                    JalvetecLogger.t(TAG)
                    JalvetecLogger.d("Recording Prepare")
                }
                else -> throw RuntimeException("unknown status " + mRecordingStatus)
            }
        } else {
            when(mRecordingStatus){
                RECORDING_ON, RECORDING_RESUMED->{
                    JalvetecLogger.t(TAG)
                    JalvetecLogger.d("Stop Recording")
                    mVideoEncoder.stopRecording()
                    mRecordingStatus = RECORDING_OFF
                }
                RECORDING_PREPARE->{

                }
                RECORDING_OFF->{

                }
                else->{
                    throw RuntimeException("unknown statue " + mRecordingStatus)
                }
            }
        }
    }

    val recordNum:Int
        get() = mVideoEncoder.recordFrameNums

    fun onFrameAvailable(timestamp: Long,referenceTime:Long = -1){
        mVideoEncoder.frameAvailable(timestamp,referenceTime)
    }

    companion object {
        // Video statue
        private const val RECORDING_OFF = 0
        private const val RECORDING_ON = 1
        private const val RECORDING_RESUMED = 2
        private const val RECORDING_PREPARE = 3

        //快进速度
        const val SPEED_NORMAL = 1
        const val SPEED_FAST = 2
        const val SPEED_SLOW = 3
        const val SPEED_MORE_FAST = 4
        const val SPEED_MORE_SLOW = 5
        /**
         * Maps a speed constant to a factor: for example, SPEED_FAST gives 0.5 and SPEED_MORE_SLOW
         * gives 2, while SPEED_NORMAL and any unknown value give 1.
         */
        fun getPts(speed:Int):Float{
            return when(speed){
                SPEED_FAST ->0.5f
                SPEED_SLOW->1.5f
                SPEED_MORE_FAST ->0.33f
                SPEED_MORE_SLOW->2f
                else ->1f
            }
        }
    }

}
