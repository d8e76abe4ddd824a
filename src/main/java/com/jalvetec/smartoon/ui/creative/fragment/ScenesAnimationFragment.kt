/*
 * Shows a full-screen dialog for picking a scene transition effect for a TransformEffect from a
 * four-column grid. newInstance hands in the effect and a listener. init builds the item list,
 * marks the entry whose id equals effect.type and binds the list through an AcrobatAdapter.
 * Pressing a cell sends a true payload that plays that cell's preview GIF, and lifting or
 * cancelling the touch sends false to hide it. Tapping a cell writes the item's id into
 * effect.type, calls onAnimationSet and closes the dialog; VIP items go through doActionWithVip
 * first.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.framework.utils.function.computeHeightWithW
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.drawable
import com.jalvetec.framework.utils.function.event
import com.jalvetec.framework.utils.function.getSelectedDrawable
import com.jalvetec.framework.utils.function.RoundDrawable
import com.jalvetec.imgselector.decoration.DividerGrid
import com.jalvetec.laihuabase.base.BaseDialogFragment
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.model.TransformEffect
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.common.setVisibleOrInvisible
import com.jalvetec.smartoon.ui.vip.VIPMgr
import com.jalvetec.smartoon.ui.vip.doActionWithVip

class ScenesAnimationFragment : BaseDialogFragment(), View.OnClickListener {

    companion object {

        /**
         * Both values are set only as fields, not as arguments, so they belong to this instance
         * alone; init checks for the case where they are missing.
         */
        fun newInstance(effect: TransformEffect, listener: ISceneAnimationListener): ScenesAnimationFragment {
            return ScenesAnimationFragment().apply {
                this.effect = effect
                this.listener = listener
            }
        }
    }

    private lateinit var listener: ISceneAnimationListener
    private lateinit var effect: TransformEffect
    private lateinit var mRecycler: RecyclerView
    private lateinit var mDataSet: ArrayList<Item>
    /**
     * Preview GIFs indexed by grid position: entry i belongs to mDataSet item i, so both lists
     * must keep the same order and length (16 each). The list is built on the first preview.
     */
    private val gifIds: ArrayList<Int> by lazy {
        arrayListOf<Int>().apply {
            // index 0 ("no effect") is never previewed
            add(R.drawable.ic_scenes_ani_top_show)
            add(R.drawable.ic_scenes_ani_top_show)
            add(R.drawable.ic_scenes_ani_bottom_show)
            add(R.drawable.ic_scenes_ani_left_show)
            add(R.drawable.ic_scenes_ani_right_show)
            add(R.drawable.ic_scenes_ani_fade_in_show)
            add(R.drawable.ic_scenes_ani_zoom_out_show)
            add(R.drawable.ic_scenes_ani_zoom_in_show)
            add(R.drawable.ic_scenes_ani_white_tumo_show)
            add(R.drawable.ic_scenes_ani_hor_slip_show)
            add(R.drawable.ic_scenes_ani_boom_show)
            add(R.drawable.ic_scenes_ani_spiralz_show)
            add(R.drawable.ic_scenes_ani_roller_show)
            add(R.drawable.ic_scenes_ani_hands_show)
            add(R.drawable.ic_scenes_ani_clap_board_show)
            add(R.drawable.ic_scenes_ani_pull_down_show)
        }
    }

    /**
     * Asks the dialog builder to hide the system UI while this dialog is shown.
     */
    override fun initFragmentConfig(fragmentConfig: DialogFragmentConfig) {
        builder.setHideSystemUI(true)
    }

    /**
     * The data set must exist before the adapter is built, because setData receives mDataSet and
     * the click handlers index into it by adapter position.
     */
    override fun init(savedInstanceState: Bundle?) {
        // A copy recreated by the system has no effect or listener, so it closes itself.
        if (!::effect.isInitialized || !::listener.isInitialized) {
            dismissAllowingStateLoss()
            return
        }
        initDataSet()
        // Tapping the mask around the grid closes the dialog through onClick.
        requireView().findViewById<ConstraintLayout>(R.id.popup_scenes_mask).setOnClickListener(this)
        mRecycler = requireView().findViewById<RecyclerView>(R.id.rv_scenes_list_animation).apply {
            // Four columns with 22dp gaps; the column count given to DividerGrid matches the
            // GridLayoutManager span.
            layoutManager = GridLayoutManager(requireContext(), 4)
            val space = dip2px(22f)
            addItemDecoration(DividerGrid(space, false, 4))
            val withViewHolder = AcrobatAdapter<Item> {
                itemDSL {
                    resId(R.layout.layout_scenes_animation_item)
                    // Full bind: the label gets the item icon drawn above it, the selection
                    // background is shown or made invisible from isSelect, and the VIP badge
                    // appears only for VIP items.
                    showItem { item, position, itemView ->
                        itemView.findViewById<TextView>(R.id.tv_scenes_list_animation_text).text = item.text
                        itemView.findViewById<TextView>(R.id.tv_scenes_list_animation_text).drawable { drawable ->
                            drawable.drawTop(item.resId)
                        }
                        itemView.findViewById<View>(R.id.v_scenes_list_animation_bg).setVisibleOrInvisible(item.isSelect)
                        if (item.isVip) {
                            itemView.findViewById<ImageView>(R.id.iv_vip).setVisible(true)
                        } else {
                            itemView.findViewById<ImageView>(R.id.iv_vip).setVisible(false)
                        }
                    }
                    // Partial bind for the Boolean payloads sent by the touch callbacks below.
                    // True shows the GIF for this position. False passes -1, which getOrNull turns
                    // into null, so releasing cell 4 only hides the preview and loads nothing.
                    showItemPayload { item, position, itemView, payloads ->
                        if (payloads[0] is Boolean) {
                            val boolean = payloads[0] as Boolean
                            showGif(if (boolean) position else -1, boolean)
                            // The press state is mirrored into isSelected of the cell background
                            // set up in onViewCreate.
                            itemView.findViewById<View>(R.id.item_scenes_list_animation_bg).isSelected = boolean
                        }
                    }
                    onViewCreate { parent, itemView, holder ->
                        itemView.computeHeightWithW(1f)
                        // Cell background: a 5dp rounded drawable, with a second, darker rounded
                        // drawable passed to getSelectedDrawable; the payload bind switches the
                        // view's isSelected.
                        itemView.findViewById<View>(R.id.item_scenes_list_animation_bg).background = RoundDrawable(
                            dip2px(5f),
                            "#f6f6f6".parseColor()).build()
                            .getSelectedDrawable(
                                RoundDrawable(dip2px(5f),
                                    "#e0e0e0".parseColor()).build())
                        itemView.event({
                            // adapterPosition is -1 while the holder has no position in the
                            // adapter; such taps are ignored.
                            if (holder.adapterPosition < 0) {
                                return@event
                            }
                            // VIP items select and close only from the callback given to
                            // doActionWithVip; other items select and close at once.
                            if (mDataSet[holder.adapterPosition].isVip) {
                                doActionWithVip(VIPMgr.FEATURE.FEATURE_TRANSFER_ANIM,
                                    ValueOf.VipRequestCode.SCENCE_TRANSITION, childFragmentManager,
                                    "ScenesAnimation", "转场动画列表", true, true, {
                                        doClickAction(holder.adapterPosition)
                                        dismiss()
                                    })
                            } else {
                                doClickAction(holder.adapterPosition)
                                dismiss()
                            }
                        }, null, {
                            // Position 0 is the no-effect entry, which has no preview, so pressing
                            // it never shows a GIF.
                            if (holder.adapterPosition > 0) {
                                mRecycler.adapter?.notifyItemChanged(holder.adapterPosition, true)
                            }
                        }, {
                            if (holder.adapterPosition > 0) {
                                // Only the end of a gesture hides the preview; other touch actions
                                // send no payload, so the GIF keeps playing.
                                if (it.action == MotionEvent.ACTION_CANCEL || it.action == MotionEvent.ACTION_UP) {
                                    if (holder.adapterPosition >= 0) {
                                        mRecycler.adapter?.notifyItemChanged(holder.adapterPosition, false)
                                    }
                                }
                            }
                        })
                    }
                }
            }.setData(mDataSet)
            adapter = withViewHolder
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back closes with dismissAllowingStateLoss, which does not throw if the fragment state
        // was already saved.
        return object : Dialog(requireActivity(), theme) {
            override fun onBackPressed() {
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onClick(v: View?) {
        // Only the mask registers this fragment as its click listener, so the id check picks out
        // that one view.
        if (v!!.id == R.id.popup_scenes_mask) {
            dismiss()
        }
    }

    /**
     * Shows or hides the preview image, then loads the GIF for the position when gifIds has one.
     * The Glide request's return value is not used, so that lint check is suppressed.
     */
    @SuppressLint("CheckResult")
    fun showGif(position: Int, isShow: Boolean) {
        requireView().findViewById<ImageView>(R.id.iv_scenes_anim_show).setVisibleOrInvisible(isShow)
        gifIds.getOrNull(position)?.let {
            Glide.with(requireContext()).asGif().load(it)
                .into(requireView().findViewById<ImageView>(R.id.iv_scenes_anim_show))
        }
    }

    /**
     * One grid entry. id is the transition type copied into effect.type, and resId is the icon
     * drawn above the label. isSelect and isVip are mutable and are read on every full bind.
     */
    class Item(
        val id: String,
        val resId: Int,
        val selectResId: Int = -1,
        val text: String,
        var isSelect: Boolean,
        var isVip: Boolean) {

        /**
         * Shorter constructor that fills selectResId with -1.
         */
        constructor(id: String, resId: Int, text: String, isSelect: Boolean, isVip: Boolean) :
            this(id, resId, -1, text, isSelect, isVip)
    }

    /**
     * Builds the 16 entries in display order, which must match gifIds. The isSelect flags passed
     * here are replaced afterwards by comparing each id with effect.type, so if effect.type
     * matches no id, no entry is selected, not even no effect.
     */
    private fun initDataSet() {
        mDataSet = arrayListOf<Item>().apply {
            add(Item(ValueOf.TransformType.none, R.drawable.ic_scenes_ani_none, ViewUtils.getString(R.string.no_effect),
                isSelect = true,
                isVip = false))
            add(Item(ValueOf.TransformType.upIn, R.drawable.ic_scenes_ani_top, ViewUtils.getString(R.string.up_in),
                isSelect = false,
                isVip = false))
            add(Item(ValueOf.TransformType.bottomIn, R.drawable.ic_scenes_ani_bottom,
                ViewUtils.getString(R.string.down_in),
                isSelect = false,
                isVip = false))
            add(Item(ValueOf.TransformType.leftIn, R.drawable.ic_scenes_ani_left, ViewUtils.getString(R.string.left_in),
                isSelect = false,
                isVip = false))
            add(Item(ValueOf.TransformType.rightIn, R.drawable.ic_scenes_ani_right,
                ViewUtils.getString(R.string.right_in),
                isSelect = false,
                isVip = false))
            add(Item(ValueOf.TransformType.fadeIn, R.drawable.ic_scenes_ani_fade_in,
                ViewUtils.getString(R.string.fade_in_out),
                isSelect = false,
                isVip = false))
            add(Item(ValueOf.TransformType.zoomOut, R.drawable.ic_scenes_ani_zoom_out, ViewUtils.getString(R.string.shrink),
                isSelect = false,
                isVip = false))
            add(Item(ValueOf.TransformType.zoomIn, R.drawable.ic_scenes_ani_zoom_in, ViewUtils.getString(R.string.grow),
                isSelect = false,
                isVip = false))
            add(Item(ValueOf.TransformType.whiteColorSmear, R.drawable.ic_scenes_ani_white_tumo,
                ViewUtils.getString(R.string.white_paint),
                isSelect = false,
                isVip = false))
            add(Item(ValueOf.TransformType.swipe, R.drawable.ic_scenes_ani_hor_slip, ViewUtils.getString(R.string.slide),
                isSelect = false,
                isVip = false))
            add(Item(ValueOf.TransformType.poof, R.drawable.ic_scenes_ani_boom, ViewUtils.getString(R.string.pop),
                isSelect = false,
                isVip = false))
            // This and every later entry is VIP-only and shows the badge.
            add(Item(ValueOf.TransformType.spiralz, R.drawable.ic_scenes_ani_spiralz, ViewUtils.getString(R.string.grey_spin),
                isSelect = false,
                isVip = true))
            add(Item(ValueOf.TransformType.roller, R.drawable.ic_scenes_ani_roller, ViewUtils.getString(R.string.rolling_brush),
                isSelect = false,
                isVip = true))
            add(Item(ValueOf.TransformType.hands, R.drawable.ic_scenes_ani_hands, ViewUtils.getString(R.string.hand_down),
                isSelect = false,
                isVip = true))
            add(Item(ValueOf.TransformType.clipboard, R.drawable.ic_scenes_ani_clap_board,
                ViewUtils.getString(R.string.clapperboard),
                isSelect = false,
                isVip = true))
            add(Item(ValueOf.TransformType.pullDown, R.drawable.ic_scenes_ani_pull_down,
                ViewUtils.getString(R.string.curtain_down),
                isSelect = false,
                isVip = true))
        }
        // Example: if effect.type equals ValueOf.TransformType.fadeIn, entry 5 is selected and the
        // default selection on entry 0 is cleared.
        mDataSet.forEach { item ->
            item.isSelect = item.id == effect.type
        }
    }

    /**
     * Selects by id, not by index: every item sharing the id at position is marked, and
     * effect.type ends up as that id, so position 3 writes leftIn. The changed effect goes to the
     * listener before the whole grid is rebound to redraw the selection; callers close the dialog
     * afterwards.
     */
    fun doClickAction(position: Int) {
        val selectId = mDataSet[position].id
        mDataSet.forEach { item ->
            item.isSelect = selectId == item.id
            if (item.isSelect) {
                effect.type = item.id
            }
        }
        listener.onAnimationSet(effect)
        mRecycler.adapter?.notifyDataSetChanged()
    }


    /**
     * Layout resource used for this dialog.
     */
    override fun getResId(): Int {
        return R.layout.fragment_scenes_animation
    }

    /**
     * Receives the same TransformEffect given to newInstance, with its type already updated.
     */
    interface ISceneAnimationListener {
        fun onAnimationSet(effect: TransformEffect)
    }


}
