/*
 * Completes ExoAudioPlayer.prepare when loading stops. It detaches itself, copies the player's
 * duration into the owner and, for non-looping sounds, clamps endTime, e.g. startTime 1000 plus
 * 5000 ms caps endTime at 6000.
 */
package com.jalvetec.laihuabase.utils.player

import com.google.android.exoplayer2.Player
import io.reactivex.CompletableEmitter
import kotlin.math.min

class ExoPrepareListener(private val owner: ExoAudioPlayer,
                         private val emitter: CompletableEmitter) : Player.EventListener {

    override fun onLoadingChanged(isLoading: Boolean) {
        if(!isLoading){
            owner.exoPlayer.removeListener(this)
            owner.duration = owner.exoPlayer.duration.toInt()
            if(owner.sound.isLoop != true) {
                owner.endTime = min(owner.endTime, owner.startTime + owner.duration)
            }
            emitter.onComplete()
        }
    }

}
