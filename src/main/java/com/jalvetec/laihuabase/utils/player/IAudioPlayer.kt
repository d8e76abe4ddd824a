/*
 * Shared contract for windowed sound playback: prepare, seekTo, start or pause, then release.
 * create returns AudioPlayer for common sounds and ExoAudioPlayer for any other type.
 */
package com.jalvetec.laihuabase.utils.player

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.Sound
import io.reactivex.Completable

interface IAudioPlayer {
    var startTime: Int
    var endTime: Int
    fun prepare():Completable
    fun seekTo(time:Int):Completable
    fun start()
    fun pause()
    fun release()
    fun updateVolume()

    companion object {
        fun create(path: String, sound: Sound): IAudioPlayer {
            return if(sound.type == ValueOf.SoundType.common) AudioPlayer(path, sound) else ExoAudioPlayer(path, sound)
        }
    }
}
