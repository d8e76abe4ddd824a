/*
 * Shows the scenes of the template held by SceneEntitySetMgr as a horizontal, snapping card list,
 * with controls to add, copy, delete, drag-reorder and retime scenes, set transitions, preview,
 * publish, save a draft and leave. Per-scene transitions are cached in mEnterAniSet, which is kept
 * index-for-index parallel to the scene list by every insert, copy, delete and swap. The cache is
 * written back to the scenes only by applyScenesTransformEffect, which runs before preview,
 * publish and save. The scroll-idle callback is the one place that picks the current scene and
 * refreshes labels and transition icons, and onItemMoveEnd forces it with a tiny scroll after each
 * structural change. Back presses go through interceptBack, which asks before leaving when the
 * template JSON has changed.
 */
package com.jalvetec.smartoon.ui.creative.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.android.guide.NewbieGuide
import com.android.guide.core.Controller
import com.android.guide.listener.OnLayoutInflatedListener
import com.android.guide.model.GuidePage
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.framework.utils.TooFastChecker
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.getS
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.getResDrawable
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.framework.utils.function.removeAtSafe
import com.jalvetec.framework.utils.hardware.VibratorUtils
import com.jalvetec.laihuabase.base.BaseFragment
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.addScene
import com.jalvetec.laihuabase.creative.getChildCount
import com.jalvetec.laihuabase.model.TransformEffect
import com.jalvetec.laihuabase.mvp.BasePresenter
import com.jalvetec.laihuabase.statics.eventU
import com.jalvetec.laihuabase.widget.callback.SimpleDragCallback
import com.jalvetec.laihuabase.widget.dialog.getDialogInstance
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.base.JalveTecApplication
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.creative.CreativeActivity
import com.jalvetec.smartoon.ui.creative.DraftSaver
import com.jalvetec.smartoon.ui.creative.PreviewActivity
import com.jalvetec.smartoon.ui.creative.PublishActivity
import com.jalvetec.smartoon.ui.creative.music.MusicActivity
import com.jalvetec.smartoon.ui.layoutManger.CenterZoomLayoutManager
import com.belrelia.simpleadapter.SimpleAdapter
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_scenes.view.*
import kotlinx.android.synthetic.main.layout_scenes_list_item.view.*
import java.util.Collections

/**
 * Also acts as the drag callback, so ItemTouchHelper reorders through onItemMove and onItemMoveEnd
 * here.
 */
class ScenesFragment : BaseFragment<BasePresenter>(), View.OnClickListener,
        SimpleDragCallback.ISimpleDragCallback {

    /**
     * Implemented by the host context and picked up in onAttach; goCreative is called when a scene
     * card is tapped.
     */
    interface IScenesFragmentListener {
        fun goCreative()
    }

    /**
     * Assigned in onAttach only when the host context implements IScenesFragmentListener, and read
     * by the card click handler.
     */
    private lateinit var mListener: IScenesFragmentListener

    private lateinit var mVibrator: VibratorUtils

    /**
     * onClick returns at once whenever isTooFast(200) reports true, so handlers are skipped for
     * that click.
     */
    private var mTooFastChecker = TooFastChecker()

    lateinit var mScenesView: RecyclerView

    lateinit var mTvSceneCount: TextView

    private val sceneScale = 0.16f

    /**
     * Fraction of the screen width left empty on each side of a card, so a card spans 1 - 2 * 0.16
     * = 0.68 of the width; on a 1080 px screen the inset is 172 px and a card is 734 px.
     */
    private val paddingRatio = 0.16f

    /**
     * Once true, checkCanGoBack lets every later back press through without checking the template
     * again.
     */
    private var canGoBack = false

    /**
     * Read from SceneEntitySetMgr on first use and then kept, while several methods below read
     * SceneEntitySetMgr.mTemplateModel directly instead.
     */
    private val mTemplateModel by lazy { SceneEntitySetMgr.mTemplateModel }

    /**
     * Transition cache: entry i is the enter effect of scene i. Edits go here first and reach the
     * scenes only through applyScenesTransformEffect.
     */
    var mEnterAniSet = arrayListOf<TransformEffect>()

    init {
        // saveWorks hands its draft-save subscription to this presenter.
        mPresenter = BasePresenter()
    }

    private fun initTransformIv() {
        // Top and bottom padding are set first because the horizontal padding call below reads
        // paddingTop and paddingBottom back.
        val bottomPadding = dip2px(3f)
        val topPadding = dip2px(3f)
        mRootView.rl_scenes_list.setPadding(mRootView.rl_scenes_list.paddingLeft, topPadding, mRootView.rl_scenes_list.paddingRight, bottomPadding)
        val transFormImgPadding = dip2px(8f)
        // The 8 dp item decoration is taken off the list padding, so a card's visible edge still
        // starts at screenWidth * 0.16 (1080 px screen, 8 dp = 24 px: 172 - 24 = 148 px).
        val listPadding = (ViewUtils.screenWidth * paddingRatio).toInt() - transFormImgPadding
        mRootView.rl_scenes_list.setPadding(listPadding, mRootView.rl_scenes_list.paddingTop, listPadding, mRootView.rl_scenes_list.paddingBottom)
        //列表高度 = 屏幕宽度 * 宽高比 *（1 - 2 * paddingRatio）
        val aspectRatio = if (SceneEntitySetMgr.isVertical()) 16 / 9f else 9 / 16f
        // Example: 1080 px wide and vertical gives 1080 * 16/9 * 0.68 = 1305.6, stored as 1305 px
        // plus the two 3 dp paddings; landscape gives 1080 * 9/16 * 0.68 = 413 px.
        val listHeight = ViewUtils.screenWidth * aspectRatio * (1 - paddingRatio * 2)
        val listLp = mRootView.rl_scenes_list.layoutParams as ConstraintLayout.LayoutParams
        listLp.height = listHeight.toInt() + bottomPadding + topPadding
        mRootView.rl_scenes_list.layoutParams = listLp
        mRootView.rl_scenes_list.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // The same 8 dp on both sides of every card leaves room between neighbours for the
                // transition icons.
                outRect.set(transFormImgPadding, 0, transFormImgPadding, 0)
            }
        })
        val v = mRootView.fake_location_view
        val fakeLp = v.layoutParams as ConstraintLayout.LayoutParams
        // Sized to one card's width, the same 0.68 of the screen as the list's content area.
        fakeLp.width = (ViewUtils.screenWidth * (1 - paddingRatio * 2)).toInt()
        v.layoutParams = fakeLp
    }

    /**
     * 更新动画转场图标的显示和状态
     */
    fun updateTransFormImgStatus(pos: Int) {
        // The left icon stands for the transition into scene pos (mEnterAniSet[pos]) and the right
        // icon for the transition into pos + 1. The first scene has no left icon and the last has
        // no right icon. A "set" drawable means the effect type is not none, otherwise the "add"
        // drawable is shown.
        if (pos == 0) {
            mRootView.iv_scenes_list_view_left.setVisible(false)
        } else {
            val transFormImg = if (mEnterAniSet[pos].type != ValueOf.ElementsAniType.none)
                R.drawable.ic_scenes_transform_set else R.drawable.ic_scenes_transform_add
            mRootView.iv_scenes_list_view_left.background = getResDrawable(transFormImg)
            mRootView.iv_scenes_list_view_left.setVisible(true)
        }

        if (pos == mTemplateModel.scenes.size - 1) {
            mRootView.iv_scenes_list_view_right.setVisible(false)
        } else {
            // Bounds-checked because the cache may not yet hold an entry for pos + 1.
            val transFormImg = if (mEnterAniSet.size > pos + 1 && mEnterAniSet[pos + 1].type != ValueOf.ElementsAniType.none)
                R.drawable.ic_scenes_transform_set else R.drawable.ic_scenes_transform_add
            mRootView.iv_scenes_list_view_right.background = getResDrawable(transFormImg)
            mRootView.iv_scenes_list_view_right.setVisible(true)
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        val verticalVideo = SceneEntitySetMgr.mTemplateModel.optimized == ValueOf.TemplateOptimized.vertical
        //缓存各场景的转场动画，用户确定使用时再赋值给scene
        for (i in 0 until mTemplateModel.scenes.size) {
            mEnterAniSet.add(mTemplateModel.scenes[i].enterEffect)
        }
        // This reads the current scene before the first scroll-idle callback has run, so it shows
        // whatever scene SceneEntitySetMgr already holds as current.
        mVibrator = VibratorUtils(context!!)
        mScenesView = mRootView.rl_scenes_list
        mTvSceneCount = requireView().tv_scenes_list_item_title
        mTvSceneCount.setVisible(true)
        val mLinearSnapHelper = LinearSnapHelper()// 设置RecyclerView 滚动居中
        // Together with the layout manager below, scrolling settles with one card snapped to the
        // centre.
        mLinearSnapHelper.attachToRecyclerView(mScenesView)
        mScenesView.layoutManager = CenterZoomLayoutManager(context!!,
                LinearLayoutManager.HORIZONTAL, sceneScale, null)
        mScenesView.adapter = SimpleAdapter(mTemplateModel.scenes, R.layout.layout_scenes_list_item) { _, _ ->
            if (mTemplateModel.scenes.size > this.layoutPosition) {
                val scene = mTemplateModel.scenes[this.layoutPosition]
                itemView.iv_scenes_list_item.scene = scene
            }
        }.bindEvent {
            itemView.setOnClickListener { mListener.goCreative() }
        }
        initTransformIv()
        mRootView.iv_scenes_list_view_right.setOnClickListener(this)
        mRootView.iv_scenes_list_view_left.setOnClickListener(this)
        mScenesView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                Logger.t(TAG).d("onScrollStateChanged $newState")
                // On idle, the first completely visible item becomes the current scene. The
                // counter shows it 1-based, SceneEntitySetMgr switches to it, and the time label
                // and icons are refreshed. With more than one scene the transition guide may
                // appear. Layout managers that are not LinearLayoutManager are ignored.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    when (val manager = mScenesView.layoutManager) {
                        is LinearLayoutManager -> {
                            val pos = manager.findFirstCompletelyVisibleItemPosition()
                            Logger.d("onScrolled pos = $pos")
                            if (pos >= 0 && pos < SceneEntitySetMgr.getScenesCount()) {
                                mTvSceneCount.text = getS(R.string.creative_scenes_count_tips, pos + 1)
                                SceneEntitySetMgr.setCurrentScene(pos)
                                requireView().tv_scenes_time?.run {
                                    text = String.format("%dS", SceneEntitySetMgr.mScene.duration.toInt())
                                }
                                updateTransFormImgStatus(pos)
                                if (SceneEntitySetMgr.getScenesCount() > 1) {
                                    showTranslateGuide()
                                }
                            }
                        }
                    }
                } else {
                    // Both icons stay hidden while the list is moving and come back through
                    // updateTransFormImgStatus once it is idle.
                    requireView().iv_scenes_list_view_right.setVisible(false)
                    requireView().iv_scenes_list_view_left.setVisible(false)
                }
            }
		})
        requireView().btn_scenes_new.setOnClickListener(this)
        requireView().btn_scenes_music.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                eventU("scene_page_click_sound")
                context?.run {
                    startActivity(Intent(this, MusicActivity::class.java))
                }
            }
        })
        requireView().btn_scenes_delete.setOnClickListener(this)
        requireView().btn_scenes_copy.setOnClickListener(this)
        requireView().btn_scenes_previews.setOnClickListener(this)
        requireView().btn_scenes_post.setOnClickListener(this)
        requireView().btn_scenes_save.setOnClickListener(this)
        requireView().btn_scenes_back.setOnClickListener(this)
        requireView().iv_scenes_list_time_add.setOnClickListener(this)
        requireView().iv_scenes_list_time_less.setOnClickListener(this)
        // SimpleDragCallback reports drags to this fragment, which swaps the scene and its cached
        // transition in step.
        ItemTouchHelper(SimpleDragCallback(mScenesView.adapter!!, this)).attachToRecyclerView(requireView().rl_scenes_list)
        requireView().tv_scenes_time.text = String.format("%dS", SceneEntitySetMgr.mScene.duration.toInt())
        // Delayed so the list has laid out; it selects scene 0 through the scroll-idle path, which
        // sets the counter, time and icons.
        mScenesView.postDelayed({ onItemMoveEnd(0) }, 100)
        updateScenesTotalTime()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is IScenesFragmentListener) {
            mListener = context
        }
    }

    private var guideControll: Controller? = null
    private fun showGuide() {
        val scenePageGuide = GuidePage.newInstance()
                .setLayoutRes(R.layout.guide_scene_page_duration_layout)
        val sceneCopyGuide = GuidePage.newInstance()
                .setLayoutRes(R.layout.guide_scene_copy_layout)

        guideControll = NewbieGuide.with(activity)
                .setLabel("setting_scene_duration_label")
                .alwaysShow(false)
                .addGuidePage(scenePageGuide)
                .addGuidePage(sceneCopyGuide)
                .build()
        guideControll?.show()
    }

    private fun showTranslateGuide() {
        // Shown only when the left icon is visible, that is when the current scene is not the
        // first. The guide is kept in guideControll so checkCanGoBack can remove it.
        val anchor = requireView().iv_scenes_list_view_left
        if (anchor?.visibility == View.VISIBLE) {
            val translateGuide = GuidePage.newInstance()
                    .setLayoutRes(R.layout.guide_scene_translate_layout, R.id.tv_know)
                    .setEverywhereCancelable(false)
                    .setOnLayoutInflatedListener(object : OnLayoutInflatedListener {
                        override fun onLayoutInflated(view: View, controller: Controller) {
                            //引导布局对齐转场图标中心
                            val params = view.layoutParams as RelativeLayout.LayoutParams
                            val location = IntArray(2)
                            anchor.getLocationInWindow(location)
                            // Centres the guide on the icon: an icon at window x 40 with width 48
                            // gives a left margin of 64.
                            params.leftMargin = location[0] + anchor.width / 2
                            view.layoutParams = params
                        }
                    })
            guideControll = NewbieGuide.with(activity)
                    .setLabel("setting_scene_translate_label")
                    .alwaysShow(false)
                    .addGuidePage(translateGuide)
                    .countDown(false)
                    .build()
            guideControll?.show()
        }
    }

    override fun onVisibleToUserChanged(isVisibleToUser: Boolean) {
        super.onVisibleToUserChanged(isVisibleToUser)
        // Rebinds every card when the page becomes visible again, so each card redraws from its
        // current scene data.
        if (isVisibleToUser) {
            mScenesView.adapter?.notifyDataSetChanged()
        }
    }

    override fun getResId() = R.layout.fragment_scenes

    override fun onClick(v: View?) {
        if (mTooFastChecker.isTooFast(200)) return
        when (v!!.id) {
            // Copy, new and the two time buttons refresh the total time right away; delete does it
            // inside its confirm callback.
            R.id.btn_scenes_copy -> {//复制场景
                copyScenes()
                updateScenesTotalTime()
            }
            R.id.btn_scenes_new -> {//添加新场景
                addNewScene()
                updateScenesTotalTime()
            }
            R.id.btn_scenes_post -> postWorks()
            R.id.btn_scenes_delete -> deleteScenes()
            R.id.btn_scenes_previews -> goGlobalPreviews()
            R.id.btn_scenes_save -> saveWorks()
            R.id.btn_scenes_back -> goBack()
            R.id.iv_scenes_list_view_right, R.id.iv_scenes_list_view_left -> {
                setTransferAnimation(v)
            }
            R.id.iv_scenes_list_time_add -> {//时长加1
                operatorTime(1)
                updateScenesTotalTime()
            }
            R.id.iv_scenes_list_time_less -> {//时长减1
                operatorTime(-1)
                updateScenesTotalTime()
            }
        }
    }

    private fun setTransferAnimation(view: View) {
        eventU("scene_page_click_transition_effect")
        // Uses the first partly visible item, whereas copy and delete use the first completely
        // visible one.
        var pos = (mScenesView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()

        // The left icon edits the transition into scene pos and the right icon edits the one into
        // pos + 1. The choice only changes the cache, and both paths redraw the icons for pos.
        val transformEffect = if (view.id == R.id.iv_scenes_list_view_left) mEnterAniSet[pos] else mEnterAniSet[pos + 1]
        val settingDialog = ScenesAnimationFragment.newInstance(transformEffect, object : ScenesAnimationFragment.ISceneAnimationListener {
            override fun onAnimationSet(effect: TransformEffect) {
                if (view.id == R.id.iv_scenes_list_view_left) {
                    mEnterAniSet[pos] = effect
                    updateTransFormImgStatus(pos)
                } else {
                    mEnterAniSet[pos + 1] = effect
                    updateTransFormImgStatus(pos)
                }
            }
        })
        settingDialog.show(childFragmentManager, "ScenesAnimation")
    }

    private fun goGlobalPreviews() {
        eventU("scene_page_global_preview")
        // Preview reads effects from the scenes, so cached transitions are copied in first.
        applyScenesTransformEffect()
        PreviewActivity.globalPreview(context!!)
    }

    /**
     * 应用场景切换动画
     */
    private fun applyScenesTransformEffect() {
        for (i in 0 until mTemplateModel.scenes.size) {
            // Copies cache entry i into scene i, which relies on the cache staying aligned with
            // the scene order.
            mTemplateModel.scenes.getSafe(i).enterEffect = mEnterAniSet.getSafe(i)
        }
    }

    /**
     * 修改场景持续时间
     */
    private fun operatorTime(timeDiff: Int) {
        // Changes the current scene's length by timeDiff seconds. finalTime stays -1 whenever the
        // change is refused, and then the label is left alone.
        val scene = SceneEntitySetMgr.mScene

        // The sprite that starts last sets the floor: the scene must last at least one second past
        // its start.
        val targetElement = scene.sprites.maxByOrNull {
            it.startTime
        }
        var finalTime = -1f

        if (null != targetElement) {
            val min = targetElement.startTime + 1
            Logger.t(TAG).d("目标元素的结束时间为 => %f 停留时间 => %f,限制时间为 => %f",
                    targetElement.localData.endTime, targetElement.stayEffect.duration, min)

            finalTime = scene.duration + timeDiff
            // Example: duration 5 with the latest sprite starting at 3.5 gives a floor of 4.5.
            // Pressing -1 gives 4 < 4.5, so a toast shows and nothing changes. This floor is only
            // checked on a decrease, after which the global max and min bounds still apply.
            if (finalTime < min && timeDiff < 0) {//点击时间减时
                ToastUtils.show(String.format(getS(R.string.creative_scenes_time_not_less),
                        min))
                finalTime = -1f
            } else if (finalTime > ValueOf.TemplateDefault.scenesTimeMax) {//点击时间加时
                ToastUtils.show(String.format(getS(R.string.creative_scenes_time_not_more),
                        ValueOf.TemplateDefault.scenesTimeMax.toFloat()))
                finalTime = -1f
            } else if (finalTime < ValueOf.TemplateDefault.scenesTimeLess) {//变化后长度小于极限值
                ToastUtils.show(String.format(getS(R.string.creative_scenes_time_not_less),
                        ValueOf.TemplateDefault.scenesTimeLess.toFloat()))
                finalTime = -1f
            } else {
                scene.duration = finalTime
                // Every sprite's stay time and end time move by the same delta. On a decrease,
                // sprites whose stay is 1 or less keep theirs, so they are not shortened to zero.
                scene.sprites.forEach {
                    if (timeDiff > 0 || it.stayEffect.duration > 1) {
                        it.stayEffect.duration += timeDiff
                        it.localData.endTime += timeDiff
                    }
                }
            }
        } else {
            // With no sprites only the global bounds apply, and the duration changes by timeDiff
            // directly.
            if (scene.duration + timeDiff > ValueOf.TemplateDefault.scenesTimeMax) {//点击时间加时
                ToastUtils.show(String.format(getS(R.string.creative_scenes_time_not_more),
                        ValueOf.TemplateDefault.scenesTimeMax.toFloat()))
            } else if (scene.duration + timeDiff < ValueOf.TemplateDefault.scenesTimeLess) {//变化后长度小于极限值
                ToastUtils.show(String.format(getS(R.string.creative_scenes_time_not_less),
                        ValueOf.TemplateDefault.scenesTimeLess.toFloat()))
            } else {
                finalTime = scene.duration + timeDiff
                scene.duration = scene.duration + timeDiff
            }
        }
        if (finalTime != -1f) {
            eventU("scene_page_click_length")
            // The label truncates, so a 4.5 s scene shows as "4S".
            requireView().tv_scenes_time.text = String.format("%dS", finalTime.toInt())
        }
    }

    /**
     * 复制当前场景
     */
    private fun copyScenes() {
        eventU("scene_page_click_copy")
        // Refused when SceneEntitySetMgr reports the scene-count limit has been reached.
        if (SceneEntitySetMgr.checkScenesCountLimit()) {
            val tips = getString(R.string.creative_scenes_count_overlimit, ValueOf.TemplateDefault.MaxScenesCount)
            ToastUtils.show(tips)
        } else {
            val pos = (mScenesView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
            if (pos != RecyclerView.NO_POSITION) {
                // A copy duplicates every sprite of the scene, so the template's current child
                // count plus this scene's sprites must not exceed MAX_ELEMENT_COUNT.
                if (SceneEntitySetMgr.mTemplateModel.getChildCount() + SceneEntitySetMgr.mTemplateModel.scenes[pos].sprites.size > ValueOf.TemplateDefault.MAX_ELEMENT_COUNT) {
                    val tips = getString(R.string.creative_material_count_overlimit)
                    val msg = String.format(tips, ValueOf.TemplateDefault.MAX_ELEMENT_COUNT)
                    ToastUtils.show(msg)
                    return
                }
                if (SceneEntitySetMgr.copyScene(pos)) {
                    // The duplicate gets a copy() of its source's cached transition at pos + 1,
                    // keeping the cache aligned with the scene list.
                    mEnterAniSet.add(pos + 1, mEnterAniSet[pos].copy())
                    mScenesView.adapter?.notifyItemInserted(pos + 1)
                    // Jumps to the new copy and triggers the idle callback so it becomes the
                    // current scene.
                    onItemMoveEnd(pos + 1)
                }
            }
        }
    }

    private fun deleteScenes() {
        eventU("scene_page_click_delete")
        // At least one scene must remain.
        if (SceneEntitySetMgr.mTemplateModel.scenes.size == 1) {
            ToastUtils.show(getS(R.string.creative_scenes_keep_one_scene))
        } else {
            val settingDialog = getDialogInstance(getS(R.string.cancel), getS(R.string.delete), getS(R.string.creative_scenes_delete_scene))
            settingDialog.callback({ settingDialog.dismissAllowingStateLoss() }, {
                // The position is read when the user confirms, not when the dialog opens.
                var pos = (mScenesView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                if (pos != RecyclerView.NO_POSITION) {
                    SceneEntitySetMgr.removeScene(pos)
                    mEnterAniSet.removeAtSafe(pos)
                    mScenesView.adapter?.notifyItemRemoved(pos)
                    // After removal, a position past the end falls back to the new last scene.
                    // Example: with 3 scenes, deleting index 2 leaves size 2, and pos 2 equals the
                    // size, so pos becomes 1.
                    if (pos > mEnterAniSet.size - 1) {
                        pos = if (pos == mEnterAniSet.size) {
                            mEnterAniSet.size - 1
                        } else 0
                    }
                    onItemMoveEnd(pos)
                    // The dialog is dismissed here only when a scene was removed, but the total
                    // time is refreshed either way.
                    settingDialog.dismissAllowingStateLoss()
                }
                updateScenesTotalTime()
            }, {})
            settingDialog.show(fragmentManager!!, TAG)
        }
    }

    /**
     * 在当前场景之后添加新场景
     */
    private fun addNewScene() {
        eventU("scene_page_create")
        if (SceneEntitySetMgr.checkScenesCountLimit()) {
            val tips = getString(R.string.creative_scenes_count_overlimit, ValueOf.TemplateDefault.MaxScenesCount)
            ToastUtils.show(tips)
        } else {
            // The new scene goes right after the centred one: when scene 2 is fully visible it is
            // inserted at index 3.
            val p = (mScenesView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() + 1
            if (p != RecyclerView.NO_POSITION) {
                mTemplateModel.addScene(p)
                // The new transition is inserted into the cache at p, the same index as the new
                // scene, so the cached transitions keep lining up with the scenes after p.
                mEnterAniSet.add(p, SceneEntitySetMgr.getDefaultTransformEffect(ValueOf.ElementsAniType.none))
                mScenesView.adapter?.notifyItemInserted(p)
                onItemMoveEnd(p)
            }
        }
    }

    override fun onItemMove(fromPos: Int, toPos: Int) {
        // The scene and its cached transition are swapped at the same indices so the cache stays
        // aligned during a drag.
        SceneEntitySetMgr.swapScene(fromPos, toPos)
        Collections.swap(mEnterAniSet, fromPos, toPos)
        mScenesView.adapter?.notifyItemMoved(fromPos, toPos)
    }

    /**
     * Shared by drag end, add, copy, delete and the startup post. It redraws the icons for the
     * target position and jumps there, and the scroll-idle callback then makes that scene current.
     */
    override fun onItemMoveEnd(position: Int) {
        updateTransFormImgStatus(position)
        mScenesView.scrollToPosition(position)
        mScenesView.smoothScrollBy(1, 0)//轻微滚动以触发滚动状态回调
    }

    /**
     * 更新总时长
     */
    private fun updateScenesTotalTime() {
        // The total comes from the template's getTotalTime and is formatted into a string
        // resource.
        requireView().tv_scenes_total_time.text = String.format(getS(R.string.creative_scenes_scene_time), SceneEntitySetMgr.mTemplateModel.getTotalTime())
    }

    private fun postWorks() {
        eventU("scene_page_click_export")
        // Publishing works on the scenes, so cached transitions are applied first.
        applyScenesTransformEffect()
        startActivity(Intent(activity, PublishActivity::class.java))
    }

    private fun modifyTitle() {
        // An empty title, or one still starting with the default prefix, is replaced with
        // ValueOf.title before a draft is saved.
        if (SceneEntitySetMgr.mTemplateModel.title.isEmpty() || SceneEntitySetMgr.mTemplateModel.title.startsWith(ValueOf.TemplateDefault.defaultTitleStart)) {
            SceneEntitySetMgr.mTemplateModel.title = ValueOf.title
        }
    }

    private fun saveWorks() {
        modifyTitle()
        applyScenesTransformEffect()
        showLoadingDialog(getS(R.string.saving_to_draft))
        // DraftSaver runs on the io scheduler and the result is handled on the main thread.
        // Success, failure and error all close the loading dialog, and the subscription is handed
        // to the presenter.
        val d = Observable.just(true)
                .map(DraftSaver)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    if (it) {
                        ToastUtils.show(R.string.save_to_draft_success)
                        hideLoadingDialog()
                    } else {
                        ToastUtils.show(R.string.draft_save_failure)
                        hideLoadingDialog()
                    }
                }, { e ->
                    hideLoadingDialog()
                    ToastUtils.show(R.string.draft_save_failure)
                    Logger.d(e.toString())
                    e.printStackTrace()
                })
        mPresenter.addDisposable(d)
    }

    fun goBack() {
        (activity as CreativeActivity).onBackPressed()
    }

    fun interceptBack(): Boolean {
        // Returns true when the back press should be blocked.
        return !checkCanGoBack()
    }

    private fun checkCanGoBack(): Boolean {
        if (canGoBack) return true
        // Any guide still on screen is removed before leaving or before the confirm dialog is
        // shown.
        guideControll?.remove()
        if (!SceneEntitySetMgr.isTemplateJsonChanged(false)) {
            Logger.t(TAG).d("模板JSON没有改变")
            canGoBack = true
            return true
        }
        // From here, back is blocked because canGoBack is still false when this returns. The
        // dialog's quit and save-and-quit choices set canGoBack and call goBack again, which then
        // passes the first check. Quit also clears the crash-draft status, and cancel does
        // nothing.
        SceneEntitySetMgr.resetLastTemplateJsonStatus()
        val dialog = getDialogInstance(getS(R.string.quit), getS(R.string.save_and_quit), getS(R.string.cancel), getS(R.string.video_save_tips), false)
        dialog.setCancelable(false)
        dialog.callback({
            JalveTecApplication.getInstance().deleteCrashDraftStatus()
            canGoBack = true
            goBack()
        },
                {
                    saveWorks()
                    canGoBack = true
                    goBack()
                },
                {})
        dialog.show(childFragmentManager, TAG)
        return canGoBack
    }
}
