/*
 * Shows the tracks emitted by loadLocalMusic and lets the user preview one or pick one as the
 * background sound of the current template. init loads the list and switches the state layout.
 * initRv binds rows whose action group shows when the row's position equals expandClick or
 * playClick, and the two click handlers move those positions and rebind only the rows that
 * changed. Choosing a track copies it into the audio cache when missing, replaces the template's
 * music with a new Sound and finishes the activity with RESULT_OK. All Rx subscriptions share one
 * CompositeDisposable, which is cleared when the view is destroyed.
 */
package com.jalvetec.smartoon.ui.creative.music

import android.app.Activity
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.jalvetec.business.creative.MusicData
import com.jalvetec.business.creative.durationStr
import com.jalvetec.framework.utils.file.FileTools
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.base.GlideApp
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.widget.statelayout.StateLayout
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.utils.loadLocalMusic
import com.belrelia.simpleadapter.SimpleAdapter
import com.belrelia.simpleadapter.ViewHolder
import com.belrelia.simpleadapter.onClick

import io.reactivex.disposables.CompositeDisposable

import java.io.File
import java.util.ArrayList
import java.util.UUID

import kotlinx.android.synthetic.main.fragment_local_music.view.*
import kotlinx.android.synthetic.main.item_music.*

class LocalMusicFragment : BaseFragment<BasePresenter>() {
    // Last track handed to toggleMusic by a play tap. The use button pauses this track and clears
    // it before a track is chosen.
    internal var musicData: MusicData? = null
    // Adapter position of the row opened by its expand button, or -1 when no row is open.
    private var expandClick = -1
    // Adapter position of the row opened by a play tap, or -1. Every handler that sets one of
    // these two fields resets the other, so at most one of them is not -1.
    private var playClick = -1
    private val compositeDisposable = CompositeDisposable()

    override fun init(savedInstanceState: Bundle?) {
        // Returns with nothing loaded when the fragment is not attached.
        val activity = activity ?: return
        compositeDisposable += activity.loadLocalMusic()
                .subscribe({
                    // An empty result shows the empty view. A failed load shows the error view
                    // instead of the list.
                    if (it.isEmpty()) {
                        requireView().findViewById<StateLayout>(R.id.state_layout).showEmptyView()
                    } else {
                        requireView().findViewById<StateLayout>(R.id.state_layout).showContentView()
                        initRv(it)
                    }
                }, {
                    requireView().findViewById<StateLayout>(R.id.state_layout).showErrorView()
                })
    }

    internal fun initRv(musicList: List<MusicData>) {
        requireView().rv.layoutManager = LinearLayoutManager(activity)
        requireView().rv.adapter = SimpleAdapter(musicList, R.layout.item_music) { it, _ ->
            tv_title.text = it.title
            tv_time.text = it.durationStr()
            btn_action.state = ProgressButton.State.DOWNLOADED
            GlideApp.with(activity!!)
                    .load("")
                    .placeholder(R.drawable.music_placeholder)
                    .into(iv_cover)
            // The icon follows the track's own state, checked in this order: playing shows pause,
            // preparing shows the cache icon, and anything else shows play.
            val playResId = when {
                it.isPlaying() -> R.drawable.ic_music_pause
                it.isPrepare() -> R.drawable.ic_music_cache
                else -> R.drawable.ic_music_play
            }
            iv_action.setImageResource(playResId)
            tv_download.visibility = View.GONE
            // The action group replaces the divider line only on the row matching either field.
            // For example, expandClick 4 shows it on row 4 alone.
            if (expandClick == adapterPosition) {
                group_action.visibility = View.VISIBLE
                line.visibility = View.GONE
            } else if (playClick == adapterPosition) {
                group_action.visibility = View.VISIBLE
                line.visibility = View.GONE
            } else {
                group_action.visibility = View.GONE
                line.visibility = View.VISIBLE
            }
        }.bindEvent { _ ->
            onClick(expand_action) {
                doExpandClick(it, adapterPosition, this)
            }
            onClick(iv_action) {
                doPlayClick(it, adapterPosition, this)
            }
            onClick(btn_action) {
                // Pauses the track started by an earlier play tap before the chosen track is used.
                if (musicData != null) {
                    MusicManager.pause(musicData!!)
                    musicData = null
                }
                setMusic(it)
            }
        }
        // Any playback state change rebinds the whole list, so every row's icon matches the new
        // state.
        compositeDisposable += MusicManager.onStateChange().subscribe {
            requireView().rv.adapter?.notifyDataSetChanged()
        }
    }

    // Toggles a row's action group from its expand button. For example, with expandClick 2, a tap
    // on row 5 makes expandClick 5 and playClick -1, and rows 2 and 5 rebind; tapping row 5 again
    // sets both fields to -1. A row opened by a play tap is closed by its own expand button, and a
    // different row opened that way closes while this one expands.
    internal fun doExpandClick(data: MusicData, adapterPosition: Int, holder: ViewHolder<MusicData>) {
        if (expandClick != -1 && expandClick != adapterPosition) {
            //展开了其他的,收起其他的,并展开这个
            val tmp = expandClick
            expandClick = adapterPosition
            playClick = -1
            holder.adapter.notifyItemChanged(tmp)
            holder.adapter.notifyItemChanged(expandClick)
        } else if (expandClick != -1 && expandClick == adapterPosition) {
            //展开了
            expandClick = -1
            playClick = -1
            holder.adapter.notifyItemChanged(adapterPosition)
        } else if (playClick != -1 && playClick != adapterPosition) {
            //其他在播放
            val tmp = playClick
            expandClick = adapterPosition
            playClick = -1
            holder.adapter.notifyItemChanged(tmp)
            holder.adapter.notifyItemChanged(expandClick)
        } else if (playClick != -1 && playClick == adapterPosition) {
            expandClick = -1
            playClick = -1
            holder.adapter.notifyItemChanged(adapterPosition)
        } else {
            expandClick = adapterPosition
            holder.adapter.notifyItemChanged(adapterPosition)
        }
    }

    // Moves playClick to the tapped row, then stores the track and calls toggleMusic on it after
    // every branch, even branches that change no position. For example, with playClick 3, a tap on
    // row 7 makes playClick 7 and rows 3 and 7 rebind; a second tap on row 7 resets playClick to
    // -1. A tap on the expanded row keeps it expanded, while a tap on another row moves the group
    // there.
    internal fun doPlayClick(data: MusicData, adapterPosition: Int, holder: ViewHolder<MusicData>) {
        if (expandClick != -1 && expandClick == adapterPosition) {
            //展开了点击了展开的
        } else if (expandClick != -1 && expandClick != adapterPosition) {
            //展开了点击了其他的
            val tmp = expandClick
            expandClick = -1
            playClick = adapterPosition
            holder.adapter.notifyItemChanged(tmp)
            holder.adapter.notifyItemChanged(playClick)
        } else if (playClick == -1) {
            //没有展开也没有播放点击其它的
            if (!data.isPlaying()) {
                playClick = adapterPosition
                holder.adapter.notifyItemChanged(adapterPosition)
            }
        } else if (playClick != -1 && playClick == adapterPosition) {
            //已经在播放点击已经在播放的
            playClick = -1
            holder.adapter.notifyItemChanged(adapterPosition)
        } else if (playClick != -1 && playClick != adapterPosition) {
            //已经在播放点击其它的
            val tmp = playClick
            playClick = adapterPosition
            holder.adapter.notifyItemChanged(tmp)
            holder.adapter.notifyItemChanged(playClick)
        }
        musicData = data
        MusicManager.toggleMusic(data)
    }

    // Copies the file to the cache path from CacheMgr only when nothing exists there yet. In both
    // cases the track is then added.
    internal fun setMusic(data: MusicData) {
        val audioFilePath = CacheMgr.getAudioFilePath(data.path)
        if (!File(audioFilePath).exists()){
            FileTools.copyFile(data.path, audioFilePath)
            addMusic(data)
        }else{
            addMusic(data)
        }
    }

    // Replaces the template's music. removeMusic runs first, then one background Sound is
    // appended, built with a fresh UUID and the track's path, title and duration converted to Int.
    private fun addMusic(data: MusicData) {
        eventU("songbook_click_use")
        MusicManager.toggleMusic(data)
        SceneEntitySetMgr.removeMusic()
        val sound = Sound(UUID.randomUUID().toString(), data.path, 0, data.duration.toInt(), ValueOf.SoundType.background, data.title,
                true, 80)
        // The sound list may be null, so it is created before the first add.
        if (SceneEntitySetMgr.mTemplateModel.sound == null) {
            SceneEntitySetMgr.mTemplateModel.sound = ArrayList()
        }
        SceneEntitySetMgr.mTemplateModel.sound!!.add(sound)
        // RESULT_OK followed by finish tells the calling activity that a track was chosen.
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the subscriptions stops their callbacks, which call requireView and would throw
        // once the view is gone.
        compositeDisposable.clear()
    }

    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)
        // When the page is hidden, any open row is closed and rebound, so the page shows no action
        // group when it returns.
        if (!isVisibleToUser) {
            if (expandClick != -1) {
                val tmp = expandClick
                expandClick = -1
                requireView().rv.adapter?.notifyItemChanged(tmp)
            }
            if (playClick != -1) {
                val tmp = playClick
                playClick = -1
                requireView().rv.adapter?.notifyItemChanged(tmp)
            }
        }
    }

    override fun getResId() = R.layout.fragment_local_music
}
