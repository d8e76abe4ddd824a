/*
 * Shows a four-column grid of animation choices for the sprite being edited, and applies the
 * picked one as that sprite's enter or exit effect, depending on the subclass's type. Items from
 * the subclass's data are copied into animItems and drawn through a SimpleAdapter. A tap moves the
 * selection flags, writes a TransformEffect onto SceneEntitySetMgr.currentSprite, then replays the
 * animation on the matching child of the MaterialLayout. One drawerLayout is opened and closed by
 * the controller icon, by pull-to-refresh and by the gesture layout's state, so it should be
 * assigned before the view is attached to a window.
 */
package com.jalvetec.smartoon.ui.creative.edit

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.constants.ValueOf.ElementsAniType
import com.jalvetec.laihuabase.constants.ValueOf.TemplateDefault
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.widget.CreativeElementView
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.TransformEffect
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.widget.refreshlayout.api.RefreshLayout
import com.jalvetec.laihuabase.widget.refreshlayout.listener.OnRefreshListener
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.fragment.CreativeFragment
import com.jalvetec.smartoon.ui.creative.fragment.ItemDecoration
import com.jalvetec.smartoon.ui.creative.material.MaterialLayout
import com.belrelia.simpleadapter.SimpleAdapter
import com.belrelia.simpleadapter.onClick
import com.orhanobut.logger.Logger

import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.item_edit_anim_layout.view.*
import kotlinx.android.synthetic.main.widget_item_enter_anim.view.*

abstract class AnimView @JvmOverloads constructor(val material: MaterialLayout?, ctx: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(ctx, attributeSet, defStyle) {
    private val compositeDisposable = CompositeDisposable()
    // Choices supplied by the subclass; they are read once in init and copied into animItems.
    abstract val data : List<AnimItemWrapper>
    // ElementsAniType.typeIn makes taps set the sprite's enterEffect; any other value sets
    // exitEffect instead.
    abstract val type: Int
    var drawerLayout: DrawerLayout? = null
    private val animItems = mutableListOf<AnimItemWrapper>()
    private var editCallback: CreativeFragment.EditCallback? = null
    // The drawer follows the gesture layout: state true opens it and false closes it. Because
    // toggleState only flips, it is called only when the drawer is in the other state.
    var gestureLayout: EditGestureLayout? = null
        set(value) {
            field = value
            if (null != value) {
                value.setOnStateChangeListener {
                    if (it) {
                        if (drawerLayout?.isOpen() != true) {
                            drawerLayout?.toggleState()
                        }
                    } else {
                        if (drawerLayout?.isOpen() == true) {
                            drawerLayout?.toggleState()
                        }
                    }
                }
            }
        }

    init {
        LayoutInflater.from(ctx).inflate(R.layout.widget_item_enter_anim, this, true)
        iv_controller.setOnClickListener {
            drawerLayout?.toggleState()
        }
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        // Horizontal spacing is a quarter of what is left after 300dp; on a 1080px screen at
        // density 3 that is (1080 - 900) / 4 = 45px, with 10dp vertically.
        val decoration = ItemDecoration(((ViewUtils.screenWidth - 300f.dip2px()) / 4).toInt(), 10f.dip2px(),
            false)
        recyclerView.addItemDecoration(decoration)
        // Clear before addAll so the adapter list holds exactly the subclass's items.
        animItems.clear()
        animItems.addAll(data)
        val adapter = SimpleAdapter(animItems, R.layout.item_edit_anim_layout) { item, _ ->
                Logger.d("position = $adapterPosition selected = ${item.isSelected} ")
                // The raw type string is a fallback label; setItemInfo below overwrites it for
                // every type the when lists.
                containerView.tv_name.text = item.type
                if (item.isSelected) {
                    itemView.setBackgroundResource(R.drawable.item_edit_anim_background_selected)
                } else {
                    itemView.setBackgroundResource(R.drawable.item_edit_anim_background_normal)
                }
                containerView.anim_item_layout.tag = adapterPosition

                // The directional types, and write on an image, photo frame or GIF sprite, get
                // state 0 when selected. Any other item that was selected before the last tap gets
                // state 1, including a selected item that matches none of these types.
                if (item.isSelected && ((item.type == ElementsAniType.leftIn) || (item.type == ElementsAniType.leftOut) || (item.type == ElementsAniType.rightIn ) ||
                        (item.type == ElementsAniType.rightOut) || (item.type == ElementsAniType.upIn ) || (item.type == ElementsAniType.upOut) ||
                        (item.type == ElementsAniType.bottomIn) || (item.type == ElementsAniType.bottomOut) ||
                        ((SceneEntitySetMgr.currentSprite is ImageSprite || SceneEntitySetMgr.currentSprite is PhotoFrameSprite || SceneEntitySetMgr.currentSprite is GifSprite) && item.type == ElementsAniType.write))) {
                    containerView.anim_item_layout.restoreState(item)
                    containerView.anim_item_layout.setState(0, adapterPosition)
                    item.state = 0
                } else if (item.lastSelected) {
                    containerView.anim_item_layout.restoreState(item)
                    containerView.anim_item_layout.setState(1, adapterPosition)
                    item.state = 1
                }
                val ivIcon = containerView.iv_icon
                // The first cell's icon is aligned to the end; all other icons are centred.
                if (adapterPosition == 0) {
                    ivIcon.scaleType = ImageView.ScaleType.FIT_END
                } else {
                    ivIcon.scaleType = ImageView.ScaleType.FIT_CENTER
                }
                when (item.type) {
                    ElementsAniType.none -> setItemInfo(ViewUtils.getString(R.string.no_effect), R.drawable.icon_editor_handle, containerView.tv_name, containerView.iv_icon)
                    ElementsAniType.leftIn -> setItemInfo(ViewUtils.getString(R.string.left_in), R.drawable.ic_left_in, containerView.tv_name, containerView.iv_icon)
                    ElementsAniType.leftOut -> setItemInfo(ViewUtils.getString(R.string.left_out), R.drawable.ic_left_in, containerView.tv_name, containerView.iv_icon)
                    ElementsAniType.rightIn -> setItemInfo(ViewUtils.getString(R.string.right_in), R.drawable.ic_right_in, containerView.tv_name, containerView.iv_icon)
                    ElementsAniType.rightOut -> setItemInfo(ViewUtils.getString(R.string.right_out), R.drawable.ic_right_in, containerView.tv_name, containerView.iv_icon)
                    ElementsAniType.upIn -> setItemInfo(ViewUtils.getString(R.string.up_in), R.drawable.ic_top_in, containerView.tv_name, containerView.iv_icon)
                    ElementsAniType.upOut -> setItemInfo(ViewUtils.getString(R.string.up_out), R.drawable.ic_top_in, containerView.tv_name, containerView.iv_icon)
                    ElementsAniType.bottomIn -> setItemInfo(ViewUtils.getString(R.string.down_in), R.drawable.ic_bottom_in, containerView.tv_name, containerView.iv_icon)
                    ElementsAniType.bottomOut -> setItemInfo(ViewUtils.getString(R.string.down_out), R.drawable.ic_bottom_in, containerView.tv_name, containerView.iv_icon)
                    ElementsAniType.type -> setItemInfo(ViewUtils.getString(R.string.typing), R.drawable.ic_print, containerView.tv_name, containerView.iv_icon)
                    ElementsAniType.write -> {
                        val sprite = SceneEntitySetMgr.currentSprite
                        // The same write type is labelled "write" for text sprites and "draw" for
                        // every other sprite.
                        val type = when (sprite) {
                            is TextSprite -> {
                                ViewUtils.getString(R.string.write)
                            }
                            else -> {
                                ViewUtils.getString(R.string.draw)
                            }
                        }
                        setItemInfo(type, R.drawable.ic_write, containerView.tv_name, containerView.iv_icon)
                    }
                    ElementsAniType.draw -> setItemInfo(ViewUtils.getString(R.string.erase), R.drawable.ic_print, containerView.tv_name, containerView.iv_icon)
                    ElementsAniType.fadeIn -> setItemInfo(ViewUtils.getString(R.string.fade_in), R.drawable.ic_fade_in, containerView.tv_name, containerView.iv_icon)
                    ElementsAniType.fadeOut -> setItemInfo(ViewUtils.getString(R.string.fade_out), R.drawable.ic_fade_in, containerView.tv_name, containerView.iv_icon)
                    ElementsAniType.zoomIn -> setItemInfo(ViewUtils.getString(R.string.grow), R.drawable.ic_zoom_in, containerView.tv_name, containerView.iv_icon)
                    ElementsAniType.zoomOut -> setItemInfo(ViewUtils.getString(R.string.shrink), R.drawable.ic_zoom_out, containerView.tv_name, containerView.iv_icon)
                }
            }.bindEvent { _ ->
                onClick(itemView) {
                    // type here is the view's enter/exit kind, captured before the loop.
                    val enterType = type
                    // Move the selection to the clicked item, remembering which one was selected before
                    animItems.forEach {
                        // indexOf returns the first equal element, so positions are correct only
                        // while items compare unequal.
                        val index = animItems.indexOf(it)
                        if (it.isSelected) {
                            it.lastSelected = true
                            it.isSelected = index == adapterPosition
                            if (!it.isSelected) {
                                this@bindEvent.adapter.notifyItemChanged(index)
                            }
                        } else {
                            it.lastSelected = false
                            it.isSelected = index == adapterPosition
                            if (it.isSelected) {
                                this@bindEvent.adapter.notifyItemChanged(index)
                            }
                        }
                    }
                    val enterAnim = animItems[adapterPosition]
                    enterAnim.isSelected = true

                    // Nothing is written or played into a sprite when none is current. The new
                    // effect keeps the hand of the effect it replaces.
                    SceneEntitySetMgr.currentSprite?.apply { when {
                        enterType == ElementsAniType.typeIn -> {
                            eventU("material_click_enter_effect")
                            enterEffect = TransformEffect(enterAnim.type,
                                TemplateDefault.enterAnimationTime, "", enterEffect?.hand)
                        }
                        else -> {
                            eventU("material_click_exit_effect")
                            exitEffect = TransformEffect(enterAnim.type,
                                TemplateDefault.outerAnimationTime, "", exitEffect?.hand)
                        }
                    } }
                    // Replays right away so the user sees the effect just chosen.
                    playAnimation(enterAnim.type, enterType)
                }
                // The gesture button logs an enter or exit event, then opens the gesture layout.
                onClick(containerView.btn_gesture) {
                    if (type == ElementsAniType.typeIn) {
                        eventU("material_click_enter_effect_hand")
                    } else {
                        eventU("material_click_exit_effect_hand")
                    }
                    showGesture(type)
                }
            }
        recyclerView.adapter = adapter
        // Pulling down only toggles the drawer; finishRefresh(0) ends the refresh indicator at
        // once.
        refresh_layout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(refreshLayout: RefreshLayout) {
                drawerLayout?.toggleState()
                refresh_layout.finishRefresh(0)
            }

        })
    }

    // The enter and exit views share one drawer, which keeps a single listener, so the view being
    // shown takes it over and first matches pull-to-refresh to the drawer's current state.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        drawerLayout?.let { drawer ->
            refresh_layout.setEnableRefresh(drawer.isOpen())
            drawer.setOnStateChangeListener(object : DrawerLayout.OnStateChangeListener {
                override fun onStateChange(state: Boolean) {
                    refresh_layout.setEnableRefresh(state)
                }
            })
        }
    }

    // Writes one cell's label and icon.
    private fun setItemInfo(type: String, resIcon: Int, text: TextView, image: ImageView) {
        text.text = type
        image.setImageResource(resIcon)
    }

    // Replaces the contents of animItems, the list handed to the adapter in init, then redraws
    // every cell.
    fun notifyData(enterAnimItems: List<AnimItemWrapper>) {
        animItems.clear()
        animItems.addAll(enterAnimItems)
        val adapter = findViewById<RecyclerView>(R.id.recyclerView).adapter
        adapter?.notifyDataSetChanged()
    }

    fun setOnEditCallback(callback: CreativeFragment.EditCallback?) {
        this.editCallback = callback
    }

    // Finds the on-screen view of the current sprite by its index in mScene.sprites, which assumes
    // the MaterialLayout's children are in the same order. If the sprite is not in the list,
    // indexOf gives -1, getChildAt returns null and nothing plays.
    internal fun playAnimation(animType: String, enterExitType: Int) {
        val materialLayout = material ?: return
        val element = SceneEntitySetMgr.currentSprite ?: return
        val index = SceneEntitySetMgr.mScene.sprites.indexOf(element)
        val view = materialLayout.getChildAt(index)
        if (view is CreativeElementView) {
            // Ends any running animation before the new one starts.
            view.endAnimation()
            playViewAnimation(view, enterExitType)
        }
    }

    internal fun showGesture(enterExitType: Int) {
        // Tells the gesture layout whether the drawer is open, treating a missing drawer as
        // closed.
        gestureLayout?.show(drawerLayout?.isOpen() ?: false)
    }

    // Plays inside updateRenderer's callback. typeIn plays ENTER, typeOut plays EXIT, and any
    // other type plays nothing.
    private fun playViewAnimation(view: CreativeElementView, type: Int) {
        view.updateRenderer {
            when {
                type == ElementsAniType.typeIn -> { view.playAnimation(CreativeElementView.AnimType.ENTER)}
                type == ElementsAniType.typeOut ->  {view.playAnimation(CreativeElementView.AnimType.EXIT)}
            }
        }
    }
}
