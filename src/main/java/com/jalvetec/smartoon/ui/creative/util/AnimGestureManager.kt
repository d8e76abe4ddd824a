/*
 * Edits a sprite's enter and exit animations on a creative element view. show opens an animation
 * popup, and each choice replaces the sprite's enter or exit effect. It then refreshes the view,
 * plays the animation, or plays it and opens a gesture popup. A chosen gesture becomes a hand
 * whose file is fetched if it is not cached, then attached to that effect before the animation
 * replays. goBack closes the topmost open popup first, so back presses unwind the gesture choice
 * before the animation choice.
 */
package com.jalvetec.smartoon.ui.creative.util

import android.view.Gravity
import android.view.View
import com.jalvetec.business.http.loadMaterialFile
import com.jalvetec.laihuabase.cache.CacheMgr
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.widget.CreativeElementView
import com.jalvetec.laihuabase.model.Hand
import com.jalvetec.laihuabase.model.Sprite
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.model.TransformEffect
import com.jalvetec.laihuabase.model.toHand
import com.jalvetec.laihuabase.utils.plusAssign
import com.jalvetec.laihuabase.utils.schedule
import com.jalvetec.smartoon.ui.creative.popupWindows.GesturePopup
import com.jalvetec.smartoon.ui.creative.popupWindows.MaterialAnimationPopup
import com.orhanobut.logger.Logger
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.io.File

/**
 * These codes, passed by the animation popup's callback, tell enter from exit; every when here
 * ignores any other value.
 */
private const val TYPE_ENTER = 0
private const val TYPE_EXIT = 1

class AnimGestureManager(
    private val mainView: View,
    private val view: CreativeElementView,
    internal val sprite: Sprite
) {
    /**
     * Invoked when the animation popup is dismissed; it can be set directly or through
     * setOnDismissListener.
     */
    var dismissListener: (() -> Unit)? = null
    /**
     * The popups are lazy, so mainView.context is read only on first use.
     */
    private val transformPopup by lazy {
        MaterialAnimationPopup(mainView.context, view)
    }
    private val gesturePopup by lazy {
        GesturePopup(mainView.context, false, ValueOf.ElementsAniType.typeIn)
    }
    /**
     * Holds the pending hand download; it is cleared before each new load so an earlier
     * selection's result cannot overwrite a later one.
     */
    internal val compositeDisposable = CompositeDisposable()
    private var enterHandPos = -1
    private var exitHandPos = -1

    fun show() {
        transformPopup.showAtLocation(mainView, Gravity.BOTTOM, 0, 0)
        transformPopup.onChoose { animType, enterExitType ->
            when (enterExitType) {
                TYPE_ENTER -> {
                    // The previous enter effect's hand is carried over, so changing the animation
                    // type keeps the chosen gesture.
                    sprite.enterEffect = TransformEffect(animType, ValueOf.TemplateDefault.enterAnimationTime, "", hand = sprite.enterEffect?.hand)
                    chooseGestureOrPlayAnimation(animType, enterExitType)
                }
                TYPE_EXIT -> {
                    sprite.exitEffect = TransformEffect(animType, ValueOf.TemplateDefault.outerAnimationTime, "", hand = sprite.exitEffect?.hand)
                    chooseGestureOrPlayAnimation(animType, enterExitType)
                }
            }
        }
        transformPopup.setOnDismissListener {
            dismissListener?.invoke()
        }
    }

    fun setOnDismissListener(listener: () -> Unit) {
        dismissListener = listener
    }

    fun canGoBack() = transformPopup.canGoBack()

    private fun chooseGestureOrPlayAnimation(animType: String, enterExitType: Int) {
        // Stops any running animation before the new effect is rendered or previewed.
        view.endAnimation()
        if (animType == ValueOf.ElementsAniType.none) { //无动画，直接更新元素就好了
            view.updateRenderer()
        } else if (animType == ValueOf.ElementsAniType.write && sprite is TextSprite) { //动画是书写动画，且是文字元素，直接播动画就好了
            playViewAnimation(enterExitType)
        } else { //其他动画，播放一下动画，选择手势
            playViewAnimation(enterExitType)
            when (enterExitType) {
                TYPE_ENTER -> initGesture(enterHandPos, sprite.enterEffect)
                TYPE_EXIT -> initGesture(exitHandPos, sprite.exitEffect)
            }
            gesturePopup.showAtLocation(mainView, Gravity.BOTTOM, 0, 0)
            gesturePopup.onGestureSelected { gestureMaterial, _ ->
                val enterEffect = if (enterExitType == TYPE_ENTER) sprite.enterEffect else sprite.exitEffect
                val hand = gestureMaterial.toHand()
                if (hand != null) {
                    compositeDisposable.clear()
                    // Success and failure both end in setHand, so the preview always replays; on
                    // failure the hand is cleared.
                    compositeDisposable += loadElement(hand).subscribe({
                        setHand(enterEffect, hand, enterExitType)
                    }, {
                        setHand(enterEffect, null, enterExitType)
                        Logger.e(it, "load hand error")
                    })
                } else {
                    setHand(enterEffect, null, enterExitType)
                }
            }
        }
    }

    /**
     * With a null effect no hand is stored, but the animation still replays.
     */
    internal fun setHand(effect: TransformEffect?, hand: Hand?, enterExitType: Int) {
        effect?.hand = hand
        playViewAnimation(enterExitType)
    }

    /**
     * Emits true at once when the file for hand.url already exists at CacheMgr's local path;
     * otherwise loadMaterialFile fetches it.
     */
    internal fun loadElement(hand: Hand): Observable<Boolean> {
        val localGestureFilePath = CacheMgr.getFileLocalFilePath(hand.url)
        val localGestureFile = File(localGestureFilePath)
        return if (!localGestureFile.exists()) {
            loadMaterialFile(hand.url).schedule()
        } else {
            Observable.just(true)
        }
    }

    /**
     * Returns false when it closed a popup and true when none was showing. With both popups open,
     * the first call closes the gesture popup, the second closes the animation popup, and the
     * third returns true.
     */
    fun goBack(): Boolean {
        return if (gesturePopup.isShowing) {
            gesturePopup.dismiss()
            false
        } else if (transformPopup.isShowing){
            transformPopup.dismiss()
            false
        } else {
            true
        }
    }

    private fun initGesture(pos: Int, effect: TransformEffect?) {
        val resourceId = effect?.hand?.run {
            resourceId
        }
        if (pos != -1 || resourceId.isNullOrBlank()) {
        }
    }

    /**
     * 根据类型播放进场或出场动画
     */
    private fun playViewAnimation(type: Int) {
        // The renderer is updated first so the animation reflects the newly set effect and hand.
        view.updateRenderer()
        when (type) {
            TYPE_ENTER -> {
                view.playAnimation(CreativeElementView.AnimType.ENTER)
            }
            TYPE_EXIT -> {
                view.playAnimation(CreativeElementView.AnimType.EXIT)
            }
        }
    }
}
