/*
 * Shows the user's music materials in a vertical list. Each row can be played, deleted on its own,
 * or picked in a multi-select mode, and the list loads page by page from the element API, filtered
 * by a music type. The adapter builds each MediaMaterial row from its fields and from
 * MusicManager's playing and preparing state. A subscription set up in init redraws the whole list
 * whenever that state changes. The curPos field records which row shows its delete button; hiding
 * the fragment clears it and ends playback, and a long press only sends a multiple-choose request
 * over RxBus.
 */
package com.jalvetec.smartoon.ui.share.manager

import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.LhStringUtils
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.framework.utils.function.select
import com.jalvetec.framework.utils.function.selectedColor
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.imgselector.tools.DateUtils
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.creative.music.MusicManager
import com.jalvetec.smartoon.ui.creative.music.isPlaying
import com.jalvetec.smartoon.ui.creative.music.isPrepare

open class MgrMusicFragment: AbsManagerFragment(){

    /**
     * Subclasses override this to request another category; the value is sent as the "musicType"
     * query parameter, and 0 is the default.
     */
    protected open fun getMusicType(): Int {
        return 0
    }

    override fun getDelApi(videoId: String): DataBuilder<*> {
        return RetrofitMgr.commonRetrofit.create(JalveTecApi.ElementApi::class.java).deleteMusic(videoId)
    }

    override fun getAdapter(): AcrobatAdapter<MediaMaterial> {
        return AcrobatAdapter({
            itemDSL {
                resId(R.layout.item_mgr_music)
                showItem { d, pos, view ->
                    view.findViewById<TextView>(R.id.tv_title)
                        .text = LhStringUtils.getString(d.title)
                    view.findViewById<TextView>(R.id.item_music_author)
                        .text = LhStringUtils.getString(d.author)
                    view.findViewById<TextView>(R.id.tv_time)
                        .text = DateUtils.timeParse((d.duration * 1000).toLong()).toString()
                    loadImage(this@MgrMusicFragment, d.thumbnailUrl, view.findViewById(R.id.iv_play),
                        placeholder = R.drawable.music_placeholder)
                    // The tick icon only appears while the choose mode flag sIsMgrChooseStatus is
                    // set.
                    view.findViewById<ImageView>(R.id.iv_state).setVisible(sIsMgrChooseStatus)

                    // Playing is tested before preparing, so if both hold the pause icon is shown.
                    val icon = when {
                        d.isPlaying() -> R.drawable.ic_music_pause
                        d.isPrepare() -> R.drawable.ic_music_cache
                        else -> R.drawable.ic_music_play
                    }

                    view.findViewById<ImageView>(R.id.iv_action)
                        .setImageResource(icon)

                    // Only the row whose position equals curPos shows the delete button; with
                    // curPos at -1 no row shows it.
                    view.findViewById<Button>(R.id.btn_del)
                        .setVisible(pos == curPos)

                    view.findViewById<ImageView>(R.id.iv_state)
                        .isSelected = d.mIsChoose
                    view.findViewById<ConstraintLayout>(R.id.item_music_layout)
                        .isSelected = d.mIsChoose
                }
                // This runs for notifyItemChanged(pos, 1) calls and refreshes only the selection
                // state, leaving text, icons and the thumbnail untouched.
                showItemPayload { d, _, view, _ ->
                    view.findViewById<ImageView>(R.id.iv_state)
                        .isSelected = d.mIsChoose
                    view.findViewById<ConstraintLayout>(R.id.item_music_layout)
                        .isSelected = d.mIsChoose
                }
                longPress { d, _ ->
                    RxBus.getDefault().send(ValueOf.ShareCenter.MUTIPLE_CHOOSE_STATUS)
                }
                // In choose mode a tap toggles the row's selection; otherwise it toggles that
                // row's delete button.
                onClick { d, pos ->
                    if (sIsMgrChooseStatus) {
                        changeItemChoose(pos)
                        rAdapter.notifyItemChanged(pos, 1)
                    } else {
                        showItemDel(pos)
                    }
                }
                // This runs once per view holder, so the click listeners below read
                // adapterPosition when clicked instead of capturing a position here.
                onViewCreate { parent, view, viewHolder ->
                    view.findViewById<ConstraintLayout>(R.id.item_music_layout)
                        .selectedColor(Color.WHITE, parseColor("#33000000"))
                    view.findViewById<ImageView>(R.id.iv_state)
                        .select(R.drawable.iv_tick_normal, R.drawable.iv_tick_selected)
                    view.findViewById<ImageView>(R.id.iv_action)
                        .click {
                            val pos = viewHolder.adapterPosition
                            // A negative adapterPosition means the holder is not bound to an item,
                            // so the click is ignored.
                            if (pos < 0) return@click
                            if (sIsMgrChooseStatus) {
                                changeItemChoose(pos)
                                rAdapter.notifyItemChanged(viewHolder.adapterPosition, 1)
                            } else {
                                // Outside choose mode the action icon both toggles the delete
                                // button and toggles playback of the row's item.
                                showItemDel(pos)
                                MusicManager.toggleMusic(getSafe(rAdapter.data, pos))
                            }
                        }

                    view.findViewById<Button>(R.id.btn_del)
                        .click {
                            val pos = viewHolder.adapterPosition
                            if (pos < 0) return@click
                            // Playback is ended before the one-item delete request is sent through
                            // del.
                            MusicManager.end()
                            val data = listOf(getItemData(pos))
                            del(data)
                        }
                }
            }
        })
    }

    /**
     * Position of the row showing its delete button, or -1 when none does.
     */
    private var curPos = -1

    private fun showItemDel(pos: Int){
        // Tapping the same row hides the button and another row moves it: with curPos 3, pos 3
        // gives -1 and pos 5 gives 5; the full refresh also hides the old row's button.
        curPos = if (curPos == pos) -1 else pos
        rAdapter.notifyDataSetChanged()
    }

    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)
        // On becoming hidden the delete button is cleared, playback ends and the rows are redrawn.
        if (!isVisibleToUser) {
            curPos = -1
            MusicManager.end()
            rAdapter.notifyDataSetChanged()
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // The subscription is added to the presenter's disposables, and it redraws every row
        // because any row's play icon can change.
        mPresenter.addDisposable(MusicManager.onStateChange()
            .subscribe { rAdapter.notifyDataSetChanged() })
    }

    /**
     * Unlike hiding the fragment, this does not redraw the list, so an open delete button stays
     * visible until the next refresh.
     */
    fun stopMusicPlay(){
        curPos = -1
        MusicManager.end()
    }

    override fun getLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(context)
    }

    override fun onCreateLoadPresenter(savedInstanceState: Bundle?): SimpleLoadPresenter<MediaMaterial> {
        return object : SimpleLoadPresenter<MediaMaterial>(this) {
            // Page size always follows the fragment's default; assignments are ignored
            override var numDataOfPage: Int
                get() = defPageCount
                set(value) {}

            override fun getApiDataSrc(
                isForceNet: Boolean,
                isLoadMore: Boolean
            ): DataBuilder<ResultData<ArrayList<MediaMaterial>>> {
                // Paging parameters come from the fixed page size and the index from getPageIndex,
                // and the music type is added before the request is built with empty-result
                // checking turned on.
                val map = baseLoadParam(numDataOfPage, getPageIndex(isLoadMore))
                map["musicType"] = getMusicType()
                return RetrofitMgr.commonRetrofit.create(JalveTecApi.ElementApi::class.java)
                    .getMyMusic(map)
                    .setCheckEmpty(true)
            }
        }
    }
}
