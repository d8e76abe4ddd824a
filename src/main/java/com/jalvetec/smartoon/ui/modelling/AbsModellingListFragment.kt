/*
 * Shows a grid of modelling parts of one part type and sex, loads them through
 * ModellingListPresenter and highlights the part the bound IEditCallback currently holds. The
 * chained setters setSex, setModellingPartType and bindCreativeView must run before init and
 * before any row binds, because init, the adapter callbacks and updateFocus read those fields.
 * init builds the RecyclerView and asks the presenter for data; loadDataSuccess fills mData, which
 * the adapter renders through showItem. Clicks, showFocus and updateFocus all share mPosition and
 * refresh rows with payload-only notifications, so only the focus marker is redrawn.
 */
package com.jalvetec.smartoon.ui.modelling

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.fragment.ItemDecoration
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.common.widget.statelayout.StateLayout
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartData
import com.jalvetec.smartoon.ui.modelling.data.ModellingPartType
import com.jalvetec.smartoon.ui.modelling.data.SexType
import kotlinx.android.synthetic.main.fragment_modelling_layout.view.*
import kotlinx.android.synthetic.main.item_modelling_part.view.*

open class AbsModellingListFragment : BaseFragment<ModellingListPresenter>(), ModellingListPresenter.ModellingListView {

    private val mData = ArrayList<ModellingPartData>()
    private lateinit var mAdapter: AcrobatAdapter<ModellingPartData>
    // lateinit, so reading it before setModellingPartType throws
    // UninitializedPropertyAccessException; init and insertPlaceHolderData both read it.
    private lateinit var mModellingPartType: ModellingPartType
    private var mSexType: SexType = SexType.MALE
    fun setSex(sex: SexType): AbsModellingListFragment {
        mSexType = sex
        return this
    }

    fun setModellingPartType(t: ModellingPartType): AbsModellingListFragment {
        mModellingPartType = t
        return this
    }

    // Used by every row bind, by clicks and by updateFocus, so it must be bound before the first
    // data arrives.
    lateinit var mEditView: IEditCallback
    fun bindCreativeView(editView: IEditCallback): AbsModellingListFragment {
        mEditView = editView
        return this
    }

    override fun initFragmentConfig(fragmentConfig: BaseFragment.FragmentConfig) {
        super.initFragmentConfig(fragmentConfig)
        // The base fragment's RxBus handling is turned off here, while onCreate and onDestroy
        // register and unregister this fragment themselves, keeping the two calls paired.
        fragmentConfig.setApplyRxBus(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RxBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        RxBus.getDefault().unregister(this)
    }

    // Index in mData of the highlighted row, or -1 for none; a click sets it, binding a selected
    // row in showFocus sets it, and updateFocus moves it.
    var mPosition = -1
    private var mViewCreatedListener:((view:View)->Unit)?=null

    fun setOnViewCreatedListener(listener:((view:View)->Unit)?){
        mViewCreatedListener=listener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mViewCreatedListener?.invoke(view)
    }

    override fun init(savedInstanceState: Bundle?) {
        // context!! throws if the fragment is not attached when init runs.
        mPresenter = ModellingListPresenter(context!!, this)
        requireView().findViewById<StateLayout>(R.id.state_layout).setLoadingRes(R.layout.editor_loading_layout)
        requireView().apply {
            material_rv.layoutManager = getLayoutManager()
            material_rv.addItemDecoration(ItemDecoration(getDividerWidth(), getDividerHeight(), false))
            mAdapter = getAdapter()
            material_rv.adapter = mAdapter
        }
        // Runs after mAdapter is assigned, so loadDataSuccess can always use the adapter.
        mPresenter.loadData(mSexType, mModellingPartType)
    }

    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)
        // When the fragment becomes visible and toofastChecker.isTooFast(500) reports true, the
        // refresh is skipped; becoming hidden always reaches updateFocus.
        if (isVisibleToUser && toofastChecker.isTooFast(500)) {
            return
        }
        updateFocus()
    }

    override fun loadDataSuccess(data: List<ModellingPartData>) {
        requireView().state_layout.removeAllViews()
        mData.clear()
        // The placeholder is added only for a non-empty result, so an empty load leaves the list
        // empty; for example, five glasses give six rows, with row 0 having an empty fileName.
        if (data.isNotEmpty()) {
            insertPlaceHolderData(mData)
        }
        mData.addAll(data.filterNotNull())
        mAdapter.setData(mData)
        mAdapter.notifyDataSetChanged()
    }

    override fun loadDataFailure(throwable: Throwable) {
        requireView().state_layout.showEmptyView()
    }

    open fun getLayoutManager(): RecyclerView.LayoutManager {
        return GridLayoutManager(context, 4)
    }

    open fun getDividerHeight() = getDividerWidth()

    // For example, a 1080 px wide screen at density 3 has 280 dp = 840 px, so the gap is (1080 -
    // 840) / 4 = 60 px. getDividerHeight reuses this value.
    open fun getDividerWidth() = (ViewUtils.screenWidth - dip2px(280F)) / 4

    open fun getAdapter(): AcrobatAdapter<ModellingPartData> {
        return AcrobatAdapter {
            itemDSL {
                resId(R.layout.item_modelling_part)
                showItem { d, p, v -> this@AbsModellingListFragment.showItem(d, p, v) }
                // Payload notifications from clicks and updateFocus reach this callback, which
                // redraws only the focus state and leaves the image as it is.
                showItemPayload { d, p, v, _ ->
                    showFocus(d, p, v)
                }
                onClick { d, p ->
                    val prePosition = mPosition
                    // prePosition is captured first so both the new row and the old row are
                    // refreshed; tapping the empty-fileName placeholder clears the highlight but
                    // still passes the placeholder to setPart.
                    mPosition = if (d.fileName.isEmpty()) -1 else p
                    if (mPosition != -1) mAdapter.notifyItemChanged(mPosition, 1)
                    if (prePosition != -1) mAdapter.notifyItemChanged(prePosition, 1)
                    mEditView.setPart(d)
                }
            }
        }
    }

    open fun getEmptyResLayoutId(): Int {
        return 0
    }

    // Glasses lists start with an empty entry that stands for "none"
    open fun insertPlaceHolderData(data: MutableList<ModellingPartData>) {
        // Only the GLASSES type gets the empty first entry; the other types start directly with
        // the loaded parts.
        if (mModellingPartType == ModellingPartType.GLASSES) {
            data.add(ModellingPartData(mSexType.value, mModellingPartType.partName, ""))
        }
    }

    override fun getResId(): Int {
        return R.layout.fragment_modelling_layout
    }

    private fun notifyDataChange() {
        if (::mAdapter.isInitialized) {
            mAdapter.notifyDataSetChanged()
        }
    }

    fun tryShowEmptyView() {
        // Does nothing before init has created the adapter; afterwards it shows the empty view
        // only when no rows are present.
        if (::mAdapter.isInitialized) {
            if (mAdapter.itemCount <= 0) {
                requireView().findViewById<StateLayout>(R.id.state_layout).showEmptyView()
            }
        }
    }

    open fun showItem(data: ModellingPartData, postion: Int, view: View) {
        showFocus(data, postion, view)
        showBaseItem(data, postion, view)
    }

    fun showFocus(data: ModellingPartData, postion: Int, view: View) {
        // The placeholder never shows focus and always shows the "none" background.
        if (data.fileName.isEmpty()) {
            view.iv_focus.setVisible(false)
            view.iv_image.setBackgroundResource(R.drawable.bg_modelling_part_none)
        } else {
            // Binding a row that matches the current selection also moves mPosition to that row,
            // so the stored index follows whatever row binds as selected.
            if (isSelected(mEditView, data)) {
                view.iv_focus.setVisible(true)
                mPosition = postion
            } else {
                view.iv_focus.setVisible(false)
            }
        }
    }

    private fun isSelected(iEditCallback: IEditCallback, data: ModellingPartData): Boolean {
        // The selection is looked up by the row's partName; if that key is missing, info is null
        // and the comparison is false.
        val info = iEditCallback.getModellingData()[data.partName]
        return info?.fileName == data.fileName
    }

    private fun showBaseItem(data: ModellingPartData, postion: Int, view: View) {
        if (data.fileName.isEmpty()) {
            // Resource 0 leaves no drawable, so a recycled view does not keep an earlier
            // thumbnail.
            view.iv_image.setImageResource(0)
            view.iv_image.setBackgroundResource(R.drawable.bg_modelling_part_none)
        } else {
            view.iv_image.scaleType = ImageView.ScaleType.FIT_CENTER
            // Removes the "none" background that a recycled placeholder view may still carry.
            view.iv_image.setBackgroundResource(0)
            context.loadImage(getImageUrl(data), view.iv_image,
                R.drawable.template_placeholder, R.drawable.template_placeholder, true)
        }
    }

    // A variant of showBaseItem that rounds the image with a 4F corner and a tint, and does not
    // clear the background.
    fun showExtendItem(data: ModellingPartData, postion: Int, view: View) {
        if (data.fileName.isEmpty()) {
            view.iv_image.setImageResource(0)
            view.iv_image.setBackgroundResource(R.drawable.bg_modelling_part_none)
        } else {
            view.iv_image.round(4F, Color.parseColor("#ffe5d9"))
            view.iv_image.scaleType = ImageView.ScaleType.FIT_CENTER
            context.loadImage(getImageUrl(data), view.iv_image,
                R.drawable.template_placeholder, R.drawable.template_placeholder, true)
        }
    }

    private fun getImageUrl(data: ModellingPartData): String {
        return "file:///android_asset/modelling/" + (if (data.sex == SexType.MALE.value) "male" else "female") + "/thumbnail/" + data.partName + "/" + data.fileName + ".png"
    }

    open fun updateFocus() {
        val editView = mEditView
        // Runs only while a row is highlighted. The first row's partName is used as the key, since
        // every row in this list is loaded for the same part type.
        if (mData.isNotEmpty() && mPosition != -1) {
            var tempIndex = -1
            if (editView.getModellingData()[mData[0].partName] != null) {
                val data = editView.getModellingData()[mData[0].partName]
                tempIndex = mData.indexOfFirst { it.fileName == data?.fileName }
                // If the selected file is not in the list, tempIndex stays -1 and nothing is
                // refreshed.
                if (tempIndex != -1 && tempIndex != mPosition) {
                    val preTemp = mPosition
                    mPosition = tempIndex
                    mAdapter.notifyItemChanged(preTemp, 1)
                    mAdapter.notifyItemChanged(mPosition, 1)
                }
            } else {
                // With no selection for this part, the current row is rebound, and showFocus then
                // hides its marker because isSelected fails.
                mAdapter.notifyItemChanged(mPosition, 1)
            }
        }
    }
}
