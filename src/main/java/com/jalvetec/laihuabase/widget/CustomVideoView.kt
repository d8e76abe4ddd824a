/*
 * Plays a video on a TextureView through a single lazily created MediaPlayer, while tracking its
 * own integer playback state. setDataSource resets the player and calls prepareAsync; playback
 * begins in internalStart, which is called both when preparation finishes and when the surface
 * becomes available, so whichever event comes last starts the video. canStart also requires
 * playWhenReady, which completion clears. The wrapping listeners installed in resetPlayer hand
 * events on to the caller's listeners, which are held in fields. When center crop is enabled,
 * video size changes set a transform matrix.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import com.orhanobut.logger.Logger

class CustomVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : TextureView(context, attrs, defStyleAttr), MediaPlayer.OnErrorListener {


    /**
     * onStated fires each time internalStart actually starts the player, and onCompleted fires
     * after the completion listener.
     */
    interface ICustomVideoListener {
        fun onCompleted()
        fun onStated()
    }

    private val mediaPlayer: MediaPlayer by lazy { MediaPlayer() }
    private var mCustomListener: ICustomVideoListener? = null
    /**
     * Milliseconds taken from the player on prepare; reset to 0 by resetPlayer.
     */
    var duration: Int = 0
        private set
    private var listener: MediaPlayer.OnCompletionListener? = null
    private var onInfoListener: MediaPlayer.OnInfoListener? = null
    private var onPreparedListener: MediaPlayer.OnPreparedListener? = null
    private var onErrorListener: MediaPlayer.OnErrorListener? = null
    /**
     * Holds one of the companion's state values; only isPlaying asks the player directly.
     */
    private var playerState = CustomVideoView.Companion.STATE_IDEL
    private var playWhenReady = true
    /**
     * Read only in the video-size listener, so setCenterCrop must be called before the size is
     * reported to take effect.
     */
    private var mCenterCrop = false
    /**
     * Both are 0 until the player reports a video size.
     */
    var mVideoWidth: Int = 0
    var mVideoHeight: Int = 0

    companion object {
        private val STATE_IDEL = 0
        private val STATE_INITIALIZED = 1
        private val STATE_PREPARED = 2
        private val STATE_STARTED = 3
        private val STATE_PAUSED = 4
        private val STATE_STOPPED = 5
        private val STATE_PLAYBACKCOMPLETED = 6
    }


    init {
        init()
    }

    fun isPlaying(): Boolean {
        return mediaPlayer.isPlaying()
    }

    private fun init() {
        // resetPlayer resets again and installs the wrapping completion, info and prepared
        // listeners.
        mediaPlayer.reset()
        mediaPlayer.setOnErrorListener(this)
        resetPlayer()

        surfaceTextureListener = object : SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, width: Int, height: Int) {
                val surface = Surface(st)
                mediaPlayer.setSurface(surface)
                // Succeeds only if preparation already finished; otherwise onPrepared starts
                // playback later.
                internalStart()
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                Logger.t(javaClass.name).d("onSurfaceTextureDestroyed")
                // Only a started player is paused here; because playWhenReady is unchanged, a new
                // surface resumes playback through internalStart.
                if (playerState == CustomVideoView.Companion.STATE_STARTED) {
                    mediaPlayer.pause()
                    playerState = CustomVideoView.Companion.STATE_PAUSED
                }
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {

            }
        }

        // The lambda's arguments are ignored and the size is read back from the player.
        mediaPlayer.setOnVideoSizeChangedListener { mp, width, height ->
            mVideoHeight = mediaPlayer.getVideoHeight()
            mVideoWidth = mediaPlayer.getVideoWidth()
            if (mCenterCrop) {
                updateTextureViewSizeCenterCrop()
            }
        }
    }

    private fun internalStart() {
        if (canStart()) {
            mediaPlayer.start()
            playerState = CustomVideoView.Companion.STATE_STARTED
            mCustomListener?.onStated()
        }
    }

    /**
     * True when playback is allowed and the state is STARTED.
     */
    fun needPauseWhenStart(): Boolean {
        return playWhenReady && playerState == CustomVideoView.Companion.STATE_STARTED
    }

    fun setCenterCrop() {
        mCenterCrop = true
    }

    /**
     * For example, after completion the state is PLAYBACKCOMPLETED, which is accepted, but
     * playWhenReady is false, so this returns false until setPlayWhenReady(true).
     */
    fun canStart(): Boolean {
        return playWhenReady && isAvailable() &&
                (playerState == CustomVideoView.Companion.STATE_PREPARED || playerState == CustomVideoView.Companion.STATE_PAUSED || playerState == CustomVideoView.Companion.STATE_PLAYBACKCOMPLETED)
    }

    fun seekTo(msec: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above, SEEK_PREVIOUS_SYNC lands on the sync frame at or before msec;
            // older versions truncate the Long to Int.
            mediaPlayer.seekTo(msec, MediaPlayer.SEEK_PREVIOUS_SYNC)
        } else{
            mediaPlayer.seekTo(msec.toInt())
        }
    }

    fun start() {
        internalStart()
    }

    fun setPlayWhenReady(playReady: Boolean) {
        this.playWhenReady = playReady
    }

    /**
     * playWhenReady is left as it is, so a PAUSED player can still be started by a later surface
     * callback.
     */
    fun pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause()
        }
        // The state becomes PAUSED even when the player was not playing, once it is prepared.
        if (playerState != CustomVideoView.Companion.STATE_IDEL && playerState != CustomVideoView.Companion.STATE_INITIALIZED) {
            playerState = CustomVideoView.Companion.STATE_PAUSED
        }
    }

    fun setOnPreparedListener(onPreparedListener: MediaPlayer.OnPreparedListener) {
        this.onPreparedListener = onPreparedListener
    }

    fun setOnCompleteListener(listener: MediaPlayer.OnCompletionListener) {
        this.listener = listener
    }

    fun setOnInfoListener(listener: MediaPlayer.OnInfoListener) {
        this.onInfoListener = listener
    }

    /**
     * The listeners are installed again after each reset, while the caller's listeners survive in
     * fields.
     */
    private fun resetPlayer() {
        mediaPlayer.reset()
        playerState = CustomVideoView.Companion.STATE_IDEL
        duration = 0
        mediaPlayer.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {

            override fun onCompletion(mp: MediaPlayer) {
                playerState = CustomVideoView.Companion.STATE_PLAYBACKCOMPLETED
                // Clearing this blocks automatic restarts until the caller sets it again.
                playWhenReady = false
                if (listener != null) {
                    listener!!.onCompletion(mp)
                }
                mCustomListener?.onCompleted()
            }
        })
        mediaPlayer.setOnInfoListener(object : MediaPlayer.OnInfoListener {

            override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
                return if (onInfoListener != null) {
                    onInfoListener!!.onInfo(mp, what, extra)
                } else false
            }
        })
        mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mp: MediaPlayer) {
                // The state is set before internalStart so that canStart sees PREPARED; the
                // caller's listener runs after the start attempt.
                playerState = CustomVideoView.Companion.STATE_PREPARED
                duration = mp.getDuration()
                internalStart()
                if (onPreparedListener != null) {
                    onPreparedListener!!.onPrepared(mp)
                }
            }
        })
    }

    fun getCurrentTime(): Int {
        return mediaPlayer.getCurrentPosition()
    }

    fun setDataSource(uri: Uri, isLoop: Boolean = false) {
        try {
            resetPlayer()
            mediaPlayer.setDataSource(context, uri)
            mediaPlayer.setLooping(isLoop)
            // If any step throws, the error is logged and the state stays IDEL or INITIALIZED, so
            // canStart returns false.
            playerState = CustomVideoView.Companion.STATE_INITIALIZED
            mediaPlayer.prepareAsync()
        } catch (e: Exception) {
            Logger.e( e,"Set DataSource error")
        }

    }

    fun release(){
        // IDEL makes canStart and canPause return false from then on.
        playerState = CustomVideoView.Companion.STATE_IDEL
        mediaPlayer.release()
    }

    fun setOnErrorListener(onErrorListener: MediaPlayer.OnErrorListener) {
        this.onErrorListener = onErrorListener
    }

    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        onErrorListener?.onError(mp, what, extra)
        // Returning true marks the error as handled, so MediaPlayer does not then call the
        // completion listener.
        return true
    }

    fun canPause(): Boolean {
        return playerState == STATE_STARTED
    }

    fun setCustomListener(mCustomListener: ICustomVideoListener) {
        this.mCustomListener = mCustomListener
    }

    // Scales the video uniformly so it fills the view, cropping the overflow around the center
    private fun updateTextureViewSizeCenterCrop() {
        // sx and sy are the factors that would fit each axis of the video to the view; the larger
        // one is used, so the video fills the view.
        val sx = getWidth().toFloat() / mVideoWidth.toFloat()
        val sy = getHeight().toFloat() / mVideoHeight.toFloat()
        val matrix = Matrix()
        val maxScale = Math.max(sx, sy)
        val px = (getWidth().toFloat() - mVideoWidth.toFloat()) / 2
        val py = (getHeight().toFloat() - mVideoHeight.toFloat()) / 2
        matrix.preTranslate(px, py)
        // TextureView stretches the video to the view, and this scale restores its native aspect.
        // Example: view 1080x1920 and video 1920x1080 give scale (1.78, 0.56), the native
        // 1920x1080 frame, and translation (-420, 420), which centers it. The center postScale of
        // 1.78 then gives about 3413x1920, which fills the height and crops the width.
        val scaleX = mVideoWidth.toFloat() / getWidth()
        val scaleY = mVideoHeight.toFloat() / getHeight()
        matrix.preScale(scaleX, scaleY)
        val pivotX = getWidth() / 2f
        val pivotY = getHeight() / 2f
        matrix.postScale(maxScale, maxScale, pivotX, pivotY)
        setTransform(matrix)
        postInvalidate()
    }
}
