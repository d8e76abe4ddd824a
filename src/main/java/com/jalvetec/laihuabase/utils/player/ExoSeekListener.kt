/*
 * Completes the Completable from ExoAudioPlayer.internalSeek when ExoPlayer reports the seek
 * processed, after logging the position and detaching so the listener acts once.
 */
package com.jalvetec.laihuabase.utils.player

import com.google.android.exoplayer2.Player
import com.orhanobut.logger.Logger
import io.reactivex.CompletableEmitter

class ExoSeekListener(private val owner: ExoAudioPlayer,
                         private val emitter: CompletableEmitter) : Player.EventListener{
    override fun onSeekProcessed() {
        Logger.d("seek complete current pos ${owner.exoPlayer.currentPosition}")
        owner.exoPlayer.removeListener(this)
        emitter.onComplete()
    }
}
