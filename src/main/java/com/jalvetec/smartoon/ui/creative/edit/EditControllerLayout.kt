/*
 * A bottom panel that slides in and out by animating its own translationY, and hosts a tab bar
 * whose selection swaps one of five editor views into a single container. show() first matches the
 * tab list to the current sprite, adding the text tab only for a TextSprite, and then animates in;
 * hide() animates down by the panel's own height. A shared state field decides whether show just
 * refreshes the visible editor or starts an animation, and a new animation cancels one that is
 * still running. While the panel moves within 130dp of fully shown, an open drawer is sent the
 * same movement so it stays with the panel. The editor views are built on first use and take the
 * callback, material and gesture layout present at that moment, so those should be set before the
 * first tab is selected.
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

import com.google.android.material.tabs.TabLayout
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.choose
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.creative.fragment.CreativeFragment
import com.jalvetec.smartoon.ui.creative.material.MaterialLayout
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.widget_edit_controller_layout.view.*

class EditControllerLayout @JvmOverloads constructor(ctx: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : FrameLayout(ctx, attributeSet, defStyle) {
    val STATE_HIDE = 0x001

    var material: MaterialLayout? = null

    val STATE_ANIMING = 0x002

    private var state = STATE_HIDE

    var sprite: Sprite? = null

    var gestureLayout: EditGestureLayout? = null

    // Order matches the tab bar positions, because tab.position indexes this list; show() inserts
    // or removes EDIT_TEXT at index 1 so both stay aligned.
    private val tabs = mutableListOf(TabType.EDIT_LAYOUT, TabType.EDIT_TEXT, TabType.EDIT_TIME, TabType.ENTER_ANIM, TabType.EXIT_ANIM)

    private var editCallback: CreativeFragment.EditCallback? = null

    // The last selected tab, used to skip repeat selections and to restore the same tab each time
    // the panel is shown.
    private var lastTab: TabType = TabType.EDIT_LAYOUT

    var STATE_SHOW = 0x000
        private set

    // Labels are read from string resources when the enum is first used, and the branches in
    // selectFragment and updateCurrentViewInfo match on these label strings, so two tabs with the
    // same text would resolve to the first matching branch.
    enum class TabType(val value: String) {
        EDIT_TEXT(ViewUtils.getString(R.string.edit_text)),
        EDIT_LAYOUT(ViewUtils.getString(R.string.edit_layout)),
        EDIT_TIME(ViewUtils.getString(R.string.stay_duration)),
        ENTER_ANIM(ViewUtils.getString(R.string.enter_effect)),
        EXIT_ANIM(ViewUtils.getString(R.string.exit_effect))
    }

    fun setOnEditCallback(callback: CreativeFragment.EditCallback?) {
        editCallback = callback
    }

    init {
        addView(LayoutInflater.from(ctx).inflate(R.layout.widget_edit_controller_layout, null, false), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        // Runs once after the first layout, when height is known: it pushes the panel fully below
        // its own bottom and marks it hidden. It then removes itself, so later layouts do not hide
        // the panel again.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                translationY = height.toFloat()
                state = STATE_HIDE
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
        // The tab bar is rebuilt from tabs in list order, so each tab's position equals its index
        // in tabs.
        tabLayout.removeAllTabs()
        for (edit in tabs) {
            val tab = tabLayout.newTab()
            tab.text = edit.value
            tabLayout.addTab(tab)
        }
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                val type = tabs[tab.position]
                // Reselecting the tab already shown does nothing, so the editor is not refreshed
                // or swapped again.
                if (lastTab == type) return
                selectFragment(tab.position)
                lastTab = type
            }
        })
    }

    private fun updateInfo() {
        initTab()
    }

    private fun initTab() {
        // indexOf gives -1 when lastTab was EDIT_TEXT and show() has since removed it for a
        // non-text sprite; the fallback 0 then opens EDIT_LAYOUT.
        val index = tabs.indexOf(lastTab)
        selectFragment(if (index == -1) 0 else index)
    }

    // The three editor tabs set isMove false and isOpen true; the two animation tabs keep isMove
    // true and isOpen false and tell the gesture layout which animation direction is being edited.
    // The chosen view is refreshed, placed alone in the container, recorded as lastTab and
    // reported to changeListener before the drawer is updated.
    private fun selectFragment(index: Int) {
        val current = tabs[index]
        var isMove = true
        var isOpen = false
        val fragment = let {
            when (current.value) {
                TabType.EDIT_TEXT.value -> {
                    editTextView.updateInfo()
                    isMove = false
                    isOpen = true
                    editTextView
                }
                TabType.EDIT_LAYOUT.value -> {
                    editLayoutView.updateInfo()
                    isMove = false
                    isOpen = true
                    editLayoutView
                }
                TabType.EDIT_TIME.value -> {
                    editTimeView.updateInfo()
                    isMove = false
                    isOpen = true
                    editTimeView
                }
                TabType.ENTER_ANIM.value -> {
                    enterAnimView.updateInfo()
                    gestureLayout?.type = ValueOf.ElementsAniType.typeIn
                    enterAnimView
                }
                TabType.EXIT_ANIM.value -> {
                    exitAnimView.updateInfo()
                    gestureLayout?.type = ValueOf.ElementsAniType.typeOut
                    exitAnimView
                }
                else -> {
                    isMove = false
                    null
                }
            }
        }
        // Editor views are single lazy instances, so switching tabs moves the same objects in and
        // out of the container and keeps their state.
        container.removeAllViews()
        container.addView(fragment, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        lastTab = current
        changeListener?.invoke(current)
        updateDrawerLayout(isMove, isOpen)
    }

    var changeListener: ((TabType) -> Unit)? = null

    fun setOnChangeListener(changeListener: ((TabType) -> Unit)?) {
        this.changeListener = changeListener
    }

    // Lazy creation captures editCallback at first access; a later setOnEditCallback does not
    // reach views that already exist.
    private val editLayoutView: EditLayoutView by lazy {
        EditLayoutView(ctx).also {
            it.setOnEditCallback(editCallback)

        }
    }

    private val editTextView: EditTextView by lazy {
        EditTextView(ctx).also {
            it.drawerLayout = drawerLayout
            it.controllerLayout = this
            it.setOnEditCallback(editCallback)
        }
    }


    // The text tab handles the drawer on its own
    private fun updateDrawerLayout(isMove: Boolean, isOpen: Boolean = true) {
        // lastTab was just set by selectFragment, so this checks the tab being shown.
        if (lastTab != TabType.EDIT_TEXT) {
            drawerLayout.updateDrawerLayout(isMove, isOpen)
        }
    }

    private val editTimeView: EditTimeView by lazy {
        EditTimeView(ctx).also {
            it.setOnEditCallback(editCallback)
        }
    }

    private val enterAnimView: EnterAnimView by lazy {

        // material is read only once, when this view is first created.
        EnterAnimView(material, ctx).also {
            it.drawerLayout = drawerLayout
            it.gestureLayout = gestureLayout
            it.setOnEditCallback(editCallback)
        }
    }

    private val exitAnimView: ExitAnimView by lazy {

        ExitAnimView(material, ctx).also {
            it.drawerLayout = drawerLayout
            it.gestureLayout = gestureLayout
            it.setOnEditCallback(editCallback)
        }
    }

    fun setOnDragPositionChangeListener(listener: ((Int, Float) -> Unit)?) {
        drawerLayout.setOnDragPositionChangeListener(listener)
    }

    fun showText() {
        show()
        // Index 1 is EDIT_TEXT only when show() found a TextSprite; for other sprites the list is
        // EDIT_LAYOUT, EDIT_TIME, ENTER_ANIM, EXIT_ANIM, so index 1 is EDIT_TIME.
        tabLayout.choose(1)
    }

    fun show() {
        // With no current sprite, the tab list is left as it was.
        val temp = SceneEntitySetMgr.getCurrentSprite()
        temp?.let { sprite: Sprite ->
            when (sprite) {
                is TextSprite -> {
                    if (!tabs.contains(TabType.EDIT_TEXT)) {
                        this.tabs.add(1, TabType.EDIT_TEXT)
                        // The tab bar is changed only when its count differs from the list, which
                        // keeps a single tab at index 1 matched to the inserted or removed entry.
                        if (tabLayout.tabCount != tabs.size) {
                            tabLayout.addTab(tabLayout.newTab().also {
                                it.text = tabs[1].value
                            }, 1)
                        }
                    }
                }
                else -> {
                    if (tabs.contains(TabType.EDIT_TEXT)) {
                        this.tabs.remove(TabType.EDIT_TEXT)
                        if (tabLayout.tabCount != tabs.size) {
                            tabLayout.removeTabAt(1)
                        }
                    }
                }
            }
        }
        showInternal()
    }

    private var animator: ValueAnimator? = null

    private fun showInternal() {
        // An already shown panel only refreshes its current editor. Otherwise any running
        // animation is cancelled, and the panel slides from wherever it is up to 0.
        when (state) {
            STATE_SHOW -> {
                updateCurrentViewInfo()
            }
            else -> {
                if (state == STATE_ANIMING) {
                    cancelAnim()
                }
                animator = ValueAnimator.ofFloat(translationY, 0f).also {
                    it.duration = 250
                    it.interpolator = DecelerateInterpolator()
                    it.addUpdateListener {
                        val ty = it.animatedValue as Float
                        Logger.d("ty = $ty")
                        // Moves an open drawer along with the panel within the first 130dp
                        if (drawerLayout.isOpen() && ty < dip2px(130f)) {
                            // The previous position is clamped to 130dp, so the drawer only gets
                            // the part of each step below that line. Say 130dp is 390px: moving
                            // from 450 to 300 gives dis2 390 and dy -90, and the next step from
                            // 300 to 200 gives -100.
                            val dis2 = translationY.let {
                                if (translationY > dip2px(130f))
                                    dip2px(130f).toFloat()
                                else
                                    translationY
                            }
                            val dy = ty - dis2
                            drawerLayout.dragPositionChangeListener?.invoke(0, dy)
                        }
                        // Set after the delta, because dis2 reads the previous translationY.
                        translationY = ty
                    }
                    it.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animator: Animator) {
                        }

                        // State changes to shown only on a normal end. A cancel leaves it at
                        // animating, so the next show or hide starts a fresh animation from the
                        // current position.
                        override fun onAnimationEnd(animator: Animator) {
                            state = STATE_SHOW
                        }

                        override fun onAnimationCancel(animator: Animator) {
                        }

                        override fun onAnimationStart(animator: Animator) {
                            state = STATE_ANIMING
                            // Reselects lastTab, or tab 0, so the editor content matches the
                            // current sprite before it slides in.
                            updateInfo()
                        }
                    })
                    it.start()
                }
            }
        }


    }

    // Refreshes only the editor now on screen, matched by label as in selectFragment.
    private fun updateCurrentViewInfo() {
        when (lastTab.value) {
            TabType.EDIT_TEXT.value -> {
                editTextView.updateInfo()
            }
            TabType.EDIT_LAYOUT.value -> {
                editLayoutView.updateInfo()
            }
            TabType.EDIT_TIME.value -> {
                editTimeView.updateInfo()
            }
            TabType.ENTER_ANIM.value -> {
                enterAnimView.updateInfo()
            }
            TabType.EXIT_ANIM.value -> {
                exitAnimView.updateInfo()

            }

        }
    }

    private fun cancelAnim() {
        // Cancels and clears the animator only while it is running; the cancel callbacks leave
        // state unchanged.
        animator?.run {
            if (isRunning) {
                cancel()
                animator = null
            }
        }
    }

    fun hide() {
        // Hiding an already hidden panel is a no-op; a shown or animating panel slides down to its
        // own height and speeds up as it goes.
        when (state) {
            STATE_HIDE -> {
            }
            else -> {
                if (state == STATE_ANIMING) {
                    cancelAnim()
                }
                animator = ValueAnimator.ofFloat(translationY, height.toFloat()).also {
                    it.duration = 250
                    it.interpolator = AccelerateInterpolator()
                    it.addUpdateListener {
                        val ty = it.animatedValue as Float
                        // Runs only while the previous position is still within 130dp. The new
                        // position is clamped to 130dp, so with 130dp at 390px, going from 300 to
                        // 450 sends dy 90, and later frames above 390 send nothing.
                        if (drawerLayout.isOpen() && translationY < dip2px(130f)) {
                            val dis1 = if (ty < dip2px(130f)) {
                                ty
                            } else {
                                dip2px(130f).toFloat()
                            }
                            val dy = dis1 - translationY
                            drawerLayout.dragPositionChangeListener?.invoke(0, dy)
                        }
                        translationY = ty
                    }
                    it.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animator: Animator) {
                        }

                        override fun onAnimationEnd(animator: Animator) {
                            // Marks the panel hidden, so the next show() animates it in and
                            // refreshes the tab.
                            state = STATE_HIDE
                        }

                        override fun onAnimationCancel(animator: Animator) {
                        }

                        override fun onAnimationStart(animator: Animator) {
                            state = STATE_ANIMING
                        }
                    })
                    it.start()
                }

            }
        }
    }
}
