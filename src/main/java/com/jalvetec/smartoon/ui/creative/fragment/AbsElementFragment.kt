/*
 * Base for the creative editor's element list fragments. It supplies the layout id and holds the
 * element file type and edit callback, both set through chaining setters. It also wires
 * pull-to-refresh to post a bus event rather than reload anything itself, and gives subclasses a
 * no-op notifyDataChange hook to override.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.os.Bundle

import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.constants.ValueOf.ElementFileType
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.widget.refreshlayout.SmartRefreshLayout
import com.jalvetec.laihuabase.widget.refreshlayout.api.RefreshLayout
import com.jalvetec.laihuabase.widget.refreshlayout.listener.OnRefreshListener
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.edit.IEditCallback

abstract class AbsElementFragment : BaseFragment<BasePresenter>(){
    /**
     * Read by getResId, so a subclass must change it before the layout is inflated for the change
     * to take effect.
     */
    protected var resID: Int = R.layout.fragment_material
    override fun getResId(): Int {
        return resID
    }
    lateinit var fileType: ElementFileType
    /**
     * Returns this so the setters can be chained. Because fileType is lateinit, reading it before
     * this call throws.
     */
    fun setFileType(t: ElementFileType):AbsElementFragment{
        this.fileType = t
        return this
    }

    /**
     * Also lateinit, so bindCreativeView must run before any subclass uses it.
     */
    protected lateinit var iCreativeView : IEditCallback
    fun bindCreativeView(iCreativeView: IEditCallback):AbsElementFragment{
        this.iCreativeView = iCreativeView
        return this
    }

    override fun init(savedInstanceState: Bundle?) {
        requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).setOnRefreshListener(object : OnRefreshListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // The refresh indicator is closed at once with no delay. It does not wait for
                // whoever handles the bus event.
                RxBus.getDefault().send(513)
                requireView().findViewById<SmartRefreshLayout>(R.id.refresh_layout).finishRefresh(0)
            }
        })
    }


     open fun notifyDataChange(){}

    fun collectionEvent(type: String, id: String) {
        // Both arguments are ignored; only the fixed event name is recorded.
        eventU("create_dblclick_collect")
    }

    fun materialUseEvent(id: String) {

    }
}
