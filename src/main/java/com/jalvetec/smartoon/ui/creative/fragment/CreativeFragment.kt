/*
 * Runs the creative editing screen: a bottom tab bar of material categories, each backed by a
 * cached child fragment, sits below a canvas whose child views line up index for index with the
 * sprite list in SceneEntitySetMgr.mScene. EditCallback changes that list and the canvas together
 * (add, replace, delete, reorder, flip) and records undo steps through the revoke helpers, after
 * which checkRevokeSize refreshes the undo and redo buttons. ControllerViewCallback takes drag,
 * scale and rotate gestures from elementControllerView, snapshots the sprite's local data at their
 * start and end, and deletes a sprite released over the delete icon. Picker results arrive in
 * onActivityResult, are uploaded, and replace the current material; bus events add images, toggle
 * the drawer and show or hide the controller. init binds editCallback into the canvas, the edit
 * panels and the restored tab fragments, so it must run once the views exist.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.google.android.material.tabs.TabLayout
import com.jalvetec.business.data.rxevent.ImgUrlEvent
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.framework.utils.function.indexOfSafe
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.function.selectTextColor
import com.jalvetec.framework.utils.function.roundArray
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.imgselector.PictureSelector
import com.jalvetec.imgselector.config.PictureMimeType
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.getChildCount
import com.jalvetec.laihuabase.creative.widget.CreativeElementView
import com.jalvetec.laihuabase.creative.widget.controller.ElementControllerView
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.ImageSprite
import com.jalvetec.laihuabase.model.LottieSprite
import com.jalvetec.laihuabase.model.MaterialCategoryModel
import com.jalvetec.laihuabase.model.PhotoFrameSprite
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.SpriteLocalData
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.VideoSprite
import com.jalvetec.laihuabase.model.deepCopy
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.jalvetec.laihuabase.rxbus2.ThreadMode
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.widget.refreshlayout.SmartRefreshLayout
import com.jalvetec.smartoon.base.JalveTecApplication
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.creative.copySpriteAttribute
import com.jalvetec.smartoon.ui.creative.PreviewActivity
import com.jalvetec.smartoon.ui.creative.edit.IEditCallback
import com.jalvetec.smartoon.ui.creative.photoframe.PhotoFrameEditActivity
import com.jalvetec.smartoon.ui.creative.revoke.addDeleteRevoke
import com.jalvetec.smartoon.ui.creative.revoke.addFlipRevoke
import com.jalvetec.smartoon.ui.creative.revoke.addInsertRevoke
import com.jalvetec.smartoon.ui.creative.revoke.addReplaceRevoke
import com.jalvetec.smartoon.ui.creative.revoke.addSettingSpriteRevoke
import com.jalvetec.smartoon.ui.creative.revoke.addSwapLayerRevoke
import com.jalvetec.smartoon.ui.creative.revoke.canRevoke
import com.jalvetec.smartoon.ui.creative.revoke.canUnrevoke
import com.jalvetec.smartoon.ui.creative.revoke.revoke
import com.jalvetec.smartoon.ui.creative.revoke.unrevoke
import com.jalvetec.smartoon.ui.creative.sprite.SpriteFactory
import com.jalvetec.smartoon.ui.creative.text.changeAddText
import com.jalvetec.smartoon.ui.creative.util.getTabFragment
import com.jalvetec.smartoon.ui.creative.util.uploadHandleData
import com.jalvetec.smartoon.utils.gotoMoreMaterial
import com.orhanobut.logger.Logger
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.fragment_creative.*
import kotlinx.android.synthetic.main.layout_creative_bottom_bar.view.*
import java.util.ArrayList
import java.util.UUID
import kotlin.math.sqrt

/**
 * Acts as both the click listener for the back and preview icons and the tab listener for the
 * category bar; init registers it for both.
 */
class CreativeFragment : BaseFragment<BasePresenter>(), View.OnClickListener,
        TabLayout.OnTabSelectedListener {

    override fun getResId(): Int {
        return R.layout.fragment_creative
    }

    /**
     * Overwritten with the tab on each onTabSelected call.
     */
    var lastTab: TabLayout.Tab? = null

    /**
     * updateOptimized runs first so the canvas and delete icon have their final layout params
     * before anything is bound to them.
     */
    override fun init(savedInstanceState: Bundle?) {
        mPresenter = BasePresenter()
        updateOptimized()
        // After a restore, the child fragments come back under the tags switchTabFragment gave
        // them (the tab index as a string). They are re-cached here so switchTabFragment shows
        // them instead of adding a second copy.
        if (savedInstanceState != null) {
            for (i in categoryList.indices) {
                var fragment: Fragment? = childFragmentManager.findFragmentByTag(i.toString())
                fragment?.let {
                    // Restored element fragments are bound to this instance's editCallback, which
                    // is created anew with each fragment object, and get their category's file
                    // type again.
                    if (it is AbsElementFragment) {
                        it.bindCreativeView(editCallback)
                                .setFileType(categoryList[i].fileType)
                    }
                    // Other restored fragment types are cached without rebinding.
                    tabFragment.put(i, it)
                }
            }
        }
        creative_material_layout.bindICreativeView(editCallback)
        elementControllerView.bindScaleLayout(scaleLayout)
        elementControllerView.addOnHandleClickListener(controllerViewCallback)

        iv_creative_back.setOnClickListener(this)
        iv_creative_previews.setOnClickListener(this)
        // One tab is built per categoryList entry in list order, so a tab's position is also its
        // index into categoryList and its key in tabFragment everywhere below.
        for (i in categoryList.indices) {
            val tab = tabLayout.newTab()

            val view = LayoutInflater.from(context).inflate(R.layout.layout_creative_bottom_bar, null, false)
            view.tv_text.text = categoryList[i].text
            view.tv_text.selectTextColor("#c5c5c5".parseColor(), "#333333".parseColor())
            // The icon is chosen by tab name; no branch matches the video category, so that tab
            // keeps whatever the inflated bottom-bar layout holds.
            when (categoryList[i].text) {
                ValueOf.ElementFileType.BACKGROUND_IMG.tabName -> view.iv_icon.setImageResource(R.drawable.icon_background_selector)
                ValueOf.ElementFileType.PERSON_LOTTIE.tabName -> view.iv_icon.setImageResource(R.drawable.icon_person_selector)
                ValueOf.ElementFileType.TEXT_IMG.tabName -> view.iv_icon.setImageResource(R.drawable.icon_text_selector)
                ValueOf.ElementFileType.PHOTO_FRAME_SVG.tabName -> view.iv_icon.setImageResource(R.drawable.icon_photo_frame_selector)
                ValueOf.ElementFileType.PROP_IMG.tabName -> view.iv_icon.setImageResource(R.drawable.icon_prop_selector)
                ValueOf.ElementFileType.PICTURE.tabName -> view.iv_icon.setImageResource(R.drawable.icon_picture_selector)
                ValueOf.ElementFileType.GIF.tabName -> view.iv_icon.setImageResource(R.drawable.icon_gif_selector)
                ValueOf.ElementFileType.SHAPE_IMAGE.tabName -> view.iv_icon.setImageResource(R.drawable.icon_shape_selector)
                ValueOf.ElementFileType.IMAGE_IMAGE.tabName -> view.iv_icon.setImageResource(R.drawable.icon_upload_selector)
                ValueOf.ElementFileType.COLLECT.tabName -> view.iv_icon.setImageResource(R.drawable.icon_like_selector)
            }
            tab.customView = view
            tabLayout.addTab(tab)
        }
        // TabLayout selects the first tab added while no listener is attached yet, so
        // onTabSelected never fires for it; the first category is therefore shown by calling
        // switchTabFragment directly. tryShowStore is not run for this first show.
        tabLayout.addOnTabSelectedListener(this)
        switchTabFragment(0)

        iv_controller.setOnClickListener { drawerLayout.toggleState() }
        // Each time the drawer opens or closes, pull-to-refresh in the current tab's list is
        // turned on or off to match.
        drawerLayout.setOnStateChangeListener(::changeDrawerChildRefreshState)
        bottom_content_layout.roundArray(floatArrayOf(10f, 10f, 0f, 0f))
        iv_store.setOnClickListener {
            // selectedTabPosition indexes categoryList, following the tab-building order above.
            val fileType = categoryList[tabLayout.selectedTabPosition].fileType
            context?.gotoMoreMaterial(fileType.materialType)
        }
        edit_controller_layout.setOnEditCallback(editCallback)
        edit_controller_layout.material = creative_material_layout
        edit_controller_layout.gestureLayout = edit_gesture_layout
        // The undo and redo buttons are shifted by the same dy pixels as the dragged edit panel,
        // so they stay in place relative to it; y is not used.
        edit_controller_layout.setOnDragPositionChangeListener { y, dy ->
            Logger.d("createfragment dy = $dy")
            ViewCompat.offsetTopAndBottom(btn_revoke, dy.toInt())
            ViewCompat.offsetTopAndBottom(btn_unrevoke, dy.toInt())
        }
        edit_gesture_layout.material = creative_material_layout
        // A tap on the empty area of the scale layout drops the selection and closes the edit
        // panel.
        scaleLayout.setOnClickListener {
            elementControllerView.setState(elementControllerView.STATE_IDLE)
            edit_controller_layout.hide()
        }
        btn_revoke.elevation = dip2px(2f).toFloat()
        btn_unrevoke.elevation = dip2px(2f).toFloat()
        // After each undo or redo both buttons are re-evaluated, so redo becomes available right
        // after an undo.
        btn_revoke.setOnClickListener {
            revoke(editCallback)
            btn_revoke.isEnabled = canRevoke()
            btn_unrevoke.isEnabled = canUnrevoke()
        }
        btn_unrevoke.setOnClickListener {
            unrevoke(editCallback)
            btn_revoke.isEnabled = canRevoke()
            btn_unrevoke.isEnabled = canUnrevoke()
        }
        checkRevokeSize()
    }

    /**
     * Called after each new edit is recorded; redo is switched off unconditionally, so it is the
     * undo and redo click handlers above that turn it back on.
     */
    private fun checkRevokeSize() {
        btn_revoke.isEnabled = canRevoke()
        btn_unrevoke.isEnabled = false
    }

    /**
     * Delivered on the main thread for bus code 513; it flips the drawer between open and closed
     * rather than forcing one state.
     */
    @Subscribe(code = 513, threadMode = ThreadMode.MAIN)
    fun closeDrawer() {
        drawerLayout.toggleState()
    }

    override fun initFragmentConfig(fragmentConfig: BaseFragment.FragmentConfig) {
        super.initFragmentConfig(fragmentConfig)
        // Turns on the base fragment's applyRxBus option, which the @Subscribe methods in this
        // class are written for.
        fragmentConfig.applyRxBus = true
    }

    private fun updateOptimized() {
        // For horizontal templates the canvas starts 160dp from the top with a 9:16 ratio
        // constraint and no side margins.
        if (ValueOf.TemplateOptimized.horizontal == SceneEntitySetMgr.mTemplateModel.optimized) {
            var layoutParams = creative_material_layout.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.run {
                topMargin = ViewUtils.dip2px(160F)
                dimensionRatio = "W,9:16"
                leftMargin = ViewUtils.dip2px(0F)
                rightMargin = ViewUtils.dip2px(0F)
            }
            val deleteLayoutParams = ic_delete.layoutParams as ConstraintLayout.LayoutParams
            deleteLayoutParams.apply {
                rightToRight = ConstraintLayout.LayoutParams.UNSET
                leftMargin = dip2px(5F)
                // The delete icon is pinned to the left edge at 160dp plus screenWidth*9/32, then
                // raised 22dp. With a 1080px screen, integer math gives 9720/32 = 303px, so the
                // top margin is 303px + 160dp - 22dp. onDragging uses the same vertical centre for
                // the delete circle.
                topMargin = (ViewUtils.screenWidth * 9 / 32) + dip2px(160F) - dip2px(22F)
            }
        } else if (JalveTecApplication.getInstance().hasNotch) {
            var layoutParams = drawerLayout.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.topMargin = ValueOf.NotchScreen.MARGIN_TOP
            var layoutParams1 = ff_mask.layoutParams as ConstraintLayout.LayoutParams
            layoutParams1.height = ValueOf.NotchScreen.MARGIN_TOP
            ff_mask.setVisible(false)
        }
    }

    // 缓存page
    val tabFragment: SparseArray<Fragment> = SparseArray()

    /**
     * Tab fragments are built lazily by getTabFragment and then kept in tabFragment, so switching
     * back reuses the same instance and its state.
     */
    private fun switchTabFragment(tab: Int) {
        if (tabFragment[tab] == null) {
            tabFragment.put(tab, getTabFragment(categoryList[tab], editCallback))
        }
        hashMapOf("tabName" to categoryList[tab].text)
        var fragmentTransaction = childFragmentManager.beginTransaction()
        hideOtherFragment(fragmentTransaction, tab)
        // New fragments are added with the index string as tag, which is what init's restore loop
        // searches for. commitAllowingStateLoss lets the switch go through even after the state
        // has been saved.
        if (!tabFragment[tab].isAdded) {
            fragmentTransaction.add(
                    R.id.creative_material_container,
                    tabFragment[tab], tab.toString()).commitAllowingStateLoss()
        } else {
            fragmentTransaction.show(tabFragment[tab]).commitAllowingStateLoss()
        }

    }

    //隐藏其他fragment
    private fun hideOtherFragment(fragmentTransaction: FragmentTransaction, tab: Int) {
        // A clone is edited so that removing the tab being shown leaves the real cache untouched;
        // every fragment left in the clone is hidden. If the shown tab is the only cached one,
        // nothing is hidden.
        tabFragment.clone().run {
            //删除要展示的fragment
            remove(tab)
            if (size() == 0) return
            for (i in 0 until size()) {
                keyAt(i)
                //当前是用的删除法，所以剩下的是没展示的
                fragmentTransaction.hide(valueAt(i))
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_creative_back -> onBack()
            R.id.iv_creative_previews -> goPreviews()
        }
    }


    /**
     * Starts true, so the first time the fragment becomes visible the selection is reset and the
     * canvas is redrawn from the scene; that visit sets it to false.
     */
    var isNendRefreshData = true

    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)
        if (isVisibleToUser) {
            if (isNendRefreshData) {
                elementControllerView.setState(elementControllerView.STATE_IDLE)
                edit_controller_layout.hide()
                creative_material_layout.notifyDataChange()
                isNendRefreshData = false
            }

            //是否第一次进入创作页
            val quickReplaceTipsKey = "quick_replace_tips_key"
            val defaultValue: Boolean = false
            // The quick-replace tip toast appears at the top on the first visible pass; the stored
            // flag then suppresses it until the preference is cleared.
            val quickReplaceTipsKeyValue: Boolean = SPUtils.getBoolean(quickReplaceTipsKey, defaultValue)
            if (!quickReplaceTipsKeyValue) {
                val toastView = LayoutInflater.from(activity).inflate(R.layout.toast_quick_replace_tips_layout, null, false)
                ToastUtils.showView(toastView, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 0)
                SPUtils.putBoolean(quickReplaceTipsKey, true)
            }
        }
    }

    private fun onBack() {
        activity?.onBackPressed()
    }

    fun goBack(): Boolean {
        return true
    }

    /**
     * checkCanGoBack returns true, so this returns false and the back press is passed on.
     */
    fun interceptBack(): Boolean {
        return !checkCanGoBack()
    }

    private fun checkCanGoBack(): Boolean {
        return true
    }

    private fun goPreviews() {
        eventU("create_click_single_preview")
        // context!! throws if the fragment is not attached when the preview icon is tapped.
        PreviewActivity.singlePreview(context!!)
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    /**
     * The tab is recorded, its fragment is shown, the store icon is set for that category, and
     * refresh is enabled only if the drawer is open at that moment.
     */
    override fun onTabSelected(tab: TabLayout.Tab) {
        lastTab = tab
        switchTabFragment(tab.position)
        tryShowStore(categoryList[tab.position].text)
        changeDrawerChildRefreshState(drawerLayout.isOpen())
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    /**
     * The store shortcut is hidden on the collection and upload tabs and shown on all others.
     */
    private fun tryShowStore(type: String?) {
        if (type == ValueOf.ElementFileType.COLLECT.tabName || type == ValueOf.ElementFileType.IMAGE_IMAGE.tabName) {
            iv_store.setVisible(false)
        } else {
            iv_store.setVisible(true)
        }
    }


    /**
     * The upload tab and the list tabs have different fragment types, so each is checked on its
     * own. Registering the view-created listener covers a fragment whose view does not exist yet;
     * the direct call covers one that already has a view (a null view is ignored).
     */
    private fun changeDrawerChildRefreshState(isOpen: Boolean) {
        if (categoryList[tabLayout.selectedTabPosition].text == ValueOf.ElementFileType.IMAGE_IMAGE.tabName) {
            val fragment = tabFragment[tabLayout.selectedTabPosition]
            if (fragment is UpLoadFragment) {
                fragment.setOnViewCreatedListener {
                    setRefreshState(it, isOpen)
                }
                setRefreshState(fragment.view, isOpen)
            }
        } else {
            val fragment = tabFragment[tabLayout.selectedTabPosition]
            if (fragment is AbsListElementFragment) {
                fragment.setOnViewCreatedListener {
                    setRefreshState(it, isOpen)
                }
                setRefreshState(fragment.view, isOpen)
            }
        }
    }

    /**
     * Nothing happens if the view or its matting_refresh_layout is missing.
     */
    private fun setRefreshState(view: View?, isOpen: Boolean) {
        view?.let {
            var refreshLayout = it.findViewById<SmartRefreshLayout>(R.id.matting_refresh_layout)
            refreshLayout?.let {
                it.setEnableRefresh(isOpen)
            }
        }
    }

    /**
     * Turns controller gestures into undo records, delete-zone feedback and dimming of the top
     * controls. The start and end snapshots pair up across the start and stop callbacks of each
     * gesture.
     */
    inner class ControllerViewCallback(editCallback: EditCallback) : ElementControllerView.OnControllerCallback {
        internal val fragment get() = this@CreativeFragment
        /**
         * Last closeness to the delete centre computed by contains: 0 at the centre, near 1 at the
         * rim.
         */
        private var ratio = 0f
        /**
         * Together with centerY, (0, 0) means the delete-circle centre has not been computed yet.
         */
        private var centerX = 0f
        private var centerY = 0f
        /**
         * Radius of the delete hit circle, 80dp in pixels.
         */
        private val radius: Int = dip2px(80f)
        /**
         * Deep copy of the sprite's local data taken when a gesture starts; restored before a
         * delete and used as the "before" state of setting revokes.
         */
        var startLocalData: SpriteLocalData? = null
        var endLocalData: SpriteLocalData? = null
        override fun onDragging(width: Int, height: Int, touchX: Float, touchY: Float) {
            Logger.t("dele").d("width = $width height = $height")
            // The centre is computed once, on the first drag. In horizontal scenes it sits at the
            // left edge at 160dp + width*9/32, matching the delete icon placed by updateOptimized.
            // For width 1080 at density 3 that is (0, 480 + 303.75). Vertical scenes use the top
            // centre (540, 0).
            if (centerX == 0f && centerY == 0f) {

                if (!SceneEntitySetMgr.isVertical()) {
                    centerX = 0f
                    centerY = dip2px(160f) + width * 9 / 32f
                } else {
                    centerX = width / 2f
                    centerY = 0f
                }
            }
            SceneEntitySetMgr.currentSprite?.let {
                // Inside the circle the sprite is flagged for deletion with the current ratio and
                // the open icon is shown; outside, the flag is cleared and ratio reset to 1.
                if (contains(touchX, touchY)) {
                    it.localData.isDelete = true
                    it.localData.ratio = ratio
                    ic_delete.setImageResource(R.drawable.ic_delete_open)
                } else {
                    it.localData.isDelete = false
                    it.localData.ratio = 1f
                    ic_delete.setImageResource(R.drawable.ic_delete_close)
                }
            }
        }

        /**
         * distance is the Euclidean distance from the touch to the centre. ratio reduces to
         * distance/radius: with radius 240px and distance 60px, ratio = 1 - 180/240 = 0.25. ratio
         * changes only when the touch is inside.
         */
        fun contains(touchX: Float, touchY: Float): Boolean {
            val disX = touchX - centerX
            val disY = touchY - centerY
            val distance = sqrt((disX * disX + disY * disY).toDouble()).toFloat()
            var contains = distance <= radius
            if (contains) {
                ratio = 1 - (radius - distance) / radius
            }
            return contains
        }

        /**
         * A deep copy is taken so that changes to localData during the drag do not alter the
         * "before" state.
         */
        override fun onStartDrag() {
            SceneEntitySetMgr.currentSprite?.run {
                startLocalData = localData.deepCopy()
            }
            showDeleteView()
            hideControllView()
        }

        /**
         * Each control fades to 0.4 alpha over 500ms and becomes unclickable only when its fade
         * ends, so taps during the fade still register.
         */
        fun hideControllView() {
            btn_revoke
                    .animate().alpha(0.4f)
                    .setDuration(500)
                    .withEndAction {
                        btn_revoke.isClickable = false
                    }.start()

            btn_unrevoke
                    .animate().alpha(0.4f)
                    .setDuration(500)
                    .withEndAction {
                        btn_unrevoke.isClickable = false
                    }.start()
            iv_creative_back
                    .animate().alpha(0.4f)
                    .setDuration(500)
                    .withEndAction {
                        iv_creative_back.isClickable = false
                    }.start()
            iv_creative_previews
                    .animate().alpha(0.4f)
                    .setDuration(500)
                    .withEndAction {
                        iv_creative_previews.isClickable = false
                    }.start()
            iv_store
                    .animate().alpha(0.4f)
                    .setDuration(500)
                    .withEndAction {
                        iv_store.isClickable = false
                    }.start()
        }

        /**
         * Both branches yield 0, so the icon always returns to its laid-out position. It is made
         * visible with the closed image as the 300ms animation starts.
         */
        fun showDeleteView() {
            val delx = if (!SceneEntitySetMgr.isVertical()) 0f else 0f
            val dely = if (!SceneEntitySetMgr.isVertical()) 0f else 0f
            ic_delete.animate().translationX(delx).translationY(dely).withStartAction({
                ic_delete.setVisible(true)
                ic_delete.setImageResource(R.drawable.ic_delete_close)
            }).setDuration(300).start()

        }

        /**
         * Horizontal scenes slide the icon left by its own width, vertical scenes slide it up by
         * its own height; it is hidden once the slide ends.
         */
        fun hideDeleteView() {
            val delx = if (!SceneEntitySetMgr.isVertical()) -ic_delete.width.toFloat() else 0f
            val dely = if (!SceneEntitySetMgr.isVertical()) 0f else -ic_delete.height.toFloat()
            ic_delete.animate().translationX(delx).translationY(dely).withEndAction({
                ic_delete.setVisible(false)
            }).setDuration(300).start()

        }

        /**
         * Clickability comes back at the start of the 300ms fade-in, unlike the hide path, which
         * waits for the end.
         */
        fun showControllView() {
            btn_revoke
                    .animate().alpha(1f)
                    .setDuration(300)
                    .withStartAction {
                        btn_revoke.isClickable = true
                    }.start()
            btn_unrevoke
                    .animate().alpha(1f)
                    .setDuration(300)
                    .withStartAction {
                        btn_unrevoke.isClickable = true
                    }.start()
            iv_creative_back
                    .animate().alpha(1f)
                    .setDuration(300)
                    .withStartAction {
                        iv_creative_back.isClickable = true
                    }.start()
            iv_creative_previews
                    .animate().alpha(1f)
                    .setDuration(300)
                    .withStartAction {
                        iv_creative_previews.isClickable = true
                    }.start()
            iv_store
                    .animate().alpha(1f)
                    .setDuration(300)
                    .withStartAction {
                        iv_store.isClickable = true
                    }.start()
        }

        override fun onStopDrag(touchX: Float, touchY: Float) {
            hideDeleteView()
            // A release at the very top edge only resets the selection's alpha and restores the
            // controls. The drag is then not recorded for undo.
            if (touchY <= 3) {
                editCallback.animationToDelete(touchX, touchY, false)
                showControllView()
                return
            }
            // When released over the delete circle, the pre-drag snapshot is put back before
            // deleting, so the delete revoke holds the original geometry. This relies on
            // onStartDrag having set startLocalData, and no revoke is added if the sprite is no
            // longer in the scene.
            if (contains(touchX, touchY)) {
                SceneEntitySetMgr.currentSprite?.run {
                    localData = startLocalData!!
                    var layer = editCallback.delete(this)
                    layer.let {
                        if (it != -1) addDeleteRevoke(this, it)
                    }
                    checkRevokeSize()
                }
            } else {
                // Otherwise the move is recorded as a setting change from the start snapshot to a
                // fresh end snapshot, but only if both exist.
                SceneEntitySetMgr.currentSprite?.run {
                    endLocalData = localData.deepCopy()
                    endLocalData?.let {
                        startLocalData?.let { startLocalData ->
                            addSettingSpriteRevoke(this, startLocalData, it)
                        }
                    }
                    checkRevokeSize()
                }
            }
            showControllView()
        }

        /**
         * Same preparation as a drag: snapshot first, then show the delete icon and dim the
         * controls.
         */
        override fun onStartScaleAndRotate() {
            SceneEntitySetMgr.currentSprite?.run {
                startLocalData = localData.deepCopy()
            }
            showDeleteView()
            hideControllView()
        }

        /**
         * A scale or rotate gesture never deletes; it always records start-to-end settings, then
         * hides the delete icon and restores the controls.
         */
        override fun onStopScaleAndRotate() {
            SceneEntitySetMgr.currentSprite?.run {
                endLocalData = localData.deepCopy()
                endLocalData?.let {
                    startLocalData?.let { startLocalData ->
                        addSettingSpriteRevoke(this, startLocalData, it)
                    }
                }
                checkRevokeSize()
            }
            hideDeleteView()
            showControllView()
        }

        /**
         * Scaling the whole layout only dims the controls; no undo step is recorded for it.
         */
        override fun onStartScaleLayout() {
            hideControllView()
        }

        override fun onStopScaleLayout() {
            showControllView()
        }

        /**
         * Only text sprites respond to a double selection, by opening the text editor.
         */
        override fun doubleSelected(sprite: Sprite) {
            if (sprite is TextSprite) {
                changeAddText(activity, sprite, editCallback)
            }
        }

        override fun doubleTap(sprite: Sprite) {
            editSingleTap(sprite)
        }

        /**
         * Local videos open the video picker (request 190), local images and GIFs the image picker
         * (189), and photo frames the frame flow. Any other sprite enters replace mode.
         */
        override fun editSingleTap(sprite: Sprite) {
            if (sprite is VideoSprite && sprite.isLocal) { // 可编辑视频素材
                //编辑视频
                openVideo()
            } else if ((sprite is ImageSprite || sprite is GifSprite) && sprite.isLocal) {// 可编辑图片素材
                //编辑图片
                openGallery()
            } else if (sprite is PhotoFrameSprite) { // 相框
                openEditFrame(sprite)
            } else {
                editCallback.replace()
            }
        }

        /**
         * An empty frame first needs a photo: request 188 uploads it in onActivityResult and opens
         * the frame editor with the uploaded URL as "filepath". A frame that already has content
         * opens the editor directly, with no path.
         */
        private fun openEditFrame(sprite: Sprite) {
            if (sprite.localData.fillContent == null) {
                // 选择照片
                PictureSelector.create(this@CreativeFragment)
                        .openGallery(PictureMimeType.ofImage())
                        .compress(true)
                        .compressGrade(1)
                        .compressMaxKB(1024)
                        .enableCrop(false)
                        .forResult(188)
            } else {
                // 跳转照片编辑页面
                startActivity(Intent(activity, PhotoFrameEditActivity::class.java))
            }
        }

        /**
         * index is the canvas child index. Text views are re-bound with setElement so their text
         * is laid out again; other views only redraw, and a missing or non-element child is
         * ignored.
         */
        override fun invalidateCallback(index: Int) {
            val childAt = creative_material_layout?.getChildAt(index)
            if (childAt is CreativeElementView) {
                if (childAt.mSprite is TextSprite) {
                    childAt.setElement(childAt.mSprite!!)
                } else {
                    childAt.invalidate()
                }
            }
        }

        /**
         * Forwarded to EditCallback so both the controller and the edit panels share the same
         * selection handling.
         */
        override fun materialSelected(sprite: Sprite) {
            editCallback.materialSelected(sprite)
        }

        override fun cancelSelected() {
            editCallback.cancelSelected()
        }
    }

    /**
     * Built once, on first access during init. Video comes first only when the scene already has
     * video sprites, which shifts every later tab index by one. Picture and upload tabs depend on
     * settings, and collection is always last.
     */
    private val categoryList: ArrayList<MaterialCategoryModel> by lazy {
        ArrayList<MaterialCategoryModel>().apply {
            if (SceneEntitySetMgr.hasVideoSprite()) {
                add(MaterialCategoryModel(ValueOf.ElementFileType.VIDEO.tabName, ValueOf.ElementFileType.VIDEO, mutableListOf()))
            }
            add(MaterialCategoryModel(ValueOf.ElementFileType.BACKGROUND_IMG.tabName, ValueOf.ElementFileType.BACKGROUND_IMG, mutableListOf()))
            add(MaterialCategoryModel(ValueOf.ElementFileType.PERSON_LOTTIE.tabName, ValueOf.ElementFileType.PERSON_LOTTIE, mutableListOf()))
            add(MaterialCategoryModel(ValueOf.ElementFileType.TEXT_IMG.tabName, ValueOf.ElementFileType.TEXT_IMG, mutableListOf()))
            add(MaterialCategoryModel(ValueOf.ElementFileType.PROP_IMG.tabName, ValueOf.ElementFileType.PROP_IMG, mutableListOf()))
            add(MaterialCategoryModel(ValueOf.ElementFileType.PHOTO_FRAME_SVG.tabName, ValueOf.ElementFileType.PHOTO_FRAME_SVG, mutableListOf()))
            add(MaterialCategoryModel(ValueOf.ElementFileType.GIF.tabName, ValueOf.ElementFileType.GIF, mutableListOf()))
            add(MaterialCategoryModel(ValueOf.ElementFileType.SHAPE_IMAGE.tabName, ValueOf.ElementFileType.SHAPE_IMAGE, mutableListOf()))
            if (MaterialLocalSetting.hasImageMaterial) {
                add(MaterialCategoryModel(ValueOf.ElementFileType.PICTURE.tabName, ValueOf.ElementFileType.PICTURE, mutableListOf()))
            }
            if (JalveTecApplication.isOpenUpload()) {
                add(MaterialCategoryModel(ValueOf.ElementFileType.IMAGE_IMAGE.tabName, ValueOf.ElementFileType.IMAGE_IMAGE, mutableListOf()))
            }
            add(MaterialCategoryModel(ValueOf.ElementFileType.COLLECT.tabName, ValueOf.ElementFileType.COLLECT, mutableListOf()))
        }
    }

    /**
     * TabLayout's first child is the strip holding the tab views. The chosen tab is dimmed to 0.3,
     * and its touch listener returns disable, which swallows touches while disabled; an
     * out-of-range index changes nothing.
     */
    internal fun disableTabLayout(index: Int, disable: Boolean) {
        val tabs = tabLayout.getChildAt(0) as LinearLayout
        val tabCount = tabs.childCount
        for (i in 0 until tabCount) {
            if (i == index) {
                val view = (tabs.getChildAt(i))
                view.alpha = if (disable) 0.3f else 1f
                tabs.getChildAt(i).setOnTouchListener(View.OnTouchListener { _, _ -> disable })
            }
        }
    }

    /**
     * Builds a sprite from the event URL using the selected tab's file type and a random UUID as
     * its id. It replaces the current material while the replace mask is visible, and is added as
     * a new material otherwise.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun handleAddImgElement(urlEvent: ImgUrlEvent) {
        val sprite = SpriteFactory.createSprite(urlEvent.url)
        val newSprite = sprite.createSprite(urlEvent.url, categoryList.getSafe(tabLayout.selectedTabPosition).fileType.type, UUID.randomUUID().toString())
        if (editCallback is IEditCallback) {
            if (editCallback.isInReplace()) {
                editCallback.changeMaterial(newSprite)
            } else {
                (editCallback as IEditCallback).addMaterial(newSprite)
            }
        }
    }

    /**
     * The controller overlay is hidden for the bus code named HIDE and shown again for SHOW.
     */
    @Subscribe(code = ValueOf.ControllViewStatus.HIDE)
    fun onAnimationStart() {
        elementControllerView.setVisible(false)
    }

    @Subscribe(code = ValueOf.ControllViewStatus.SHOW)
    fun onAnimationEnd() {
        elementControllerView.setVisible(true)
    }

    /**
     * Every edit here changes SceneEntitySetMgr.mScene.sprites and creative_material_layout at the
     * same index, so positions in one can be used to find views in the other.
     */
    inner class EditCallback : IEditCallback {
        internal val fragment get() = this@CreativeFragment

        override fun addMaterial(sprite: Sprite, isRecordRevoke: Boolean) {
            // Adding is refused once the child count equals the template maximum, with a toast
            // that shows the limit.
            if (SceneEntitySetMgr.mTemplateModel.getChildCount() == ValueOf.TemplateDefault.MAX_ELEMENT_COUNT) {
                ToastUtils.show(String.format(getString(R.string.creative_material_count_overlimit), ValueOf.TemplateDefault.MAX_ELEMENT_COUNT))
                return
            }
            // Appended through the overload below; a text sprite is then selected at once and the
            // text panel opened.
            addMaterial(sprite, -1)
            if (sprite is TextSprite) {
                sprite.localData.isSelect = true
                elementControllerView.setState(elementControllerView.STATE_EDIT)
                edit_controller_layout.showText()
            }
            // Callers that replay an insert pass false, so the same step is not recorded twice.
            if (isRecordRevoke) {
                addInsertRevoke(sprite)
            }
            checkRevokeSize()
            recordMaterialBrowser(sprite.resourceId, sprite.fileType)
        }

        override fun checkRevokeEnable() {
            checkRevokeSize()
        }

        /**
         * The scene model and the canvas are given the same index so their positions stay aligned.
         */
        fun addMaterial(sprite: Sprite, index: Int = -1) {
            SceneEntitySetMgr.addSprite(sprite, index)
            creative_material_layout.insertItem(sprite, index)
        }

        /**
         * 拖入删除区域时调整选中素材的透明度
         */
        fun animationToDelete(x: Float, y: Float, inDelete: Boolean) {
            // The selected sprite's position in the scene list is used as its canvas child index.
            // The guards skip the update when the view already has the target alpha, so repeated
            // calls change nothing. x and y are not used.
            val alpha = if (inDelete) 0.3f else 1f
            val sprite = SceneEntitySetMgr.mScene.sprites.find { sprite ->
                sprite.localData.isSelect
            }
            sprite?.let {
                val pos = SceneEntitySetMgr.mScene.sprites.indexOf(it)
                val childAt = creative_material_layout.getChildAt(pos)
                if (inDelete) {
                    if (childAt.alpha != 1f) return
                } else {
                    if (childAt.alpha == 1f) return
                }
                childAt.alpha = alpha
                elementControllerView.alpha = alpha
            }
        }

        /**
         * Does nothing for a sprite not in the scene. Otherwise it applies the optional localData,
         * points the controller at the sprite, and refreshes its view, re-binding text so it lays
         * out again.
         */
        fun updateSprite(sprite: Sprite, localData: SpriteLocalData? = null) {
            if (SceneEntitySetMgr.mScene.sprites.contains(sprite)) {
                val index = SceneEntitySetMgr.mScene.sprites.indexOf(sprite)
                localData?.let {
                    sprite.localData = it
                }
                val childAt = creative_material_layout.getChildAt(index)
                elementControllerView.setData(sprite)
                elementControllerView.invalidate()
                if (sprite is TextSprite && childAt is CreativeElementView) {
                    childAt.setElement(sprite)
                } else {
                    childAt.invalidate()
                }
            }
        }

        override fun changeMaterial(sprite: Sprite) {
            // Nothing happens unless there is a current material. Its attributes are copied onto
            // the incoming sprite so the replacement takes its place and size. Dismissing the mask
            // also runs the dismiss listener added in replace.
            SceneEntitySetMgr.getCurMaterialElements()?.run {
                //处理后台返回数据缩放为和原素材相同大小
                copySpriteAttribute(this, sprite)
                changeMaterial(this, sprite)
                replace_mask_view.dismiss()
                elementControllerView.setState(elementControllerView.STATE_IDLE)

                addReplaceRevoke(this, sprite)
                checkRevokeSize()
                recordMaterialBrowser(sprite.resourceId, sprite.fileType)
            }
        }

        /**
         * The new sprite takes the old one's index in both model and canvas; an old sprite not in
         * the scene changes nothing.
         */
        fun changeMaterial(oldSprite: Sprite, newSprite: Sprite) {
            val index = SceneEntitySetMgr.mScene.sprites.indexOf(oldSprite)
            if (index >= 0) {
                SceneEntitySetMgr.mScene.sprites.remove(oldSprite)
                SceneEntitySetMgr.mScene.sprites.add(index, newSprite)
                creative_material_layout.notifyItem(index, newSprite)
            }
        }

        /**
         * Redraws the element in place and keeps the controller in edit state.
         */
        override fun changeElement(sprite: Sprite) {
            val index = SceneEntitySetMgr.mScene.sprites.indexOfSafe(sprite)
            creative_material_layout.notifyItem(index, sprite)
            elementControllerView.setState(elementControllerView.STATE_EDIT)
            recordMaterialBrowser(sprite.resourceId, sprite.fileType)
        }

        /**
         * Both animation clicks close the drawer if it is open and hide the store shortcut.
         */
        override fun timeAnimClick(sprite: Sprite) {
            if (drawerLayout.isOpen()) {
                drawerLayout.toggleState()
            }
            iv_store.setVisible(false)
        }

        override fun handAnimClick(sprite: Sprite, view: CreativeElementView) {
            if (drawerLayout.isOpen()) {
                drawerLayout.toggleState()
            }
            iv_store.setVisible(false)
        }

        /**
         * Moves the current sprite to the last index, which draws on top because later children in
         * a ViewGroup are drawn over earlier ones. The revoke gets the old index and flag 0;
         * setBottom passes 1.
         */
        override fun setTop() {
            eventU("material_click_to_front")
            if (drawerLayout.isOpen()) {
                drawerLayout.toggleState()
            }
            SceneEntitySetMgr.currentSprite?.let {
                // For example, with five sprites and the selected one at index 1, it moves to
                // index 4 and the revoke records 1.
                val layer = setLayer(it, SceneEntitySetMgr.mScene.sprites.size - 1)
                if (layer != -1) addSwapLayerRevoke(it, layer, 0)
                checkRevokeSize()
            }
        }

        fun setTop(sprite: Sprite): Int {
            return setLayer(sprite, SceneEntitySetMgr.mScene.sprites.size - 1)
        }

        override fun setBottom() {
            eventU("material_click_to_back")
            if (drawerLayout.isOpen()) {
                drawerLayout.toggleState()
            }
            SceneEntitySetMgr.currentSprite?.let {
                val layer = setLayer(it, 0)
                if (layer != -1) addSwapLayerRevoke(it, layer, 1)
                checkRevokeSize()
            }
        }

        /**
         * The sprite and its view are moved to pos in both the list and the canvas, and the old
         * index is returned. -1 comes back if the sprite is absent or pos is outside 0 to size-1.
         * With [A, B, C], setLayer(A, 2) returns 0 and leaves [B, C, A].
         */
        fun setLayer(sprite: Sprite, pos: Int): Int {
            val has = SceneEntitySetMgr.mScene.sprites.contains(sprite)
            Logger.d("setLayer pos = $pos has = $has")
            if (has && pos > -1 && pos < SceneEntitySetMgr.mScene.sprites.size) {
                val index = SceneEntitySetMgr.mScene.sprites.indexOf(sprite)
                Logger.d("setLayer index = $index")
                SceneEntitySetMgr.mScene.sprites.remove(sprite)
                SceneEntitySetMgr.mScene.sprites.add(pos, sprite)
                val view = creative_material_layout.getChildAt(index)
                creative_material_layout.removeView(view)
                creative_material_layout.addView(view, pos)
                return index
            }
            return -1
        }

        /**
         * Toggles the flip flag, flips the view in the given orientation and records a flip
         * revoke. Nothing happens if the current sprite is not in the scene.
         */
        override fun flip(orientation: Int) {
            eventU("material_click_flip")
            val sprite = SceneEntitySetMgr.currentSprite
            sprite?.run {
                val index = SceneEntitySetMgr.mScene.sprites.indexOf(this)
                if (index == -1) return
                this.outward.isFlipped = !this.outward.isFlipped
                creative_material_layout.flip(orientation, index)
                addFlipRevoke(this)
                checkRevokeSize()
            }
        }

        /**
         * Toggles the flip with no revoke step and always passes orientation 0 to the canvas.
         */
        fun updateFlip(sprite: Sprite) {
            if (SceneEntitySetMgr.mScene.sprites.contains(sprite)) {
                sprite.outward.isFlipped = !sprite.outward.isFlipped
                val index = SceneEntitySetMgr.mScene.sprites.indexOf(sprite)
                creative_material_layout.flip(0, index)
            }
        }

        /**
         * The delete button path; an index of -1 means nothing was removed, so no revoke is
         * recorded.
         */
        override fun deleteClick() {
            val sprite = SceneEntitySetMgr.currentSprite
            sprite?.run {
                var layer = delete(this)
                layer.let {
                    if (it != -1) addDeleteRevoke(this, it)
                }
                checkRevokeSize()
            }
        }

        /**
         * Returns the removed index so a revoke can reinsert the sprite at the same layer, or -1
         * when the sprite is not in the scene.
         */
        fun delete(sprite: Sprite): Int {
            val indexOf = SceneEntitySetMgr.mScene.sprites.indexOf(sprite)
            if (indexOf > -1) {
                SceneEntitySetMgr.mScene.sprites.remove(sprite)
                elementControllerView.setState(elementControllerView.STATE_IDLE)
                creative_material_layout.removeViewAt(indexOf)
                edit_controller_layout.hide()
                return indexOf
            }
            return -1
        }

        /**
         * Exactly one sprite stays selected. If the drawer is open it is closed first, and the
         * panel appears 300ms later, once the drawer has moved out of the way.
         */
        override fun materialSelected(sprite: Sprite) {
            SceneEntitySetMgr.mScene.sprites.forEach {
                it.localData.isSelect = it == sprite
            }
            if (drawerLayout.isOpen()) {
                drawerLayout.toggleState()
                Handler().postDelayed({
                    edit_controller_layout.show()
                    edit_gesture_layout.hide()
                }, 300)
            } else {
                edit_controller_layout.show()
                edit_gesture_layout.hide()
            }
            iv_store.setVisible(false)
        }

        /**
         * Store visibility is restored according to the tab now selected.
         */
        override fun cancelSelected() {
            tryShowStore(categoryList[tabLayout.selectedTabPosition].text)
            edit_controller_layout.hide()
            edit_gesture_layout.hide()
        }

        // 是否在替换页面
        override fun isInReplace(): Boolean {
            return replace_mask_view.visibility == View.VISIBLE
        }

        /**
         * Each background change is also reported through recordBackgoundBrowser.
         */
        override fun setBackground(url: String?) {
            creative_material_layout.setBackground(url)
            recordBackgoundBrowser()
        }

        /**
         * Only Lottie and GIF sprites on their first add start the STAY animation.
         */
        override fun onMaterailViewAdd(view: CreativeElementView) {
            view.mSprite?.run {
                if ((this is LottieSprite || this is GifSprite) && localData.isFirstAdd) {
                    view.playAnimation(CreativeElementView.AnimType.STAY)
                }
            }
        }

        /**
         * Selects the first tab whose category file type matches the current sprite and refreshes
         * every cached element fragment. It then locks tab 0, the controller and the screen behind
         * the mask until the replace mask is dismissed. With no current sprite only the edit panel
         * is hidden.
         */
        override fun replace() {
            eventU("material_click_swap")
            SceneEntitySetMgr.currentSprite?.run {
                val scale = scaleLayout.getScaleValues()
                for (i in categoryList.indices) {
                    if (fileType != categoryList[i].fileType.type) continue
                    //切换素材标签
                    tabLayout.getTabAt(i)?.select()
                    break
                }
                //刷新素材
                tabFragment.clone().run {
                    for (i in 0 until size()) {
                        keyAt(i)
                        if (valueAt(i) is AbsElementFragment) {
                            (valueAt(i) as AbsElementFragment).notifyDataChange()
                        }
                    }
                }
                disableTabLayout(0, true)
                elementControllerView.isEnabled = false
                ff_mask.setVisible(true)
                replace_mask_view.updateSprite(this, scale)
                replace_mask_view.addDissmissListener {
                    disableTabLayout(0, false)
                    elementControllerView.isEnabled = true
                    ff_mask.setVisible(false)
                }
            }
            edit_controller_layout.hide()
        }
    }

    /**
     * Declared before controllerViewCallback, whose initializer uses it, so it already exists when
     * that runs.
     */
    internal var editCallback = EditCallback()
    private val controllerViewCallback = ControllerViewCallback(editCallback)


    // 打开相机或相册
    fun openGallery() {
        // Request code 189; the result is uploaded in onActivityResult and replaces the current
        // material.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .isGif(true)
                .compress(true)
                .previewGif(true)
                .compressGrade(4)
                .compressMaxKB(512)
                .isShowOverRotate(true)
                .compressWH(ViewUtils.computeDistanceWithPhoneWidth(2, 1), ViewUtils.computeDistanceWithPhoneHeight(2, 1))
                .forResult(189)
    }

    // 打开相册选择视频
    fun openVideo() {
        // Request code 190, handled in onActivityResult, where the picked video is uploaded and
        // replaces the current material.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofVideo())
                .isShowCamera(false)
                .notChooseVideoSecond(20)// 选择视频时的秒数
                .forResult(190)
    }

    /**
     * Only successful results with data are handled; other outcomes are ignored. Each upload's
     * disposable is handed to mPresenter.addDisposable.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                // Frame photo: after upload, the frame editor is opened with the URL only if a
                // current sprite exists; failure shows a toast.
                188 -> {
                    val disposable = uploadHandleData(data, { url: String ->
                        SceneEntitySetMgr.currentSprite?.let {
                            val intent = Intent(activity, PhotoFrameEditActivity::class.java)
                            intent.putExtras(bundleOf("filepath" to url))
                            startActivity(intent)
                        }
                    }, { ToastUtils.show(R.string.frame_material_upload_failure) })
                    disposable?.let {
                        mPresenter.addDisposable(it)
                    }
                }
                189 -> {
                    // The type follows the extension, ignoring case: "a.GIF" becomes GIF and
                    // "a.png" becomes IMAGE_IMAGE. The sprite is marked local and then replaces
                    // the current material.
                    val func = { it: String ->
                        val type = if (it.toLowerCase().endsWith("gif")) {
                            ValueOf.ElementFileType.GIF
                        } else {
                            ValueOf.ElementFileType.IMAGE_IMAGE
                        }
                        val sprite = SpriteFactory.createSprite(it)
                        val sprite1 = sprite.createSprite(it, type.type, UUID.randomUUID().toString(), type.materialType, true)
                        editCallback.changeMaterial(sprite1)
                    }
                    val disposable = uploadHandleData(data, func, { ToastUtils.show(R.string.save_and_share_save_fail) })
                    disposable?.let {
                        mPresenter.addDisposable(it)
                    }
                }
                // Video: the uploaded path becomes a local VIDEO sprite that replaces the current
                // material; no failure handler is passed.
                190 -> {
                    val disposable = uploadHandleData(data, { path: String ->
                        Logger.d("upload video finish path = $path")
                        val sprite = SpriteFactory.createSprite(path).createSprite(path, ValueOf.ElementFileType.VIDEO.type, UUID.randomUUID().toString(), ValueOf.ElementFileType.VIDEO.materialType, true)
                        editCallback.changeMaterial(sprite)
                    })
                    disposable?.let {
                        mPresenter.addDisposable(it)
                    }
                }
            }
        }
    }

    /**
     * File types without an entry in browseMap are not reported. The request's outcome is only
     * logged.
     */
    private fun recordMaterialBrowser(resourceId: String, type: Int) {
        ValueOf.MaterialBrowseType.browseMap[type]?.run {
            RetrofitMgr.getCommonRetrofit()
                    .create(JalveTecApi.CommonApi::class.java)
                    .recordBrowser(resourceId, this)
                    .buildScheduler()
                    .subscribe(Consumer {
                        Logger.t(TAG).d("记录成功 ", it.code)
                    }, Consumer {
                        Logger.t(TAG).d("记录失败 => %s", it.localizedMessage)
                    })
        }
    }

    /**
     * Reported only when the background has a valid URL and a non-null resourceId.
     */
    private fun recordBackgoundBrowser() {
        if (SceneEntitySetMgr.mScene.background?.url.isValid()) {
            SceneEntitySetMgr.mScene.background?.run {
                if (this.resourceId == null) return
                recordMaterialBrowser(this.resourceId!!, this.fileType)
            }
        }
    }

    @Subscribe(code = ValueOf.AddText.CALL_EDIT_CHANGE)
    fun callTextEdit() {
        // The cast requires the current sprite to be a TextSprite; any other value, null included,
        // throws.
        changeAddText(activity, SceneEntitySetMgr.currentSprite as TextSprite, editCallback)
    }
}
