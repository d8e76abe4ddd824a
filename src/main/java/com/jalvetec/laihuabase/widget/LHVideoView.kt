/*
 * Plays a video into this SurfaceView through a MediaPlayer, tracking the player's state by hand
 * in playerState. Playback begins only when three things hold at once: start() has asked for it
 * (playWhenReady), the surface exists (isAvailable), and the player is prepared, paused or
 * completed. internalStart runs from start(), from the prepared callback and from surfaceCreated,
 * so whichever of these comes last begins playback. setDataSource resets the player and prepares
 * it asynchronously. The caller's listeners are kept in fields and forwarded by wrappers that
 * resetPlayer installs, so they can be set before or after a source.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.orhanobut.logger.Logger
import java.io.IOException

class LHVideoView : SurfaceView {
    /**
     * Values for playerState; internalStart only tests PREPARED, PAUSED and PLAYBACKCOMPLETED.
     */
    private var STATE_IDEL = 0
    private val STATE_INITIALIZED = 1
    private val STATE_PREPARED = 2
    internal val STATE_STARTED = 3
    internal val STATE_PAUSED = 4
    private val STATE_STOPPED = 5
    private val STATE_PLAYBACKCOMPLETED = 6
    /**
     * True from surfaceCreated until surfaceDestroyed; both internalStart and isPlaying depend on
     * it.
     */
    internal var isAvailable = false
    private var onBufferUpdateListener: ((mp: MediaPlayer, percent: Int) -> Unit)? = null
    private var onErrorListener: ((mp: MediaPlayer, what: Int, extra: Int) -> Unit)? = null
    private var onInfoListener: ((mp: MediaPlayer, what: Int, extra: Int) -> Boolean)? = null

    private var onPreparedListener: ((mp: MediaPlayer) -> Unit)? = null

    private var listener: ((mp: MediaPlayer) -> Unit)? = null

    /**
     * Set by start() and cleared on completion, so a finished clip needs another start() before
     * internalStart will play it again.
     */
    private var playWhenReady = false
    internal var playerState = STATE_IDEL
    internal var mediaPlayer: MediaPlayer? = null
    /**
     * Stays 0 until the prepared callback fills it, and goes back to 0 on every new source.
     */
    var duration: Int = 0 //持续时间(毫秒数)

    constructor(context: Context) : super(context) {
        mediaPlayer = MediaPlayer()
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener; the caller's listener returns Unit and cannot change this.
        mediaPlayer?.setOnErrorListener{ mp, what, extra ->
            onErrorListener?.invoke(mp, what, extra)
            true
        }
        resetPlayer()
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                isAvailable = true
                mediaPlayer?.setDisplay(holder)
                internalStart()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                isAvailable = false
                // playWhenReady is left true, so a new surface resumes playback from PAUSED
                // through internalStart in surfaceCreated.
                if (playerState == STATE_STARTED) {
                    mediaPlayer?.pause()
                    playerState = STATE_PAUSED
                }
            }
        })
    }

    /**
     * Same setup as the other two constructors; any change to it must be made in all three.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setOnErrorListener { mp, what, extra ->
            onErrorListener?.invoke(mp, what, extra)
            true
        }
        resetPlayer()
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                isAvailable = true
                mediaPlayer?.setDisplay(holder)
                internalStart()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                isAvailable = false
                if (playerState == STATE_STARTED) {
                    mediaPlayer?.pause()
                    playerState = STATE_PAUSED
                }
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setOnErrorListener{ mp, what, extra ->
            onErrorListener?.invoke(mp, what, extra)
            true
        }
        resetPlayer()
        holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                isAvailable = true
                mediaPlayer?.setDisplay(holder)
                internalStart()
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                isAvailable = false
                if (playerState == STATE_STARTED) {
                    mediaPlayer?.pause()
                    playerState = STATE_PAUSED
                }
            }
        })
    }

    fun setOnErrorListener(onErrorListener: ((mp: MediaPlayer, what: Int, extra: Int) -> Unit)? = null) {
        this.onErrorListener = onErrorListener
    }

    fun setOnInfoListener(onInfoListener: ((mp: MediaPlayer, what: Int, extra: Int) -> Boolean)? = null) {
        this.onInfoListener = onInfoListener
    }

    fun seekTo(msec: Int) {
        mediaPlayer?.seekTo(msec)
    }

    /**
     * Records the request first; if the player is not prepared or there is no surface yet, a later
     * callback starts playback.
     */
    fun start() {
        playWhenReady = true
        internalStart()
    }

    /**
     * playWhenReady stays true, so if the surface is destroyed and created again after pause(),
     * surfaceCreated starts playback again.
     */
    fun pause() {
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.pause()
        }
        // Set only after a start, so a player that is still preparing is never treated as
        // startable by internalStart.
        if (playerState == STATE_STARTED) {
            playerState = STATE_PAUSED
        }
    }

    fun setOnPreparedListener(onPreparedListener: ((mp: MediaPlayer) -> Unit)? = null) {
        this.onPreparedListener = onPreparedListener
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    fun setOnCompleteListener(listener: (mp: MediaPlayer) -> Unit) {
        this.listener = listener
    }

    /**
     * Returns to IDLE with duration 0 and installs the forwarding wrappers again after reset().
     */
    private fun resetPlayer() {
        playerState = STATE_IDEL
        duration = 0
        if (mediaPlayer != null) {
            mediaPlayer!!.reset()
            mediaPlayer!!.setOnCompletionListener {
                // Leaves a state that internalStart accepts, so the next start() replays the clip.
                playerState = STATE_PLAYBACKCOMPLETED
                playWhenReady = false
                listener?.invoke(it)
            }

            mediaPlayer!!.setOnPreparedListener {
                playerState = STATE_PREPARED
                duration = it.duration
                // Runs before the caller's prepared listener, so that listener already sees
                // STARTED when start() was called earlier and a surface exists.
                internalStart()
                onPreparedListener?.invoke(it)
            }

            mediaPlayer?.setOnBufferingUpdateListener { mp, percent ->
                onBufferUpdateListener?.invoke(mp, percent)
            }
            // With no listener set, this returns false and the info event is not marked as
            // handled.
            mediaPlayer?.setOnInfoListener { mp, what, extra ->
                return@setOnInfoListener onInfoListener?.invoke(mp, what, extra) ?: false
            }
        }
    }

    fun setOnBufferingUpdateListener(onBufferUpdateListener: ((mp: MediaPlayer, percent: Int) -> Unit)? = null) {
        this.onBufferUpdateListener = onBufferUpdateListener
    }

    internal fun internalStart() {
        // Example: start() called while still INITIALIZED does nothing here; later the prepared
        // callback sets PREPARED, calls this again, and playback begins.
        if (playWhenReady && hasSurface() && (playerState == STATE_PREPARED
                || playerState == STATE_PAUSED
                || playerState == STATE_PLAYBACKCOMPLETED)
        ) {
            mediaPlayer?.start()
            playerState = STATE_STARTED
        }
    }

    private fun hasSurface(): Boolean {
        return isAvailable
    }

    fun setDataSource(uri: Uri) {
        try {
            // Resets first so the new source is set on an idle player.
            resetPlayer()
            mediaPlayer?.setDataSource(context, uri)
            // INITIALIZED keeps internalStart from starting until the prepared callback moves the
            // state on.
            playerState = STATE_INITIALIZED
            // Returns at once; duration and autoplay follow in the prepared callback.
            mediaPlayer?.prepareAsync()
        } catch (e: IOException) {
            // Only IOException is caught here; any other exception from setDataSource or
            // prepareAsync reaches the caller.
            Logger.e(e, "Set DataSource error")
        }

    }

    fun release() {
        if (mediaPlayer != null) {
            mediaPlayer?.stop()
            mediaPlayer?.reset()
            mediaPlayer?.release()
        }
        // From here on the ?. calls skip the player.
        mediaPlayer = null
    }

    fun canPause(): Boolean {
        return playerState == STATE_STARTED
    }

    /**
     * Also false while there is no surface, even if the player reports it is playing.
     */
    val isPlaying: Boolean
        get() = mediaPlayer != null && isAvailable && mediaPlayer!!.isPlaying

    fun setVideoUri() {

    }

    fun resume() {

    }
}
