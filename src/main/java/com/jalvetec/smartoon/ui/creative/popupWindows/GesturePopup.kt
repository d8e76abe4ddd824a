/*
 * Shows a bottom-anchored popup with a four-column grid of hand gesture materials, fetched from
 * the element API, for the current sprite's enter or exit effect, chosen by type. Construction
 * inflates the layout, sets up the grid with the spinner showing, then starts the first load. When
 * data arrives, the list is rebuilt, the spinner is hidden and the grid is shown. Each item is
 * highlighted by comparing it with the hand of the sprite's effect. A tap passes the item and its
 * position to the listener set through onGestureSelected.
 */
package com.jalvetec.smartoon.ui.creative.popupWindows

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.base.GlideApp
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.GestureMaterial
import com.jalvetec.laihuabase.model.isEmpty
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.utils.realUrl
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.creative.fragment.ItemDecoration
import com.jalvetec.smartoon.utils.PageManager
import com.belrelia.simpleadapter.SimpleAdapter
import com.belrelia.simpleadapter.onClick
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_gesture.*

class GesturePopup(private val context: Context, isOpen: Boolean = false, val type: Int) : BasePopupWindows(context), LayoutContainer {

    companion object {
        /**
         * Page size handed to PageManager, which also gets PAGE - 1 (19).
         */
        private const val PAGE = 20
    }

    // Holds only one listener; while it is null, taps still log the event and refresh the grid.
    private var gestureSelectListener: ((GestureMaterial, Int) -> Unit)? = null
    private val api: JalveTecApi.ElementApi by lazy {
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.ElementApi::class.java)
    }
    // Collects the load subscriptions so that dismissing the popup can dispose them all.
    private val compositeDisposable = CompositeDisposable()

    private val pageManager: PageManager<GestureMaterial> by lazy {
        // The loader passes the page start and size to getGesture, plus the size minus one as its
        // third argument.
        PageManager(
                { pageStart, pageSize -> api.getGesture(pageStart, pageSize, pageSize - 1) },
                PAGE, PAGE - 1,
                {
                    // Hides the spinner shown by initRv.
                    containerView.findViewById<ProgressBar>(R.id.pb).setVisible(false)
                },
                { list, _ ->
                    // the back and "none" entries always lead the list
                    dataList.clear()
                    dataList += backGesture
                    dataList += emptyGesture
                    dataList += list
                    // Reveals the grid, which initRv hid while loading.
                    containerView.findViewById<RecyclerView>(R.id.rv).setVisible(true)
                    containerView.findViewById<RecyclerView>(R.id.rv).adapter?.notifyDataSetChanged()
                }
        )
    }

    private val backGesture = GestureMaterial("", "", "", title = getS(R.string.gesture_back) ,position = "0, 0")

    private val emptyGesture = GestureMaterial("", "", "", title = getS(R.string.getsture_none),position = "0, 0")

    private val dataList: ArrayList<GestureMaterial> by lazy { arrayListOf<GestureMaterial>() }

    // Runs after every property above is set, so backGesture, emptyGesture and the adapter exist
    // before the first load result is handled.
    init {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        // The popup is 255 dp tall when isOpen is true, otherwise 155 dp.
        height = ViewUtils.dip2px(if (isOpen) 255f else 155f)
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_gesture, null)
        animationStyle = R.style.bottom_enter
        initRv()
        setOnDismissListener {
            // clear disposes every request still running and keeps the container reusable.
            compositeDisposable.clear()
        }
        // First access to pageManager, made after initRv so its callbacks find the adapter in
        // place.
        compositeDisposable += pageManager.loadData(true)
    }

    // It is the inflated popup layout, so it is valid only after contentView is assigned.
    override val containerView: View
        get() = contentView

    private fun initRv() {
        containerView.findViewById<RecyclerView>(R.id.rv).setVisible(false)
        containerView.findViewById<ProgressBar>(R.id.pb).setVisible(true)
        containerView.findViewById<RecyclerView>(R.id.rv).layoutManager = GridLayoutManager(context, 4)
        containerView.findViewById<RecyclerView>(R.id.rv).addItemDecoration(
                ItemDecoration((ViewUtils.screenWidth - dip2px(300f)) / 4, dip2px(70f) / 4)
        )
        containerView.findViewById<RecyclerView>(R.id.rv).adapter =
                SimpleAdapter(dataList, R.layout.item_gesture) { it, _ ->
                    val pos = adapterPosition
                    this.tv_name.text = it.title
                    // Binding requires a current sprite; !! throws if there is none.
                    val sprite = SceneEntitySetMgr.getCurrentSprite()!!
                    val handEffect = if (type == ValueOf.ElementsAniType.typeIn) sprite.enterEffect else sprite.exitEffect
                    itemView.setBackgroundResource(
                            if ((handEffect?.hand != null || pos != 1) && (handEffect?.hand?.url != it.url_1))
                                R.drawable.item_edit_anim_background_normal
                            else R.drawable.item_edit_anim_background_selected
                    )
                    if (it.isEmpty && pos == 0) {
                        this.iv.setImageResource(R.drawable.ic_hand_back)
                        this.iv.scaleType = ImageView.ScaleType.CENTER
                    } else if (it.isEmpty && pos == 1) {
                        this.iv.setImageResource(R.drawable.icon_editor_handle)
                        this.iv.scaleType = ImageView.ScaleType.CENTER
                    } else {
                        // The scale type is reset because recycled holders may still carry CENTER
                        // from the first two positions.
                        this.iv.scaleType = ImageView.ScaleType.FIT_CENTER
                        GlideApp.with(context).load(it.thumbnailUrl_1?.realUrl()).into(this.iv)
                    }
                }.bindEvent { _ ->
                    onClick(iv) {
                        eventU("material_click_exit_effect_hand")
                        val pos = adapterPosition
                        // Position 0 is the back entry and position 1 is the none entry.
                        gestureSelectListener?.invoke(it, pos)
                        // Rebinds every item, so highlights are recomputed from the sprite's
                        // effect as the listener left it.
                        this@GesturePopup.containerView.findViewById<RecyclerView>(R.id.rv).adapter?.notifyDataSetChanged()
                    }
                }
        // Dismissing also runs the listener set in init, which cancels pending loads.
        containerView.findViewById<ImageView>(R.id.iv_back).setOnClickListener { dismiss() }
    }

    fun onGestureSelected(listener: (GestureMaterial, Int) -> Unit) {
        this.gestureSelectListener = listener
    }
}
