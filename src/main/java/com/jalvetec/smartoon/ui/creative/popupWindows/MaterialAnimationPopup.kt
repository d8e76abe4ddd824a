/*
 * Shows a bottom popup with a horizontal list of entry or exit animation choices for one creative
 * element. It marks the choice already stored on that element's sprite and reports a tap through a
 * callback. Construction builds both option lists from the sprite's current effects, inflates the
 * layout, binds the list, fills it for the current type and starts a guide overlay. While the
 * guide is shown, a mask covers the popup and eats touches, and dismissing the popup removes the
 * guide. A row click animates that row's gesture view, moves the selection to the tapped item and
 * passes the item id and type to the listener.
 */
package com.jalvetec.smartoon.ui.creative.popupWindows

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.guide.NewbieGuide
import com.android.guide.core.Controller
import com.android.guide.listener.OnGuideChangedListener
import com.android.guide.model.GuidePage
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.widget.CreativeElementView
import com.jalvetec.smartoon.R
import com.belrelia.simpleadapter.SimpleAdapter

import kotlinx.android.extensions.LayoutContainer

/**
 * type picks the list: 0 shows the entry effects and any other value shows the exit effects. It is
 * also passed back unchanged as the flag of the choose callback.
 */
class MaterialAnimationPopup constructor(
    private val context: Context, private val materialView: CreativeElementView, private var type: Int = 0
) : BasePopupWindows(context), View.OnClickListener {

    var view: View
    var myRecyclerView: RecyclerView
    /**
     * Backing list handed to the adapter; switchTable refills it in place rather than replacing
     * it.
     */
    var mDataset: ArrayList<Item>
    /**
     * Set through onChoose and null until then; taps still update the selection but report
     * nothing.
     */
    private var onChooseType: ((type: String, flag: Int) -> Unit)? = null
    /**
     * Both option lists share their Item objects with mDataset, because addAll copies references,
     * so selection changes made through mDataset also land here.
     */
    lateinit var mEnterDataset: ArrayList<Item>
    lateinit var mExitDataset: ArrayList<Item>
    lateinit var mAddGestureView: View
    lateinit var maskView: View
    /**
     * Assigned in showMaterialAnimationGuide during init; the dismiss listener and canGoBack both
     * call remove on it.
     */
    lateinit var guideControll: Controller

    init {
        mDataset = arrayListOf()
        initDataset()
        width = ViewGroup.LayoutParams.MATCH_PARENT
        // Full screen width with a fixed height of 155dp converted to pixels.
        height = ViewUtils.dip2px(155f)
        view = LayoutInflater.from(context).inflate(R.layout.window_material_animation, null)
        contentView = view
        myRecyclerView = view.findViewById(R.id.rv_material_ani_list)
        animationStyle = R.style.bottom_enter
        maskView = view.findViewById(R.id.maskView)
        // The mask swallows all touches while it is visible
        maskView.setOnTouchListener { _, _ ->
            true
        }
        // Order matters: initDataset needs only materialView, but switchTable uses myRecyclerView
        // and its adapter, so it must follow initRecyclerView.
        initRecyclerView()
        switchTable()
        // guideControll is assigned here, so the dismiss listener below depends on this call
        // having run first.
        showMaterialAnimationGuide()
        setOnDismissListener {
            guideControll.remove()
        }
    }

    private fun showMaterialAnimationGuide() {
        val page = GuidePage.newInstance().setLayoutRes(R.layout.guide_creative_page_tab_layout)
        guideControll =
            NewbieGuide.with(context as Activity).setLabel("element_anim_label").alwaysShow(false)
                .setOnGuideChangedListener(object : OnGuideChangedListener {
                    // The mask mirrors the guide: it is visible while the guide is shown, so rows
                    // can't be tapped underneath, and hidden once the guide is removed.
                    override fun onShowed(controller: Controller?) {
                        maskView.visibility = View.VISIBLE
                    }

                    override fun onRemoved(controller: Controller?) {
                        maskView.visibility = View.GONE
                    }
                }).addGuidePage(page).build()
        guideControll.show()
    }

    /**
     * Hides the mask unconditionally, then returns true only when the controller is initialized
     * and its remove() call returned false.
     */
    fun canGoBack(): Boolean {
        maskView.visibility = View.GONE
        return this::guideControll.isInitialized and !guideControll.remove()
    }

    /**
     * Builds the entry list of six items and the exit list of five, each with the none item
     * preselected, then overrides the selection from the sprite's saved effect types.
     */
    fun initDataset() {
        mEnterDataset = arrayListOf(
            Item(
                ValueOf.ElementsAniType.none,
                R.drawable.ic_material_ani_none,
                R.drawable.ic_material_ani_none_selected,
                "无动作",
                true
            ),
            Item(
                ValueOf.ElementsAniType.leftIn,
                R.drawable.ic_material_ani_left,
                R.drawable.ic_material_ani_left_selected,
                "左移入",
                false
            ),
            Item(
                ValueOf.ElementsAniType.upIn,
                R.drawable.ic_material_ani_up,
                R.drawable.ic_material_ani_up_selected,
                "上移入",
                false
            ),
            Item(
                ValueOf.ElementsAniType.write,
                R.drawable.ic_material_ani_hand,
                R.drawable.ic_material_ani_hand_selected,
                "手绘",
                false
            ),
            Item(
                ValueOf.ElementsAniType.rightIn,
                R.drawable.ic_material_ani_right,
                R.drawable.ic_material_ani_right_slected,
                "右移入",
                false
            ),
            Item(
                ValueOf.ElementsAniType.bottomIn,
                R.drawable.ic_material_ani_bottom,
                R.drawable.ic_material_ani_bottom_selected,
                "下移入",
                false
            )
        )
        mExitDataset = arrayListOf(
            Item(
                ValueOf.ElementsAniType.none,
                R.drawable.ic_material_ani_none,
                R.drawable.ic_material_ani_none_selected,
                "无动作",
                true
            ),
            Item(
                ValueOf.ElementsAniType.leftOut,
                R.drawable.ic_material_ani_right,
                R.drawable.ic_material_ani_right_slected,
                "左移出",
                false
            ),
            Item(
                ValueOf.ElementsAniType.upOut,
                R.drawable.ic_material_ani_bottom,
                R.drawable.ic_material_ani_bottom_selected,
                "上移出",
                false
            ),
            Item(
                ValueOf.ElementsAniType.rightOut,
                R.drawable.ic_material_ani_left,
                R.drawable.ic_material_ani_left_selected,
                "右移出",
                false
            ),
            Item(
                ValueOf.ElementsAniType.bottomOut,
                R.drawable.ic_material_ani_up,
                R.drawable.ic_material_ani_up_selected,
                "下移出",
                false
            )
        )

        // When the sprite has an entry effect type, only the item whose id equals it stays
        // selected. For example, a saved leftIn selects leftIn and clears none. A type matching no
        // id leaves every item unselected, and a null type or null sprite keeps the default.
        mEnterDataset.forEach {
            val value = materialView.mSprite?.enterEffect?.type
            value?.let { item ->
                it.isSelected = (item == it.id)
            }
        }
        // Same rule for the exit list, driven by the sprite's exit effect type.
        mExitDataset.forEach {
            val value = materialView.mSprite?.exitEffect?.type
            value?.let { item ->
                it.isSelected = (item == it.id)
            }
        }
        // Seeds mDataset with the entry list; switchTable later clears it and loads the list
        // matching type.
        mDataset.addAll(mEnterDataset)
    }

    fun initRecyclerView() {
        myRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // The binder runs with the view holder as receiver on every bind. It wires the click,
        // stores the gesture view and id as tags, and paints the icon from the item's selection
        // state.
        myRecyclerView.adapter = SimpleAdapter<MaterialAnimationPopup.Item>(
            mDataset,
            R.layout.layout_material_animation_item
        ) { data, _ ->
            val holder = this
            holder.containerView.findViewById<ConstraintLayout>(R.id.layout_material_animation_parent).setOnClickListener(
                this@MaterialAnimationPopup
            )
            // mAddGestureView points at whichever row was bound last; each row also keeps its own
            // gesture view as a keyed tag, so onClick animates the clicked row's view.
            mAddGestureView = holder.containerView.findViewById(R.id.view_add_gesture)
            // Negates the gesture view's current y each time the row is bound, so a rebind of the
            // same view flips the sign again.
            mAddGestureView.y = -mAddGestureView.y
            holder.containerView.findViewById<ConstraintLayout>(R.id.layout_material_animation_parent)
                .setTag(R.id.view_add_gesture, mAddGestureView)
            // The plain tag carries the item id, which onClick reads back as a String to set the
            // selection and report the choice.
            holder.containerView.findViewById<ConstraintLayout>(R.id.layout_material_animation_parent).tag =
                data.id as Any
            holder.containerView.findViewById<TextView>(R.id.tv_material_ani_label).text = data.label
            // For lottie sprites the write option is disabled and dimmed to 30% opacity. Every
            // other row is set back to enabled at full opacity, since a recycled row may still
            // carry the disabled state.
            if (materialView.mSprite?.type == ValueOf.ElementsType.lottie && data.id == ValueOf.ElementsAniType.write) {
                holder.containerView.findViewById<ConstraintLayout>(R.id.layout_material_animation_parent)
                    .isEnabled = false
                holder.containerView.findViewById<ConstraintLayout>(R.id.layout_material_animation_parent)
                    .alpha = 0.3f
            } else {
                holder.containerView.findViewById<ConstraintLayout>(R.id.layout_material_animation_parent)
                    .isEnabled = true
                holder.containerView.findViewById<ConstraintLayout>(R.id.layout_material_animation_parent)
                    .alpha = 1f
            }
            // Selected items show selectResId and all others show noneResId, so a rebind after a
            // selection change swaps the icons.
            if (data.isSelected) {
                holder.containerView.findViewById<ImageView>(R.id.iv_material_ani_icon)
                    .setImageResource(data.selectResId)
            } else {
                holder.containerView.findViewById<ImageView>(R.id.iv_material_ani_icon)
                    .setImageResource(
                        data.noneResId
                    )
            }
        }
    }

    /**
     * Refills mDataset from the list that type selects and asks the adapter to rebind every row.
     */
    fun switchTable() {
        mDataset.clear()
        if (type == 0) {
            mDataset.addAll(mEnterDataset)
        } else {
            mDataset.addAll(mExitDataset)
        }
        myRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Stores the listener that receives the chosen id and the type flag; a later call replaces the
     * earlier listener.
     */
    fun onChoose(listener: (type: String, flag: Int) -> Unit) {
        onChooseType = listener
    }

    /**
     * Only row parent layouts are given this listener in the binder, so only their id is handled.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.layout_material_animation_parent -> {
                val gestureView = v.getTag(R.id.view_add_gesture) as View
                // Moves the gesture view by its own height away from its current side. With height
                // 40 and y 0 it animates to translationY -40, and with a negative y to +40.
                // translationY sets an absolute target, so repeated taps aim at the same offset.
                val distance: Int = if (gestureView.y >= 0) -gestureView.height else gestureView.height
                gestureView.animate().withStartAction {
                    gestureView.visibility = View.VISIBLE
                }.translationY(distance.toFloat()).setDuration(500).start()
                val chosenId = v.tag as String
                // Makes the selection single: the tapped id becomes the only selected item in the
                // shown list, then all rows rebind.
                mDataset.forEach { it.isSelected = (it.id == chosenId) }
                myRecyclerView.adapter?.notifyDataSetChanged()
                onChooseType?.invoke(chosenId, type)
            }
        }
    }

    /**
     * One option row. id is compared with the sprite's effect type and sent to the listener, the
     * two drawables are the unselected and selected icons, and isSelected is mutable so the
     * selection can move.
     */
    data class Item(
        val id: String,
        val noneResId: Int,
        val selectResId: Int,
        val label:
        String,
        var isSelected: Boolean
    )
}
