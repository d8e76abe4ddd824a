/*
 * A bottom panel that slides in and out by animating its own translationY, and holds a drawer with
 * a paged four-column grid of gesture (hand) materials fetched from the element API. The grid
 * always starts with two local entries, a back entry that hides the panel and a "none" entry,
 * followed by server pages appended on load-more. Choosing an entry downloads its hand file when
 * it is not cached, stores it on the current sprite's enter or exit effect according to `type`,
 * refreshes the selection highlight and replays that sprite's animation in `material`. The first
 * `show` triggers the first page request, and `state` lets `show` and `hide` skip a transition
 * that is already done or cancel one still running.
 */
package com.jalvetec.smartoon.ui.creative.edit

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager

import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.business.http.loadMaterialFile
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.base.GlideApp
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.widget.CreativeElementView
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.GestureMaterial
import com.jalvetec.laihuabase.model.Hand
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TransformEffect
import com.jalvetec.laihuabase.model.isEmpty
import com.jalvetec.laihuabase.model.toHand
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.utils.realUrl
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.laihuabase.widget.refreshlayout.api.RefreshLayout
import com.jalvetec.laihuabase.widget.refreshlayout.listener.OnLoadmoreListener
import com.jalvetec.laihuabase.widget.refreshlayout.listener.OnRefreshListener
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.creative.CreativeActivity
import com.jalvetec.smartoon.ui.creative.fragment.CreativeFragment
import com.jalvetec.smartoon.ui.creative.fragment.ItemDecoration
import com.jalvetec.smartoon.ui.creative.material.MaterialLayout
import com.belrelia.simpleadapter.SimpleAdapter
import com.belrelia.simpleadapter.onClick

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.io.File

import kotlinx.android.synthetic.main.widget_edit_gesture_layout.view.*

class EditGestureLayout @JvmOverloads constructor(
    ctx: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(ctx, attributeSet, defStyle) {

    private lateinit var adapter: SimpleAdapter<GestureMaterial>
    // `state` holds one of these three values; `show` and `hide` compare against them to decide
    // whether to return early or cancel a running animator.
    var STATE_SHOW = 0
        private set
    val STATE_HIDE = 1
    val STATE_ANIMING = 2
    // The panel starts hidden; the layout listener in `init` also moves it off screen once its
    // height is known.
    private var state = STATE_HIDE
    private var animator: ValueAnimator? = null
    // Sent twice as page size arguments of `getGesture`; a page shorter than this turns load-more
    // off.
    val PAGE_COUNT = 20
    // 1-based page index; it is reset to 1 for a fresh load, raised before a load-more request and
    // lowered again when that request fails, so a retry fetches the same page.
    private var pageIndex = 1
    // Backing list of the adapter; after a fresh load, index 0 is `backGesture` and index 1 is
    // `emptyGesture`, which the binder and click handler rely on.
    private val dataList: ArrayList<GestureMaterial> by lazy { arrayListOf<GestureMaterial>() }
    // Chooses the sprite effect being edited: `typeIn` means the enter effect, any other value
    // means the exit effect.
    var type = ValueOf.ElementsAniType.typeIn
    // The in-flight gesture request, kept so a newer request can dispose it first.
    private var disposable: Disposable? = null
    private val api: JalveTecApi.ElementApi by lazy {
        RetrofitMgr.commonRetrofit.create(JalveTecApi.ElementApi::class.java)
    }
    var stateChangeListener: ((Boolean) -> Unit)? = null
    private var gestureSelectListener: ((GestureMaterial, Int) -> Unit)? = null
    private var editCallback: CreativeFragment.EditCallback? = null
    // Gesture data is fetched lazily, only on the first `show` call.
    private var isFirstLoadData = true
    // Placeholder entries for grid positions 0 and 1; the binder recognises them by `isEmpty`
    // together with their position and gives them local icons.
    private val backGesture = GestureMaterial("", "", "", getS(R.string.gesture_back), "0, 0")
    private val emptyGesture = GestureMaterial("", "", "", getS(R.string.getsture_none), "0, 0")
    var sprite: Sprite? = null
    var material: MaterialLayout? = null

    init {
        LayoutInflater.from(ctx).inflate(R.layout.widget_edit_gesture_layout, this, true)
        // Height is zero before the first layout, so the off-screen offset is applied here once
        // the real height exists; the listener removes itself so later layouts do not hide the
        // panel again.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                translationY = height.toFloat()
                state = STATE_HIDE
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        iv_controller.setOnClickListener {
            drawerLayout.toggleState()
        }
        // Drawer changes are forwarded to `stateChangeListener`, and pull-to-refresh is enabled
        // exactly when the drawer reports true.
        drawerLayout?.setOnStateChangeListener(object : DrawerLayout.OnStateChangeListener {
            override fun onStateChange(state: Boolean) {
                stateChangeListener?.invoke(state)
                refresh_layout.setEnableRefresh(state)
            }
        })
        drawerLayout.minDistance = dip2px(160f)
        initRecyclerView()
    }

    fun setOnStateChangeListener(listener: ((Boolean) -> Unit)?) {
        stateChangeListener = listener
    }

    private fun initRecyclerView() {
        recyclerView.layoutManager = GridLayoutManager(context, 4)
        // Spacing spreads what is left after 300dp across 4 columns; for example a 1080px screen
        // at density 3 gives (1080 - 900) / 4 = 45px.
        val offsetWidth = (ViewUtils.screenWidth - dip2px(300f)) / 4
        val offsetHeight = dip2px(10f)
        recyclerView.addItemDecoration(ItemDecoration(offsetWidth, offsetHeight, false))
        adapter = SimpleAdapter<GestureMaterial>(dataList, R.layout.item_gesture) { item, _ ->
            val adapterPosition = this.adapterPosition
            containerView.findViewById<TextView>(R.id.tv_name).text = item.title
            val sprite = SceneEntitySetMgr.currentSprite
            sprite?.let { currentSprite ->
                var hand: Hand?
                if (type == ValueOf.ElementsAniType.typeIn) {
                    hand = currentSprite.enterEffect?.hand
                } else {
                    hand = currentSprite.exitEffect?.hand
                }
                // Position 1 is the "none" entry, selected while no hand is set
                val selected = (hand == null && adapterPosition == 1) || hand?.url == item.url_1
                // Any other entry is highlighted when its `url_1` equals the url of the hand on
                // the effect being edited.
                val selector = if (selected) R.drawable.item_edit_anim_background_selected
                else R.drawable.item_edit_anim_background_normal
                itemView.setBackgroundResource(selector)
            }
            // Scale type and image are set in every branch because item views are recycled between
            // placeholders and server entries.
            if (item.isEmpty && adapterPosition == 0) {
                containerView.findViewById<ImageView>(R.id.iv).setImageResource(R.drawable.ic_hand_back)
                containerView.findViewById<ImageView>(R.id.iv).scaleType = ImageView.ScaleType.CENTER
            } else if (item.isEmpty && adapterPosition == 1) {
                containerView.findViewById<ImageView>(R.id.iv).setImageResource(R.drawable.icon_editor_handle)
                containerView.findViewById<ImageView>(R.id.iv).scaleType = ImageView.ScaleType.CENTER
            } else {
                containerView.findViewById<ImageView>(R.id.iv).scaleType = ImageView.ScaleType.FIT_CENTER
                GlideApp.with(context).load(item.thumbnailUrl_1?.realUrl()).into(containerView.findViewById<ImageView>(R.id.iv))
            }
        }.bindEvent {
            // Position 0 hides the panel, position 1 applies the "none" entry without notifying
            // `gestureSelectListener`, and other positions apply the entry and then notify it with
            // the position.
            onClick(itemView) { item ->
                eventU("material_click_exit_effect_hand")
                val position = adapterPosition
                when (position) {
                    0 -> {
                        hide()
                    }
                    1 -> {
                        setHand(item)
                    }
                    else -> {
                        setHand(item)
                        gestureSelectListener?.invoke(item, position)
                    }
                }
            }
        }
        recyclerView.adapter = adapter
        // Pulling to refresh reloads nothing: it reports the drawer's current open state, toggles
        // the drawer and ends the refresh at once, so the gesture works as a drawer toggle.
        refresh_layout.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh(layout: RefreshLayout) {
                stateChangeListener?.invoke(drawerLayout.isOpen())
                drawerLayout.toggleState()
                refresh_layout.finishRefresh(0)
            }
        })
        refresh_layout.setOnLoadmoreListener(object : OnLoadmoreListener {
            override fun onLoadmore(layout: RefreshLayout) {
                requestData(true)
            }
        })
    }

    // Does nothing when no sprite is current; when `toHand` yields null the hand is cleared
    // straight away, without any download.
    private fun setHand(gestureMaterial: GestureMaterial) {
        val sprite = SceneEntitySetMgr.currentSprite
        sprite?.let { currentSprite ->
            var effect: TransformEffect?
            if (type == ValueOf.ElementsAniType.typeIn) {
                effect = currentSprite.enterEffect
            } else {
                effect = currentSprite.exitEffect
            }
            val hand = gestureMaterial.toHand()
            if (hand != null) {
                // The context must be a `CreativeActivity`, or this cast throws; the loading
                // dialog covers the download of the hand file.
                var activity = context as CreativeActivity
                activity.showLoadingDialog(cancelCancel = true)
                loadElement(hand).subscribe(Consumer {
                    activity.hideLoadingDialog()
                    // The hand is assigned only after its file is available, then the grid is
                    // rebound for the highlight and the sprite's animation replays with it.
                    effect?.hand = hand
                    adapter.notifyDataSetChanged()
                    playAnimation(type)
                }, Consumer {
                    activity.hideLoadingDialog()
                    ToastUtils.show("Download failed")
                    // On a failed download the effect is left with no hand.
                    effect?.hand = null
                })
            } else {
                effect?.hand = hand
                adapter.notifyDataSetChanged()
            }
        }
    }

    // Emits true at once when the cached file already exists, so only missing files cause a
    // network download.
    private fun loadElement(hand: Hand): Observable<Boolean> {
        val fileLocalPath = CacheMgr.getFileLocalFilePath(hand.url)
        return if (!File(fileLocalPath).exists()) loadMaterialFile(hand.url).schedule()
        else  Observable.just(true)
    }

    private fun requestData(isLoadMore: Boolean) {
        if (!isLoadMore) pageIndex = 1 else pageIndex++
        val observable = api.getGesture(pageIndex, PAGE_COUNT, PAGE_COUNT)
        // Disposing the previous request keeps an older page from arriving after a newer one and
        // corrupting `dataList`.
        disposable?.let {
            if (!it.isDisposed) it.dispose()
            disposable = null
        }
        // A response with null `data` is handled like a network error, including the page rollback
        // during load-more.
        disposable = observable.schedule().subscribe(Consumer {
            val newData = it.data
            if (newData != null) loadElementDataCallback(newData, isLoadMore)
            else {
                if (isLoadMore) { pageIndex--; refresh_layout.finishLoadmore() }
                loadElementFailure(Throwable())
            }
        }, Consumer {
            if (isLoadMore) { pageIndex--; refresh_layout.finishLoadmore() }
            loadElementFailure(it)
        })
    }

    private fun playAnimation(enterExitType: Int) {
        material?.let { materialLayout ->
            SceneEntitySetMgr.currentSprite?.let { currentSprite ->
                val index = SceneEntitySetMgr.mScene.sprites.indexOf(currentSprite)
                val view = materialLayout.getChildAt(index)
                if (view is CreativeElementView) {
                    // Ends any running animation first so the replay starts from the beginning.
                    view.endAnimation()
                    playViewAnimation(view, enterExitType)
                }
            }

        }
    }

    private fun playViewAnimation(view: CreativeElementView, type: Int) {
        // The animation starts inside the `updateRenderer` callback, so it plays only after the
        // renderer has been updated; types other than `typeIn` and `typeOut` play nothing.
        view.updateRenderer {
            when (type) {
                ValueOf.ElementsAniType.typeIn -> view.playAnimation(CreativeElementView.AnimType.ENTER)
                ValueOf.ElementsAniType.typeOut -> view.playAnimation(CreativeElementView.AnimType.EXIT)
            }
        }
    }

    fun setOnEditCallback(callback: CreativeFragment.EditCallback?) {
        this.editCallback = callback
    }

    fun onGestureSelected(listener: ((GestureMaterial, Int) -> Unit)) {
        this.gestureSelectListener = listener
    }

    private fun loadElementFailure(throwable: Throwable) {
        ToastUtils.show("Server error")
        // Also hides the progress bar `pb` so it does not spin forever after an error.
        setVisible(false, pb)
    }

    private fun loadElementDataCallback(newData: List<GestureMaterial>, isLoadMore: Boolean) {
        setVisible(false, pb)
        // A fresh load rebuilds the list from the two placeholders; load-more only appends and
        // ends the loading footer.
        if (!isLoadMore) {
            dataList.clear()
            dataList.add(backGesture)
            dataList.add(emptyGesture)
        } else {
            refresh_layout.finishLoadmore()
        }
        // Load-more stays enabled only after a full page: 20 items keep it on, 13 turn it off.
        refresh_layout.setEnableLoadmore(newData.size >= PAGE_COUNT)
        dataList.addAll(newData)
        adapter.notifyDataSetChanged()
    }

    // Slides the panel up to translationY 0 over 250 ms, with the drawer first set open or closed
    // according to `isOpen`.
    fun show(isOpen: Boolean) {
        if (state == STATE_SHOW)
            return
        if (isFirstLoadData) {
            requestData(false)
            isFirstLoadData = false
        }
        if (state == STATE_ANIMING)
            cancelAnim()
        refresh_layout.setEnableRefresh(isOpen)
        if (isOpen) {
            drawerLayout.state = DrawerLayout.State.OPEN
            drawerLayout.requestLayout()
        } else {
            drawerLayout.state = DrawerLayout.State.CLOSE
            drawerLayout.requestLayout()
        }
        // Starting from the current offset lets an interrupted hide reverse smoothly from wherever
        // it stopped.
        animator = ValueAnimator.ofFloat(translationY, 0F)
        animator?.apply {
            duration = 250
            interpolator = DecelerateInterpolator()
            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val value = animation.animatedValue as Float
                    translationY = value
                }
            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    state = STATE_SHOW
                    // Rebinding after the slide makes the highlight match the sprite that is
                    // current now.
                    adapter.notifyDataSetChanged()
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                    state = STATE_ANIMING
                }

            })
            start()
        }
    }

    // The reference is cleared only when the animator was still running; a finished animator stays
    // referenced until it is replaced.
    private fun cancelAnim() {
        animator?.let {
            if (it.isRunning) {
                it.cancel()
                animator = null
            }
        }
    }

    // Slides the panel down by its own height over 250 ms with acceleration; the drawer state is
    // left unchanged.
    fun hide() {
        if (state == STATE_HIDE)
            return
        if (state == STATE_ANIMING)
            cancelAnim()
        // Like `show`, it starts from the current offset, so a cancelled show turns around from
        // its present position.
        animator = ValueAnimator.ofFloat(translationY, height.toFloat())
        animator?.apply {
            duration = 250
            interpolator = AccelerateInterpolator()
            addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    val value = animation.animatedValue as Float
                    translationY = value
                }
            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator) {
                    state = STATE_HIDE
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationStart(animation: Animator) {
                    state = STATE_ANIMING
                }

            })
            start()
        }
    }
}
