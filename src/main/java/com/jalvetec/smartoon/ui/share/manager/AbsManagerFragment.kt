/*
 * Base for media-material list screens that support a multi-select mode, deletion of the chosen
 * items and a full-screen preview. The mode flag, the preview data and the load-more callback live
 * in top-level variables shared with MgrPreviewActivity. showPicOrVideoPreview fills them before
 * starting that activity, and onActivityResult redraws or reloads afterwards. The selected count
 * goes out through updateSelectedCount after page loads, toggles, adapter-wide changes and
 * successful deletes.
 */
package com.jalvetec.smartoon.ui.share.manager

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.utils.toastS
import com.jalvetec.framework.utils.transformString
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.laihuabase.base.load.AbsRefreshFragment
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.MediaMaterial
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.smartoon.R
import com.orhanobut.logger.Logger
import io.reactivex.disposables.CompositeDisposable

abstract class AbsManagerFragment : AbsRefreshFragment<MediaMaterial>() {


    /**
     * Receives the ids of the chosen items, joined into one string by transformString.
     */
    abstract  fun getDelApi(videoId: String): DataBuilder<*>
    /**
     * Handed to the preview screen; it takes a callback to run when loading finishes.
     */
    protected open var loadMoreFunction: ((() -> Unit) -> Unit)? = null
    var updateSelectedCount: ((Int) -> Unit)? = null
        set(value) {
            // The first non-null value sticks, and later assignments, null included, are ignored.
            if (field == null) {
                field = value
            }
        }
    private val previewCode = 110
    protected val defPageCount = 15
    /**
     * Created on the first delete and disposed in onDestroy.
     */
    private val delDisposables : CompositeDisposable by lazy {
        CompositeDisposable()
    }

    fun notifyChooseStatus() {
        if(rAdapter.data.isEmpty()){
            return
        }
        // Leaving choose mode clears every mark, while entering it keeps the existing marks.
        if(!sIsMgrChooseStatus){
            for (item in rAdapter.data) {
                item.mIsChoose = false
            }
        }
        rAdapter.notifyDataSetChanged()
    }

    fun hasData(): Boolean {
        return rAdapter.data.isValid()
    }

    fun doDel() {
        del(getTotalChooseData())
    }

    private fun getTotalChooseData(): List<MediaMaterial> {
        return rAdapter.data.filter { it.mIsChoose }
    }

    override fun showPage(resultData: ResultData<ArrayList<MediaMaterial>>) {
        super.showPage(resultData)
        if (sIsMgrChooseStatus) {
            updateSelectedCount?.invoke(getTotalChooseData().size)
        }
    }

    protected fun del(list: List<MediaMaterial>){
        val callDelStr =  transformString(list) {
            it.id
        }
        // A blank id string ends the call without any request.
        if(callDelStr.isBlank()){
            return
        }
        Logger.t(TAG).d("videoId $callDelStr : ")
        // Each subscription is registered so that onDestroy can cancel a delete that is still
        // running.
        getDelApi(callDelStr).buildScheduler().doOnSubscribe {
            delDisposables.add(it)
        }.callBack(
            {
                updateSelectedCount?.invoke(0)
                mPresenter.doLoadData(false)
                // every item was deleted
                if (list.size == rAdapter.data.size) {
                    RxBus.getDefault().send(ValueOf.ShareCenter.MUTIPLE_CHOOSE_STATUS)
                }
            },
            {
                toastS(R.string.enjoy_together_del_failed)
            },
            {
                // clear() empties the container but keeps it usable for later deletes, unlike
                // dispose().
                delDisposables.clear()
            }
            )
    }

    protected fun changeItemChoose(pos: Int) {
        // A negative position, such as -1 from a detached holder, is ignored.
        if (pos < 0) {
            return
        }
        getItemData(pos).mIsChoose = !getItemData(pos).mIsChoose
        updateSelectedCount?.invoke(getTotalChooseData().size)
    }

    protected fun showPicOrVideoPreview(d: Int) {
        // Repeated taps within the checker's interval do nothing.
        if (toofastChecker.isTooFast()) {
            return
        }
        sCurPreviewData = null
        // The preview gets its own copy of the list, not the adapter's list.
        sCurPreviewData = ArrayList<MediaMaterial>().apply {
            addAll(rAdapter.data)
        }
        sMgrPreviewLoadMoreFunction = null
        sMgrPreviewLoadMoreFunction = loadMoreFunction
        val intent = Intent(context, MgrPreviewActivity::class.java).apply {
            putExtras(bundleOf(Pair("manager_preview_pos", d)))
        }
        startActivityForResult(intent, previewCode)
        activity?.overridePendingTransition(R.anim.a5, 0)
    }

    override fun init(savedInstanceState: Bundle?) {
        super.init(savedInstanceState)
        // Any adapter-wide refresh recounts the chosen items.
        rAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()
                updateSelectedCount?.invoke(getTotalChooseData().size)
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == previewCode) {
            // In choose mode only a redraw happens, so the marks are kept; otherwise the list is
            // reloaded.
            if (sIsMgrChooseStatus) {
                rAdapter.notifyDataSetChanged()
            } else {
                mPresenter.doLoadData(true)
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // dispose() ends the container for good, since the fragment is going away.
        delDisposables.dispose()
    }

}
