/*
 * Lists the device's local music loaded by LocalMusicPresenter and queues chosen tracks for upload
 * through UploadShareMgr. The screen has two modes held by LocalMusicManager. In single mode, play
 * toggles playback and the one selected row shows an upload button. In multi mode, rows toggle
 * ticks counted in tv_select_count and the bottom bar uploads every ticked row. init shows the
 * loading view and starts the load, and the presenter answers through loadFinish or loadFailer.
 * Selection lives in each MusicData's isSelect, which the row binder reads again on every
 * notifyDataSetChanged.
 */
package com.jalvetec.smartoon.ui.share.music

import android.content.ContentResolver
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalvetec.business.creative.LocalMusicPresenter
import com.jalvetec.business.creative.MusicData
import com.jalvetec.business.data.UploadCloudData
import com.jalvetec.framework.utils.function.getResColor
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.visible
import com.jalvetec.smartoon.ui.share.UploadShareMgr
import com.belrelia.simpleadapter.SimpleAdapter
import com.belrelia.simpleadapter.onClick
import com.belrelia.simpleadapter.onLongClick
import kotlinx.android.synthetic.main.activity_local_music.*
import kotlinx.android.synthetic.main.item_music_local.view.*
import java.text.DecimalFormat

class LocalMusicActivity : BaseActivity<LocalMusicPresenter>(), LocalMusicPresenter.LocalMusicView,
    View.OnClickListener {

    private lateinit var adapter: SimpleAdapter<MusicData>
    /**
     * Backing list given to the adapter; each click handler changes the isSelect of these items,
     * then redraws the rows.
     */
    val musics = arrayListOf<MusicData>()

    /**
     * Hands the activity's ContentResolver to the presenter through the view contract.
     */
    override fun getContentRes(): ContentResolver = contentResolver

    override fun getResId(): Int {
        return R.layout.activity_local_music
    }

    override fun getStatusBarColor(): Int {
        return Color.WHITE
    }

    /**
     * Presenter's failure callback; it replaces the loading view shown in init.
     */
    override fun loadFailer() {
        stateLayout.showErrorView()
    }

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.setStatusBarTransparent(true)
    }

    override fun init(savedInstanceState: Bundle?) {
        mPresenter = LocalMusicPresenter(this)
        tv_topback_right.setOnClickListener(this)
        iv_topbar_back.setOnClickListener(this)
        tv_cancel.setOnClickListener(this)
        rl_bottom.setOnClickListener(this)
        stateLayout.showLoadingView()
        tv_select_count.round(5f, getResColor(R.color.colorPrimary))
        // Called last, so the listeners and the loading view are in place before loadFinish or
        // loadFailer can arrive.
        mPresenter.loadLocalMusic(applicationContext)
    }

    override fun loadFinish(list: ArrayList<MusicData>) {
        // An empty result leaves the adapter uninitialized, so toggleModel skips its adapter work
        // and no state subscription is made.
        if (list.size == 0) {
            stateLayout.showEmptyView()
        } else {
            musics.clear()
            musics.addAll(list)
            stateLayout.showContentView()
            recyclerView.layoutManager = LinearLayoutManager(this@LocalMusicActivity)
            adapter = SimpleAdapter(musics, R.layout.item_music_local) { it, _ ->
                containerView.tv_title.text = it.title
                // duration is in milliseconds, shown as mm:ss
                val seconds = it.duration / 1000
                val format = DecimalFormat("00")
                // DecimalFormat("00") pads to at least two digits. For example, 185000 ms gives
                // 185 s, shown as "03:05", and 6000 s gives "100:00".
                containerView.tv_time.text = format.format(seconds / 60) + ":" + format.format(seconds % 60)
                // A playing track shows pause ahead of the preparing icon; any other state shows
                // play.
                val res = when {
                    it.isPlaying() -> R.drawable.ic_music_pause
                    it.isPrepare() -> R.drawable.ic_music_cache
                    else -> R.drawable.ic_music_play
                }
                containerView.iv_action.setImageResource(res)
                // Single mode hides the tick and shows the upload button only on the selected row.
                // Multi mode shows the tick and a background that follow isSelect, and never the
                // upload button.
                if(LocalMusicManager.isSingleModel()){
                    containerView.iv_state.visible = false
                    containerView.btn_upload.visible = it.isSelect
                    containerView.item_music.setBackgroundResource(R.drawable.item_pressed_background)
                }else{
                    containerView.iv_state.visible = true
                    containerView.btn_upload.visible = false
                    val state = if (it.isSelect)R.drawable.iv_tick_selected else R.drawable.iv_tick_normal
                    val itemBg = if (it.isSelect)R.drawable.white_item_pressed else R.drawable.white_item_normal
                    containerView.iv_state.setImageResource(state)
                    containerView.item_music.setBackgroundResource(itemBg)
                }
            }.bindEvent { _ ->
                onClick(containerView.iv_play) {
                    // After the toggle, the manager's new state decides selection. Pause clears
                    // this row; any other state makes it the only selected row, so playing B while
                    // A is selected clears A.
                    if(LocalMusicManager.isSingleModel()){
                        LocalMusicManager.toggleMusic(it)
                        if(LocalMusicManager.mState == LocalMusicManager.State.Pause){
                            it.isSelect = false
                        }else{
                            musics.forEach { m -> m.isSelect = (m == it) }
                        }
                    }else{
                        // In multi mode the play button acts as a second tick toggle.
                        it.isSelect = !it.isSelect
                        updateCount()
                    }
                    adapter.notifyDataSetChanged()
                }
                onClick(containerView.item_music) {
                    if(LocalMusicManager.isSingleModel()){
                        // Toggles the tapped row and clears all others, so at most one row is
                        // selected; tapping the selected row again clears it.
                        musics.forEach { m ->
                            if(m == it){
                                m.isSelect = !m.isSelect
                            }else{
                                m.isSelect = false
                            }
                        }
                    }else{
                        it.isSelect = !it.isSelect
                        updateCount()
                    }
                    adapter.notifyDataSetChanged()
                }
                onLongClick(containerView.item_music) {
                    // Returns true to consume the long press only when it switches single mode to
                    // multi mode; in multi mode the press is left unconsumed.
                    if (LocalMusicManager.isSingleModel()) {
                        toggleModel()
                        true
                    }else false
                }
                onClick(containerView.btn_upload) {
                    singleUpload(it)
                }
            }
            recyclerView.adapter = adapter
            // Redraws every row whenever the player state changes, so the play, pause and
            // preparing icons follow playback.
            LocalMusicManager.onStateChange().subscribe {
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Queues one track with musicType 0 and the album as cover, then closes the screen.
     */
    internal fun singleUpload(data:MusicData){
        val vLocalMusic = UploadCloudData(
            data.path,
            data.duration,
            name = data.title,
            musicType = 0,
            coverUrl = data.album,
            author = data.singerName
        )
        UploadShareMgr.getInstance().addUpload(vLocalMusic)
        finish()
    }

    private fun mulitUpload(){
        // Ticked rows are queued in list order as one batch; musicType 0 and the album as
        // coverUrl match singleUpload.
        musics.asSequence().filter { it.isSelect }
            .map { data ->
                UploadCloudData(
                    data.path,
                    data.duration,
                    name = data.title,
                    musicType = 0,
                    coverUrl = data.album,
                    author = data.singerName
                )
            }.toList().let {
                // With nothing ticked, nothing is queued and the screen stays open.
                if(it.isNotEmpty()){
                    UploadShareMgr.getInstance().addUploadList(it)
                    finish()
                }
            }
    }
    internal fun updateCount(){
        // Recounted over the whole list on each change instead of kept as a running total.
        val count = musics.count { it.isSelect }
        tv_select_count.text = count.toString()
    }

    override fun onClick(v: View) {
        when {
            v.id == R.id.iv_topbar_back -> onBackPressed()
            // Both the cancel and top-right buttons switch modes, so either one enters or leaves
            // multi mode.
            v.id == R.id.tv_cancel -> toggleModel()
            v.id == R.id.tv_topback_right -> {
                toggleModel()
            }
            v.id == R.id.rl_bottom -> mulitUpload()
        }
    }

    internal fun toggleModel(){
        // The mode switch, stopping playback and redraw happen only after a non-empty load.
        // updateUi still runs, but it reads the manager's unchanged mode.
        if (::adapter.isInitialized) {
            LocalMusicManager.toggleModel()
            LocalMusicManager.stopMusic()
            adapter.notifyDataSetChanged()
        }
        updateUi()
    }

    private fun updateUi() {
        // Entering single mode clears all ticks, so the next multi session starts at zero. Multi
        // mode swaps the back and right buttons for the count, cancel and bottom upload bar.
        if(LocalMusicManager.isSingleModel()){
            tv_topback_right.visible = true
            iv_topbar_back.visible = true
            tv_selected.visible = false
            tv_select_count.visible = false
            tv_cancel.visible = false
            rl_bottom.visible = false
            musics.forEach { it.isSelect = false }
        }else{
            tv_topback_right.visible = false
            iv_topbar_back.visible = false
            tv_selected.visible = true
            tv_select_count.visible = true
            tv_cancel.visible = true
            rl_bottom.visible = true
            updateCount()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after the base teardown and releases the shared music manager together with the
        // screen.
        LocalMusicManager.release()
    }
}
