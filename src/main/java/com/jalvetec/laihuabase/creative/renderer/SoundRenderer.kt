/*
 * Collects Sound entries from one scene or from a whole template, turns each into an IAudioPlayer,
 * and then drives all the players together. Both constructors set soundList and duration before
 * calling initPlayers, because player end times read duration. seekTo returns a Completable that
 * prepares and seeks the players one after another. start, pause and updateVolume act on every
 * player in turn, and after release both lists are empty.
 */
package com.jalvetec.laihuabase.creative.renderer

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.model.TemplateModel
import com.jalvetec.laihuabase.model.addSoundToList
import com.jalvetec.laihuabase.model.path
import com.jalvetec.laihuabase.model.secToMills
import com.jalvetec.laihuabase.utils.player.IAudioPlayer
import com.orhanobut.logger.Logger
import io.reactivex.Completable
import io.reactivex.CompletableSource
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class SoundRenderer {
    private val players = ArrayList<IAudioPlayer>()
    private val soundList: ArrayList<Sound>
    private val duration: Int
    //构造方法一 只需要单个场景中的声音
    constructor(scene: Scene) {
        val mList = ArrayList<Sound>()
        scene.addSoundToList(mList, 0)
        soundList = mList
        duration = scene.duration.secToMills()
        initPlayers(soundList)
    }
    //构造方法二 需要把所有场景中的声音拿出来
    constructor(model: TemplateModel) {
        val mList = ArrayList<Sound>()
        // Running offset in milliseconds where the next scene starts; scenes of 2 and 3 seconds
        // get offsets 0 and 2000, and duration ends as 5000.
        var soundStart = 0
        // Template-level sounds are added as they are, with no offset.
        model.sound?.let { mList.addAll(it) }
        //所有场景的声音
        model.scenes.forEach {
            val sceneMills = it.duration.secToMills()
            it.addSoundToList(mList, soundStart)
            soundStart += sceneMills
        }
        soundList = mList
        duration = soundStart
        initPlayers(soundList)
    }

    private fun initPlayers(soundList: List<Sound>) {
        val subject = PublishSubject.create<Sound>()
        //用map操作符不能忽略到异常声音
        val observable =
            subject.map {
                val path = it.path
                IAudioPlayer.create(path, it).apply {
                    this.startTime = it.startTime
                    // Background and common sounds play until the end of the whole renderer
                    // duration; other types keep their own end time.
                    this.endTime = (if (it.type == ValueOf.SoundType.background || it.type == ValueOf.SoundType.common) duration else it.endTime)
                }
            }
        // Subscribed before any sound is pushed, because a PublishSubject does not replay items
        // sent before subscription.
        observable.resumeOnError().subscribe { players.add(it) }
        // Feeds the sounds synchronously, so the players are in place by the time the constructor
        // returns.
        Observable.fromIterable(soundList).subscribe(subject)

    }

    /**
     * On an error this logs and resubscribes to the mapped subject, so the sound whose player
     * failed is skipped and the remaining sounds still arrive.
     */
    private fun <T> Observable<T>.resumeOnError(): Observable<T> =
        onErrorResumeNext { t: Throwable ->
            Logger.e(t, "init audio player error")
            this@resumeOnError.resumeOnError()
        }

    fun seekTo(time: Int): Completable {
        // Nothing runs until the caller subscribes. Players are prepared and seeked strictly in
        // list order, each seek starting only after its prepare completes, and any failure stops
        // the chain.
        var prepareCompletable = Completable.complete()
        players.forEach {player ->
            prepareCompletable = prepareCompletable
                .andThen(
                    player.prepare()
                )
                .andThen(
                    CompletableSource { observer ->
                        player.seekTo(time).subscribe(observer)
                    }
                )
        }
        return prepareCompletable
    }

    fun start(){
        players.forEach {
            it.start()
        }
    }

    fun pause(){
        players.forEach {
            it.pause()
        }
    }

    fun release(){
        players.forEach {
            it.release()
        }
        // Both lists are emptied, so later start, pause or seekTo calls do nothing.
        players.clear()
        soundList.clear()
    }

    fun updateVolume() {
        players.forEach {
            it.updateVolume()
        }
    }
}
