/*
 * Shows the scene held in SceneEntitySetMgr as child CreativeElementView views over a background
 * bitmap. notifyDataChange rebuilds only when the global scene differs from the last one shown,
 * while notifyDataChangeNow always rebuilds. Both move existing element views into a
 * MaterialViewCahce, clear the children, redraw the background and insert one view per sprite.
 * insertItem takes a view from that cache, binds the sprite through setData and reports the view
 * to the bound IEditCallback.
 */
package com.jalvetec.smartoon.ui.creative.material

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.widget.FrameLayout

import com.jalvetec.framework.utils.ImageUtils
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.creative.base.LhBitmapManager
import com.jalvetec.laihuabase.creative.drawable.BackgroundDrawable
import com.jalvetec.laihuabase.creative.widget.CreativeElementView
import com.jalvetec.laihuabase.creative.widget.StickerView
import com.jalvetec.laihuabase.model.GifSprite
import com.jalvetec.laihuabase.model.LottieSprite
import com.jalvetec.laihuabase.model.Scene
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.smartoon.ui.creative.edit.IEditCallback
import com.orhanobut.logger.Logger

import io.reactivex.functions.Action

class MaterialLayout : FrameLayout {

    val TAG = javaClass.simpleName

    /**
     * Told about each view added by insertItem or by the index form of notifyItem; while null,
     * nobody is told.
     */
    var iCreativeView: IEditCallback? = null

    /**
     * Scene last rebuilt by notifyDataChange, compared with SceneEntitySetMgr.mScene to skip a
     * rebuild; notifyDataChangeNow leaves it unchanged.
     */
    private var mLastScene: Scene? = null
    private val mViewCache = MaterialViewCahce()

    constructor(ctx: Context) : super(ctx) {}
    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {}
    constructor(ctx: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(ctx, attrs, defStyleAttr) {}

    fun bindICreativeView(iCreativeView: IEditCallback?) {
        this.iCreativeView = iCreativeView
    }

    fun notifyDataChange() {
        if (mLastScene != SceneEntitySetMgr.mScene) {
            Logger.t(TAG).d("切换场景更新元素")
            removeAllBaseView()
            notifyBackground()
            val mScene = SceneEntitySetMgr.mScene
            // Sprites must be non-null here, and since removeAllBaseView cleared every child,
            // child index matches sprite index after the loop.
            for (sprite in mScene.sprites!!) {
                insertItem(sprite)
            }
            mLastScene = mScene
        }
    }

    fun notifyDataChangeNow() {
        removeAllBaseView()
        notifyBackground()
        for (sprite in SceneEntitySetMgr.mScene.sprites!!) {
            insertItem(sprite)
        }
    }

    fun notifyBackground() {
        if (SceneEntitySetMgr.mScene.background != null) {
            val background = SceneEntitySetMgr.mScene.background
            if (background != null) {
                val drawable = BackgroundDrawable(background)
                    // Loads asynchronously; the callback renders frame 0 into a transparent bitmap
                    // of template resolution, stores a copy under the background url in
                    // LhBitmapManager, and only then replaces the view background, so the old one
                    // shows until then.
                    drawable.preLoad(0, true)
                            .subscribe(Action {
                                val bitmap = ImageUtils.createTransparentBitmap(SceneEntitySetMgr.mTemplateModel.resolution.width.toInt(), SceneEntitySetMgr.mTemplateModel.resolution.height.toInt())
                                if (ImageUtils.isValidateBitmap(bitmap)){
                                    drawable.render(0, Canvas(bitmap), null)
                                    background.url?.let {
                                        LhBitmapManager.putBitmap(it, ImageUtils.copyBitmap(bitmap))
                                    }
                                    setBackground(BitmapDrawable(resources, bitmap))
                                }
                            })
            }
        } else {
            // With no scene background, an empty bitmap at template resolution becomes the
            // background at once.
            val bitmap = ImageUtils.getEmptyBitmap(SceneEntitySetMgr.mTemplateModel.resolution.width.toInt(), SceneEntitySetMgr.mTemplateModel.resolution.height.toInt())
            setBackground(BitmapDrawable(resources, bitmap))
        }
    }

    /**
     * The url argument is not read; the background always comes from the current scene.
     */
    fun setBackground(url: String? = null) {
        notifyBackground()
    }

    private fun removeAllBaseView(){
        // Views are pooled before removeAllViews so insertItem can reuse them; views whose mSprite
        // is null are dropped, not pooled.
        val childCount = childCount
        (0 until childCount).forEach {
            getChildAt(it)?.let {childAt->
                if(childAt is CreativeElementView){
                    val mSprite = childAt.mSprite
                    mSprite?.let { sprite ->
                        mViewCache.addCache(sprite.type, childAt)
                    }
                }
            }
        }
        removeAllViews()
    }

    fun notifyItem(index: Int, model: Sprite) {
        // Rebinds the view already at index in place; an index holding no CreativeElementView does
        // nothing.
        val childAt = getChildAt(index)
        if( childAt is CreativeElementView){
            setData(childAt,model)
            iCreativeView?.onMaterailViewAdd(childAt)
        }
    }

    fun notifyItem(view: CreativeElementView, model: Sprite) {
        setData(view,model)
    }

    fun insertItem(sprite: Sprite, index: Int = -1) {
        Logger.t(TAG).d("insertItem")
        val baseView = mViewCache.getViewFromCache(context, sprite.type)
        setData(baseView, sprite)
        // -1 appends at the end; any other value inserts at that child position.
        if (index != -1) {
            addView(baseView, index)
        } else
            addView(baseView)
        iCreativeView?.onMaterailViewAdd(baseView)
    }

    /**
     * No-op until setChangeText installs a handler.
     */
    private var changeText = { creativeId: StickerView, prop: TextSprite -> }

    fun setChangeText(change:(creativeId: StickerView, prop: TextSprite) -> Unit) {
        changeText = change
    }

    fun setData(view: CreativeElementView, sprite: Sprite) {
        view.setElement(sprite)
        view.invalidate()
        // Lottie and GIF sprites flagged isFirstAdd start the STAY animation on binding; other
        // sprites are only redrawn.
        if(sprite is LottieSprite || sprite is GifSprite){
            if(sprite.localData.isFirstAdd){
                view.playAnimation(CreativeElementView.AnimType.STAY)
            }
        }

    }

    fun flip(orientation: Int, index: Int) {
        val child = getChildAt(index)
        // Does nothing unless index holds a CreativeElementView; the redraw waits for the
        // updateRenderer callback.
        if(child is CreativeElementView){
            child.updateRenderer {
                child.invalidate()
            }
        }
    }

}
