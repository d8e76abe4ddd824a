/*
 * Shows a full-screen, swipeable preview of the shared sCurPreviewData list, opening at the
 * position passed in the intent. In choose mode, a tick button flips the current item's mIsChoose
 * flag. Otherwise, a delete button calls the video or picture delete API and then removes the item
 * from the shared list. The pager adapter builds one PhotoView page per item and shows a play
 * button for videos. Tapping the image shows or hides the toolbar. curPos follows the selected
 * page and tells the tick, delete and load-more actions which item to act on. Going back clears
 * the shared list and the load-more callback, then sets RESULT_OK.
 */
package com.jalvetec.smartoon.ui.share.manager

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.load.DecodeFormat
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.function.clickSelect
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.framework.utils.function.toggleVisible
import com.jalvetec.framework.utils.toastS
import com.jalvetec.imgselector.widget.photoview.OnViewTapListener
import com.jalvetec.imgselector.widget.photoview.PhotoView
import com.jalvetec.laihuabase.base.BaseActivity
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.utils.isVideo
import com.jalvetec.smartoon.utils.openVideo
import com.orhanobut.logger.Logger

import kotlinx.android.synthetic.main.activity_manager_preview.*

class MgrPreviewActivity : BaseActivity<BasePresenter>() {

    override fun initActivityConfig(activityConfig: ActivityConfig) {
        super.initActivityConfig(activityConfig)
        activityConfig.statusBarTransparent = true
    }

    override fun init(savedInstanceState: Bundle?) {
        mPresenter = BasePresenter()
        // Falls back to page 0 when the extra is missing. The pager only moves to this position in
        // onPostCreate.
        curPos = intent.getIntExtra("manager_preview_pos", 0)
        // If no item exists at curPos, the drawable still toggles but no flag changes.
        img_pic_show_check.clickSelect(R.drawable.iv_tick_normal, R.drawable.iv_tick_selected) {
            val curData = sCurPreviewData?.getSafe(curPos)
            if (curData != null) {
                curData.mIsChoose = !curData.mIsChoose
            }
        }
        img_pic_show_back.click {
            onBackPressed()
        }
        toolbarLayout.click {
        }
        // Only one of the tick and delete buttons is visible, depending on sIsMgrChooseStatus.
        img_pic_show_check.setVisible(sIsMgrChooseStatus)
        img_pic_show_del.setVisible(!sIsMgrChooseStatus)
        img_pic_show_del.click {
            // Repeated taps and a request already in flight are ignored, so only one delete runs
            // at a time.
            if(mPresenter.mTooFastChecker.isTooFast()){
                return@click
            }
            if(mPresenter.hasDisposable()){
                return@click
            }
            val curData = sCurPreviewData?.getSafe(curPos)
            if(curData!=null){
                RetrofitMgr.commonRetrofit.let {
                    // The URL picks the endpoint: videos go to the mine API and pictures to the
                    // element API, both keyed by the item id.
                    if(isVideo(curData.url)){
                        it.create(JalveTecApi.MineApi::class.java).deleteVideo(curData.id)
                    }else{
                        it.create(JalveTecApi.ElementApi::class.java).deletePic(curData.id)
                    }
                }
                    .buildScheduler()
                .doOnSubscribe {
                    // Registering the disposable here makes the hasDisposable guard above reject
                    // further taps until a callback clears it.
                    showLoadingDialog()
                    mPresenter.addDisposable(it)
                }
                    .callBack({
                        hideLoadingDialog()
                        mPresenter.clearDisposable()
                        // Removes the entry at curPos as it stands now. With no items left the
                        // screen closes; otherwise every page is rebuilt, because getItemPosition
                        // returns POSITION_NONE.
                        sCurPreviewData?.removeAt(curPos)
                        if(sCurPreviewData!!.isEmpty()){
                            onBackPressed()
                        }else{
                            adapter.notifyDataSetChanged()
                        }
                    }, {
                        // Clearing the disposable on failure lets the user try the delete again.
                        mPresenter.clearDisposable()
                        hideLoadingDialog()
                        toastS(R.string.enjoy_together_del_failed)
                    })
            }
        }
        manager_preview_viewpager.adapter = adapter
        manager_preview_viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                curPos = position
                Logger.t(TAG).d("onPageSelected $position: ")
                updateSelectStatus(position)
                // Near the end of the list, ask the owner to load more and refresh the pages afterwards
                if(position == sCurPreviewData!!.lastIndex - 1){
                    sMgrPreviewLoadMoreFunction?.invoke {
                        adapter.notifyDataSetChanged()
                    }
                }
            }

        })
    }

    // Keeps the tick in step with the item's flag. When no item exists at the position, the tick
    // keeps its old state.
    private fun updateSelectStatus(position: Int){
        val curData = sCurPreviewData?.getSafe(position)
        if(curData!=null){
            img_pic_show_check.isSelected = curData.mIsChoose
        }
    }

    // Runs after init has attached the adapter. Setting the current item to the page already shown
    // (for example 0) may not call onPageSelected, so the tick is refreshed directly.
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        manager_preview_viewpager.currentItem = curPos
        updateSelectStatus(curPos)
    }

    // Shares the too-fast guard with delete, so quick double taps do not flicker the toolbar.
    private fun toggleTop(){
        if(mPresenter.mTooFastChecker.isTooFast()){
            return
        }
        toolbarLayout.toggleVisible()
    }

    override fun onBackPressed() {
        // Drops the shared list and callback so they are not held after this screen closes.
        sCurPreviewData = null
        sMgrPreviewLoadMoreFunction = null
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
        overridePendingTransition(0, R.anim.a3)
    }

    private var curPos = 0
    // Every method reads sCurPreviewData through !!. The list must therefore stay set for as long
    // as the pager can query it.
    private val adapter by lazy {
        object : PagerAdapter() {
            override fun getItemPosition(`object`: Any): Int {
                // Makes notifyDataSetChanged rebuild every page, so removed or appended items show
                // up.
                return PagerAdapter.POSITION_NONE
            }

            override fun isViewFromObject(view: View, `object`: Any): Boolean {
                return view == `object`
            }

            override fun getCount(): Int {
                return sCurPreviewData!!.size
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val contentView = LayoutInflater.from(container.context).inflate(R.layout.picture_image_preview, container, false)
                val photoView = contentView.findViewById<PhotoView>(R.id.preview_image)
                val playView = contentView.findViewById<ImageView>(com.belrelia.mediakit.R.id.iv_play)
                val material = sCurPreviewData!![position]
                val video = isVideo(material.url)
                playView.setVisible(video)
                loadImage(material.url, photoView, R.drawable.ic_placeholder, R.drawable.ic_placeholder){
                    // Decodes with full ARGB_8888 quality instead of a lower-quality format.
                    it.format(DecodeFormat.PREFER_ARGB_8888)
                }
                photoView.setOnViewTapListener(object : OnViewTapListener {
                    override fun onViewTap(view: View, x: Float, y: Float) {
                        toggleTop()
                    }

                })
                playView.setOnClickListener {
                    // Looks the item up again when clicked, using this page's position.
                    openVideo(this@MgrPreviewActivity, sCurPreviewData!!.getSafe(position)!!.url)
                }
                // Inserts the page at child index 0 of the container.
                container.addView(contentView, 0)
                return contentView
            }
        }
    }

    override fun getResId(): Int {
        return R.layout.activity_manager_preview
    }
}
