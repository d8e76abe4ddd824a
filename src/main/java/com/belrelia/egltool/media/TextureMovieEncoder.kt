/*
 * Records OpenGL-drawn frames into a video file on its own encoder thread, which runs a Looper and
 * Handler. startRecording starts that thread and waits on mReadyFence until run() has published
 * the handler. It then posts setup that creates the video encoder, an EGL context shared with the
 * caller's context, and a recordable window surface over the encoder's input. frameAvailable
 * scales timestamps by the speed factor, drops frames that come too close together, and posts
 * draw-and-swap work. stopRecording posts a final drain, the release, and a quit of the looper,
 * after which run() clears the thread state.
 */
package com.belrelia.egltool.media

import android.opengl.EGLContext
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log

import com.jalvetec.log.JalvetecLogger
import com.belrelia.egltool.drawer.GLTextureDrawer
import com.belrelia.egltool.gles.EglCore
import com.belrelia.egltool.gles.WindowSurface

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference

class TextureMovieEncoder : Runnable {
    private lateinit var mEglCore: EglCore
    @Volatile
    private var mHandler: EncoderHandler? = null
    private lateinit var mInputWindowSurface: WindowSurface
    private var mReady = false
    private var mRunning = false
    private lateinit var mVideoEncoder: VideoEncoderCore
    var recordFrameNums = 0
        private set
    private var startTime: Long = 0

    private var mSpeed = GLRecorder.SPEED_NORMAL
    private val mReadyFence = Object()
    /**
     * Multiplier applied to elapsed time; it is set from GLRecorder.getPts when recording starts.
     */
    private var pts = 1f
    private val prepareSubject = PublishSubject.create<Int>()
    private val timeSubject: PublishSubject<Long> = PublishSubject.create<Long>()
    private var lastReferenceTime = -1L
    /**
     * Last accepted scaled time; -1 means no frame has been accepted yet.
     */
    private var lastTime = -1L
    private  lateinit var mDrawer: GLTextureDrawer

    fun setDrawer(drawer: GLTextureDrawer) {
        mDrawer = drawer
    }

    fun prepareRecording() {
        recordFrameNums = 0
    }

    fun startRecording(config: EncoderConfig) {
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("Encoder: startRecording()")
        recordFrameNums = 0 //重置录制帧数
        // mRunning is checked and set under the fence, so a second call while the thread is alive
        // returns early. The loop repeats the wait until run() sets mReady, and it keeps waiting
        // after an interrupt.
        synchronized(mReadyFence) {
            if (mRunning) {
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("Encoder thread already running")
                return
            }
            mRunning = true
            Thread(this, "TextureMovieEncoder").start()
            while (!mReady) {
                try {
                    mReadyFence.wait()
                } catch (ie: InterruptedException) {
                }

            }
        }
        // mHandler is volatile and run() nulls it on exit, so it is read once into a local.
        val handler = mHandler
        if (handler != null) {
            handler.post { handleStartRecording(config) }
        } else {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("start recording error! handler is null")
        }
    }

    fun stopRecording() {
        synchronized(mReadyFence) {
            if (mRunning) {
                val handler = mHandler
                if (handler != null) {
                    // This runs on the encoder thread, so myLooper() is the encoder's looper, and
                    // quitting it lets run() return from loop().
                    handler.post {
                        handleStopRecording()
                        Looper.myLooper()?.quit()
                    }
                } else {
                    JalvetecLogger.t(TAG)
                    JalvetecLogger.e("stop recording error! handler is null")
                }
            } else{
                JalvetecLogger.t(TAG)
                JalvetecLogger.d("not in recording")
            }
        }
    }

    val isRecording: Boolean
        get() = mRunning

    fun updateSharedContext(sharedContext: EGLContext) {
        mHandler?.post { handleUpdateSharedContext(sharedContext) }
            ?: JalvetecLogger.let {
                JalvetecLogger.t(TAG)
                JalvetecLogger.e("update share context error! handler is null")
            }

    }

    /**
     * Runs the operation on the encoder thread, or directly when no encoder thread is running.
     */
    fun updateDataInGLThread(operation: () -> Unit) {
        // Without a handler the operation runs synchronously on the caller's thread. Otherwise it
        // is scheduled on the encoder looper and the caller does not wait for it.
        val handler = mHandler
        if (handler == null) {
            operation()
        } else {
            Completable.create {
                operation()
                it.onComplete()
            }.subscribeOn(AndroidSchedulers.from(handler.looper)).subscribe()
        }
    }

    /**
     * 使用捕获的预览数据更新录制画面
     * @param time 锁定画面的时间戳
     */
    fun frameAvailable(time: Long, referenceTime: Long = -1L) {
        // Frames that arrive before the encoder thread is ready are dropped.
        synchronized(mReadyFence) { if (!mReady) return }
        // The first frame fixes the time origin for every later frame.
        if (recordFrameNums == 0) {
            startTime = time
            lastTime = -1
        }
        // For example, pts 0.5 and 100_000_000 elapsed gives macroTime 50_000_000.
        var macroTime = ((time - startTime).toDouble() * pts).toLong()
        // With lastTime 50_000_000, a frame at 65_000_000 is 15_000_000 later and is dropped,
        // while one at 71_000_000 is accepted. The first frame always passes because lastTime is
        // -1.
        if (macroTime - lastTime <= 20_000_000 && lastTime >= 0) return
        lastTime = macroTime
        timeSubject.onNext(macroTime)
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("MovieEncoder on time update $macroTime")
        // The presentation time is the origin plus the scaled offset, so the speed factor
        // stretches or compresses the output timeline.
        val timestamp = startTime + macroTime
        if (timestamp == 0L) {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d(tag = TAG, msg = "HEY: got SurfaceTexture with timestamp of zero")
            return
        }

        // The counter only grows when the frame is posted, and a non-zero count keeps startTime
        // fixed.
        mHandler?.let {
            recordFrameNums++
            it.post {
                handleFrameAvailable(timestamp)
            }
        } ?: let {
            JalvetecLogger.t(TAG)
            JalvetecLogger.d("frame available error! handler is null!")
        }
    }

    /**
     * Looper.prepare must come before the handler is created, because Handler() binds to the
     * current thread's looper. notify wakes startRecording.
     */
    override fun run() {
        Looper.prepare()
        synchronized(mReadyFence) {
            mHandler = EncoderHandler(this)
            mReady = true
            mReadyFence.notify()
        }
        Looper.loop()
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("Encoder thread exiting")
        // These resets let a later startRecording start a fresh thread.
        synchronized(mReadyFence) {
            mReady = false
            mRunning = false
            mHandler = null
        }
    }

    /**
     * Work arrives as posted Runnables, which Handler runs without calling handleMessage.
     */
    private class EncoderHandler(encoder: TextureMovieEncoder) : Handler() {
        private val mWeakEncoder = WeakReference(encoder)

        override fun handleMessage(inputMessage: Message) {
            val encoder = mWeakEncoder.get()
            if (encoder == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: encoder is null")
                return
            }
        }
    }

    /**
     * The subject does not replay values, so a caller must subscribe before preparation emits.
     */
    fun onPrepared() = prepareSubject.firstOrError()
    fun onTimeUpdate() :Observable<Long> = timeSubject

    private fun handleStartRecording(config: EncoderConfig) {
        mSpeed = config.mSpeed
        pts = GLRecorder.getPts(mSpeed)
        prepareEncoder(
            config.mEglContext, config.mWidth, config.mHeight, config.mBitRate,
            config.mOutputFile
        )
        prepareSubject.onNext(0)
    }

    /**
     * Pending output is drained without end-of-stream first. The presentation time is set before
     * swapBuffers so that the submitted frame carries it.
     */
    private fun handleFrameAvailable(timestampNanos: Long) {
        mVideoEncoder.drainEncoder(false)
        mDrawer.draw()
        mInputWindowSurface.setPresentationTime(timestampNanos)
        mInputWindowSurface.swapBuffers()
    }


    private fun handleStopRecording() {
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("handleStopRecording")
        // Passing true marks end-of-stream before the encoder is released.
        mVideoEncoder.drainEncoder(true)
        releaseEncoder()
    }

    /**
     * The EGL surface is released before its old core and then recreated on the new one. The
     * drawer's init runs again after makeCurrent, under the new context.
     */
    private fun handleUpdateSharedContext(newSharedContext: EGLContext) {
        mInputWindowSurface.releaseEglSurface()
        mEglCore.release()
        // flag 1: recordable surface
        mEglCore = EglCore(newSharedContext, EglCore.FLAG_RECORDABLE)
        mInputWindowSurface.recreate(mEglCore)
        mInputWindowSurface.makeCurrent()
        mDrawer.init()
    }


    private fun prepareEncoder(
        sharedContext: EGLContext, width: Int, height: Int, bitRate: Int,
        outputFile: File
    ) {
        try {
            mVideoEncoder = VideoEncoderCore(width, height, bitRate, outputFile)
        } catch (ioe: IOException) {
            // The error is rethrown unchecked on the encoder thread, from inside the posted setup.
            throw RuntimeException(ioe)
        }

        // flag 1: recordable surface
        mEglCore = EglCore(sharedContext, EglCore.FLAG_RECORDABLE)
        // makeCurrent precedes mDrawer.init so that init runs with this context current.
        mInputWindowSurface = WindowSurface(mEglCore, mVideoEncoder.inputSurface, true)
        mInputWindowSurface.makeCurrent()

        mDrawer.init()
        JalvetecLogger.t(TAG)
        JalvetecLogger.d("handle start recording " + System.currentTimeMillis())
    }

    private fun releaseEncoder() {
        mVideoEncoder.release()
        mInputWindowSurface.release()
        mEglCore.release()

        mDrawer.onDestroy()
    }



    /**
     * Parameters read on the encoder thread by handleStartRecording.
     */
    class EncoderConfig(
        internal val mOutputFile: File,
        internal val mWidth: Int,
        internal val mHeight: Int,
        internal val mBitRate: Int,
        internal val mSpeed: Int,
        internal val mEglContext: EGLContext
    ) {
        override fun toString(): String {
            return ("EncoderConfig: " + mWidth + "x" + mHeight + " @" + mBitRate +
                    " to '" + mOutputFile.toString() + "'" + " speed=" + mSpeed + "ctxt=" + mEglContext)
        }
    }



    companion object {
        private val TAG = TextureMovieEncoder::class.java.name
        private val VERBOSE = false
    }
}
