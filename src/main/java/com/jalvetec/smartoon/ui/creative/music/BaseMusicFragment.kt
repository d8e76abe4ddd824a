/*
 * Lists media materials as rows that can be expanded, auditioned through MusicManager, downloaded
 * with a progress button, or chosen as the scene's background sound. Each row is drawn from its
 * material's state plus two row positions, expandClick and playClick, which the click handlers
 * change before refreshing the affected rows. Subscriptions for download progress and MusicManager
 * state changes are collected in compositeDisposable. Using a cached material pauses the
 * auditioned one, swaps the scene's music for a new Sound and finishes the activity with
 * RESULT_OK.
 */
package com.jalvetec.smartoon.ui.creative.music

import android.app.Activity
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.jalvetec.business.http.progress
import com.jalvetec.business.http.ProgressInfo
import com.jalvetec.business.http.resourceUrlOrNull
import com.jalvetec.framework.utils.toastS
import com.jalvetec.laihuabase.base.GlideApp
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.durationStr
import com.jalvetec.laihuabase.model.Sound
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.fragment.BasePageFragment
import com.jalvetec.smartoon.ui.vip.VIPMgr
import com.jalvetec.smartoon.ui.vip.doActionWithVip
import com.belrelia.simpleadapter.SimpleAdapter
import com.belrelia.simpleadapter.ViewHolder
import com.belrelia.simpleadapter.onClick
import com.orhanobut.logger.Logger

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.fragment_music.*
import kotlinx.android.synthetic.main.item_music.*

open abstract class BaseMusicFragment : BasePageFragment<MediaMaterial>() {

    // Last material passed to MusicManager.toggleMusic. It is paused and cleared when a material
    // is used or when the view is destroyed.
    private var mMediaMaterial: MediaMaterial? = null
    // Adapter position of the row opened with expand_action, or -1 for none. A row whose position
    // matches this or playClick shows group_action and hides line.
    private var expandClick = -1
    // Position of the row opened by tapping play, or -1. After any click handler runs, at most one
    // of expandClick and playClick holds a position.
    private var playClick = -1

    override fun getResId(): Int {
        return R.layout.fragment_music
    }

    // The bind block runs on every row bind. The button state comes from a fixed order: a material
    // that is downloading gets live progress, a cached one gets DOWNLOADED, and any other gets
    // NOT_INIT.
    override fun initView(data: List<MediaMaterial>) {
        rv.layoutManager = LinearLayoutManager(context)
        rv.adapter = SimpleAdapter(data, R.layout.item_music) { materialItem, _ ->
                tv_title.text = materialItem.title
                tv_time.text = materialItem.durationStr()
                if (materialItem.isDownloading()) {
                    materialItem.progress()?.let {
                        // Every bind of a downloading row adds another progress subscription to
                        // compositeDisposable.
                        compositeDisposable += updateProgress(it.schedule(), adapterPosition, this)
                    }
                } else if (materialItem.isCached()) {
                    btn_action.state = ProgressButton.State.DOWNLOADED
                    tv_download.text = getText(R.string.music_downloaded)
                } else {
                    btn_action.state = ProgressButton.State.NOT_INIT
                }
                if (materialItem.isCached()) {
                    tv_download.visibility = View.VISIBLE
                } else {
                    tv_download.visibility = View.GONE
                }
                // This is the same payType > 0 test that checkMusicVip uses, so the VIP badge
                // appears exactly on the rows whose action is gated.
                if (materialItem.payType > 0) {
                    iv_vip.visibility = View.VISIBLE
                } else {
                    iv_vip.visibility = View.GONE
                }
                GlideApp.with(activity!!)
                    .load(materialItem.thumbnailUrl.resourceUrlOrNull())
                    .placeholder(R.drawable.music_placeholder)
                    .into(iv_cover)
                // The playing check comes first, so a material that reports both playing and
                // prepare gets the pause icon.
                val playResId = when {
                    materialItem.isPlaying() -> {
                        R.drawable.ic_music_pause
                    }
                    materialItem.isPrepare() -> {
                        R.drawable.ic_music_cache
                    }
                    else -> {
                        R.drawable.ic_music_play
                    }
                }
                iv_action.setImageResource(playResId)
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
                    doExpandClick(it, adapterPosition, this@bindEvent)
                }
                onClick(iv_action) {
                    doPlayClick(it, adapterPosition, this@bindEvent)
                }
                onClick(btn_action) {
                    // VIP materials reach doAction only through the callback of doActionWithVip.
                    // Other materials call it directly.
                    if (checkMusicVip(it.payType)) {
                        doActionWithVip(VIPMgr.FEATURE.FEATURE_MUSCI, ValueOf.VipRequestCode.MUSIC_LIBRARY, childFragmentManager, "MusicLibrary", "音乐列表页") {
                            doAction(it, adapterPosition, this@bindEvent)
                        }
                    } else {
                        doAction(it, adapterPosition, this@bindEvent)
                    }
                }
            }
        // Any MusicManager state change redraws every row, which keeps the play, pause and cache
        // icons in step with playback.
        compositeDisposable += MusicManager.onStateChange().subscribe {
            rv.adapter?.notifyDataSetChanged()
        }
    }

    fun checkMusicVip(payType: Int): Boolean {
        return payType > 0
    }

    // Five cases. With expandClick=2, tapping expand on row 5 sets expandClick=5 and refreshes
    // rows 2 and 5. Tapping row 5 again collapses it. If row 3 was opened by play, tapping expand
    // on row 3 closes it rather than switching modes. The old position is kept in temp so that
    // both rows redraw.
    fun doExpandClick(data: MediaMaterial, position: Int, holder: ViewHolder<MediaMaterial>) {
        if (expandClick != -1 && expandClick != position) {
            holder.adapter.apply {
                val temp = expandClick
                expandClick = position
                playClick = -1
                notifyItemChanged(temp)
                notifyItemChanged(expandClick)
            }
        } else if (expandClick != -1 && expandClick == position) {
            holder.adapter.apply {
                expandClick = -1
                playClick = -1
                notifyItemChanged(position)
            }
        } else if (playClick != -1 && playClick != position) {
            holder.adapter.apply {
                val temp = playClick
                expandClick = position
                playClick = -1
                notifyItemChanged(temp)
                notifyItemChanged(expandClick)
            }
        } else if (playClick != -1 && playClick == position) {
            holder.adapter.apply {
                expandClick = -1
                playClick = -1
                notifyItemChanged(position)
            }
        } else {
            holder.adapter.apply {
                expandClick = position
                notifyItemChanged(expandClick)
            }
        }
    }

    // The row state is adjusted first, then playback is always toggled. With expandClick=4,
    // tapping play on row 4 changes no rows. Tapping play on row 1 instead closes row 4 and opens
    // row 1 through playClick. When no row is open, a tap on an already playing material leaves
    // its row closed.
    fun doPlayClick(data: MediaMaterial, position: Int, holder: ViewHolder<MediaMaterial>) {
        eventU("songbook_click_audition")
        if (expandClick != -1 && expandClick == position) {
            // item already expanded: only toggle playback
        } else if (expandClick != -1 && expandClick != position) {
            holder.adapter.apply {
                val temp = expandClick
                expandClick = -1
                playClick = position
                notifyItemChanged(temp)
                notifyItemChanged(playClick)
            }
        } else if (playClick == -1) {
            if (!data.isPlaying()) {
                holder.adapter.apply {
                    playClick = position
                    notifyItemChanged(position)
                }
            }
        } else if (playClick != -1 && playClick == position) {
            holder.adapter.apply {
                playClick = -1
                notifyItemChanged(position)
            }
        } else if (playClick != -1 && playClick != position) {
            holder.adapter.apply {
                val temp = playClick
                playClick = position
                notifyItemChanged(temp)
                notifyItemChanged(position)
            }
        }
        // Kept so the audition can be paused later by doAction or onDestroyView.
        mMediaMaterial = data
        MusicManager.toggleMusic(data)
    }

    // A material that is downloading only logs. A cached one is used. Any other starts cacheMusic,
    // and its progress is drawn on this holder.
    fun doAction(data: MediaMaterial, position: Int, holder: ViewHolder<MediaMaterial>) {
        if (data.isDownloading()) {
            Logger.d("downloading")
        } else if (data.isCached()) {
            Logger.d("use music $data")
            mMediaMaterial?.let {
                MusicManager.pause(it)
                mMediaMaterial = null
            }
            addMusic(data)
        } else {
            compositeDisposable += updateProgress(data.cacheMusic().schedule(), position, holder)
        }
    }

    private fun addMusic(data: MediaMaterial) {
        eventU("songbook_click_use")
        // The existing scene music is removed before the new sound is appended.
        SceneEntitySetMgr.removeMusic()
        // The duration is scaled by 1000 before toInt, so a duration of 3 becomes 3000.
        val sound = Sound(data.id, data.url, 0, (data.duration * 1000).toInt(), ValueOf.SoundType.background, data.title, true, 80)
        // The sound list is created when it is null, so the forced add below has a list to add to.
        if (SceneEntitySetMgr.mTemplateModel.sound == null) {
            SceneEntitySetMgr.mTemplateModel.sound = arrayListOf()
        }
        SceneEntitySetMgr.mTemplateModel.sound!!.add(sound)
        // The result is set before finish so that the calling activity receives RESULT_OK.
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }

    // The subscription is returned for the caller to add to compositeDisposable.
    private fun updateProgress(observable: Observable<ProgressInfo>, pos: Int, holder: ViewHolder<MediaMaterial>): Disposable {
        return observable
            .doFinally {
                // doFinally runs on completion, on error and on dispose. Each of these redraws all
                // rows, so the button falls back to the state drawn from the material.
                rv.adapter?.notifyDataSetChanged()
            }
            .subscribe(
                {
                    // A recycled holder may now show another row. Progress is written only while
                    // the holder's adapterPosition still equals pos.
                    if (pos == holder.adapterPosition) {
                        val progress = it.progress
                        holder.btn_action.progress = progress
                    }
                },
                {
                    // Download failures are logged and shown as a short toast. The list still
                    // refreshes through doFinally.
                    Logger.e(it, "download error")
                    toastS(getText(R.string.music_download_err).toString())
                }
            )

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaving the view stops the audition that was started from this page.
        mMediaMaterial?.let {
            MusicManager.pause(it)
            mMediaMaterial = null
        }
    }

    // When the page is hidden, any open row is collapsed. Each field is reset before
    // notifyItemChanged, so the rebind sees -1 and hides group_action.
    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)
        if (!isVisibleToUser) {
            if (expandClick != -1) {
                val temp = expandClick
                expandClick = -1
                rv.adapter?.notifyItemChanged(temp)
            }
            if (playClick != -1) {
                val temp = playClick
                playClick = -1
                rv.adapter?.notifyItemChanged(temp)
            }
        }
    }
}
