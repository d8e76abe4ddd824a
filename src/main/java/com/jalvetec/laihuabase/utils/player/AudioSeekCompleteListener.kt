/*
 * Completes the Completable from AudioPlayer.internalSeek when MediaPlayer reports the seek done,
 * logging the owner's current position first.
 */
package com.jalvetec.laihuabase.utils.player

import android.media.MediaPlayer
import com.orhanobut.logger.Logger
import io.reactivex.CompletableEmitter

class AudioSeekCompleteListener(private val owner: AudioPlayer,
                                private val emitter: CompletableEmitter):MediaPlayer.OnSeekCompleteListener {

    override fun onSeekComplete(mp: MediaPlayer?) {
        Logger.d("seek complete current pos ${owner.mediaPlayer.currentPosition}")
        emitter.onComplete()
    }
}
