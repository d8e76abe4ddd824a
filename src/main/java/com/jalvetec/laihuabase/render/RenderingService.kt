/*
 * Runs render jobs sent by start intents one at a time on a background thread, keeping the device
 * awake and posting progress and results on RxBus. onStartCommand parses the intent into a
 * RenderModel and queues it; the head of the queue is rendered on a new thread while the rest
 * wait. The shared listener removes the head when a job ends or fails. It then posts a completion
 * event with a result bundle and starts the next queued job, so the head is the job in progress.
 */
package com.jalvetec.laihuabase.render

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.PowerManager
import com.google.gson.GsonBuilder
import com.jalvetec.laihuabase.constants.StorageConstants
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteConverter
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.rxbus2.event.RenderUpdateEvent
import com.orhanobut.logger.Logger
import java.util.LinkedList
import java.util.UUID

class RenderingService : Service() {

    /**
     * The head is removed only by the end or failure callback, which is what lets onStartCommand
     * use a size of 1 to detect that nothing is rendering.
     */
    private var renderQueue: LinkedList<RenderModel> = LinkedList()
    private var mWakeLock: PowerManager.WakeLock? = null

    private val iRenderingListener = object : IRenderListener {
        private var startRenderTime: Long = 0

        override fun onRenderStart() {
            startRenderTime = System.currentTimeMillis()
        }

        override fun onRenderEnd() {
            val renderTime = System.currentTimeMillis() - startRenderTime
            Logger.t(TAG).d("渲染完成，耗时%d秒", renderTime / 1000)
            // The check skips the report when the queue has been emptied, for instance by
            // onDestroy, so poll never yields null here.
            if (renderQueue.isNotEmpty()) {
                //成功
                val poll = renderQueue.poll()
                sendBroadcast(poll, true)
            }
        }

        override fun onRenderFailure(failureId: Int) {
            if (renderQueue.isNotEmpty()) {
                //失败
                val poll = renderQueue.poll()
                sendBroadcast(poll, false, failureId)
            }
        }

        override fun onRenderingCancel() {}
        // Progress goes out with the work id and percentage only; type is dropped and the event is
        // marked unfinished, unlike the completion event sendBroadcast posts with 100 and true.
        override fun onRenderingUpdate(workId: String, progress: Int, type: Int) {
            RxBus.getDefault().post(RenderUpdateEvent(workId, progress, 0, false))
        }
    }

    override fun onCreate() {
        super.onCreate()
        Logger.t(TAG).d("onCreate")
        RxBus.getDefault().register(this)
        initWakeLock()
    }

    private fun initWakeLock() {
        val manager = getSystemService(Context.POWER_SERVICE) as PowerManager
        mWakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG)
        // Not reference counted, so one release drops the lock however often it was acquired.
        mWakeLock!!.setReferenceCounted(false)
    }

    private fun releaseWakeLock() {
        if (mWakeLock != null) {
            mWakeLock!!.release()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            if (intent.hasExtra("TCreativeModel")) {
                val createRenderModel = parse(intent)
                // Every start command queues a model; only the one that finds the queue empty starts
                // a thread, later ones wait for the end of the render before them.
                renderQueue.add(createRenderModel)
                if (renderQueue.size == 1) {
                    startSequenceRender()
                }
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    private fun parse(intent: Intent): RenderModel {
        val json = intent.getStringExtra("TCreativeModel")
        Logger.t(TAG).json(json)
        // NaN and infinite float values are accepted and sprites go through SpriteConverter;
        // sendBroadcast serializes the template back with the same setup.
        val gson = GsonBuilder()
                .registerTypeAdapter(Sprite::class.java, SpriteConverter())
                .serializeSpecialFloatingPointValues()
                .create()
        val model = gson.fromJson<TemplateModel>(json, TemplateModel::class.java)
        val title = intent.getStringExtra("title")
        // Each job gets a fresh random video id, while the output, cover and temp paths derive
        // from the template id, so two jobs for the same template share those paths.
        val videoId = UUID.randomUUID().toString()
        val renderPath = StorageConstants.getWorkVideoPath(model.id)
        val coverPath = StorageConstants.getWorkVideoCoverPath(model.id)
        val tempPath = StorageConstants.getWorkTempPath(model.id)
        val mRemoveWaterMask = intent.getBooleanExtra("removeWaterMark", false)
        // username defaults to an empty string when the extra is absent.
        val mUserName = if (intent.hasExtra("username")) intent.getStringExtra("username") else ""
        return RenderModel(title, renderPath, coverPath, tempPath, model,
                0, videoId, 0f, mRemoveWaterMask, mUserName)
    }

    private fun startSequenceRender() {
        requestWakeLock()
        if (renderQueue.isNotEmpty()) {
            val context = applicationContext
            // The head is started without being removed; the listener removes it once the render
            // ends or fails.
            val peek = renderQueue.peek()
            val renderDecorator = RenderDecorator(context, peek, iRenderingListener)
            val runnable = RenderRunnable(renderDecorator, iRenderingListener)
            Thread(runnable).start()
        }
    }

    private fun requestWakeLock() {
        if (mWakeLock != null) {
            // A held lock is not acquired again, so its 10-minute (600,000 ms) timeout counts from
            // the first acquire.
            if (!mWakeLock!!.isHeld) {
                mWakeLock!!.acquire(10 * 60 * 1000)
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private fun sendBroadcast(renderModel: RenderModel, renderRes: Boolean, failureId: Int = 0) {
        val bundle = Bundle()
        bundle.putString("id", renderModel.model.id)
        bundle.putString("title", renderModel.title)
        bundle.putString("cover", renderModel.coverPath)
        bundle.putString("videoFilePath", renderModel.renderPath)
        // Milliseconds are truncated to whole seconds, e.g. 12,500 becomes 12.
        bundle.putInt("videoDuration", (renderModel.videoDuration / 1000).toInt())
        bundle.putString("videoId", renderModel.videoId)
        bundle.putBoolean("renderRes", renderRes)
        bundle.putInt("failureId", failureId)
        bundle.putString("TemplateJson", GsonBuilder()
                .registerTypeAdapter(Sprite::class.java, SpriteConverter())
                .serializeSpecialFloatingPointValues()
                .create().toJson(renderModel.model))
        val event = RenderUpdateEvent(renderModel.model.id, 100, 0, true)
        event.bundle = bundle
        RxBus.getDefault().post(event)
        // The next job starts only after the finished one has been reported.
        continueRender()
    }

    private fun continueRender() {
        startSequenceRender()
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.getDefault().unregister(this)
        // Pending jobs are dropped and the wake lock released.
        renderQueue.clear()
        releaseWakeLock()
    }
}

/**
 * Package-level tag used by RenderingService and its listener; inside RenderThread its own TAG
 * property shadows this one.
 */
val TAG = RenderingService::class.java.simpleName
