/*
 * Shows a transparent full-screen dialog where the user types text, then either creates a new text
 * sprite or edits the one passed in the arguments under "change_text_bundle"; whether arguments
 * exist decides the mode. onViewCreated wires a keyboard watcher that pads the bottom bar by the
 * keyboard height and recomputes the edit text's maximum height, and it hooks up the confirm,
 * cancel and clear buttons. On confirm, handleOutputText measures the text, builds or updates the
 * sprite and passes it on through iCreativeView. The caller sets iCreativeView; when it is null,
 * the edit-mode calls on it do nothing.
 */
package com.jalvetec.smartoon.ui.creative.text

import android.app.Dialog
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.text.TextPaint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.EditorInfo

import androidx.core.view.updateLayoutParams
import androidx.fragment.app.DialogFragment

import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.framework.utils.function.addKeyBoardWatcher
import com.jalvetec.framework.utils.function.clearContent
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.maxInputNum
import com.jalvetec.framework.utils.function.measureText
import com.jalvetec.framework.utils.function.round
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.base.JalveTecApplication
import com.jalvetec.smartoon.ui.creative.addTextSprite
import com.jalvetec.smartoon.ui.creative.generateTextSprite
import com.jalvetec.smartoon.ui.creative.generateTextViewBox
import com.jalvetec.smartoon.ui.creative.edit.IEditCallback
import com.jalvetec.smartoon.ui.creative.revoke.addReplaceRevoke
import com.jalvetec.smartoon.ui.creative.util.TextSizePickerHelper
import kotlinx.android.synthetic.main.fragment_add_text2.*
import kotlin.math.cos
import kotlin.math.sin

class CreativeAddTextFragment : DialogFragment() {
    private val TAG = "AddTextFragment"
    /**
     * Last keyboard height reported by the watcher. The visibility callback reads it to size the
     * bottom padding and the edit text's maximum height.
     */
    var keyBoardH = 0
    var iCreativeView: IEditCallback? = null
    /**
     * Null when the fragment has no arguments, which is the create mode.
     */
    private val textSprite by lazy { arguments?.let { it.get("change_text_bundle") as TextSprite } }
    var boardWatcher: ViewTreeObserver.OnGlobalLayoutListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            DialogFragment.STYLE_NORMAL,
            R.style.TransparentFullScreenActivity
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        requireDialog().window!!.run {
            attributes = attributes.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                windowAnimations = R.style.bottom_enter
            }
        }
        return inflater.inflate(R.layout.fragment_add_text2, container, true)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.run {
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        return dialog
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        add_text_et.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN
        add_text_et.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        add_text_et.updateLayoutParams<ViewGroup.MarginLayoutParams> {
            topMargin =
                if (JalveTecApplication.getInstance().hasNotch) ValueOf.NotchScreen.MARGIN_TOP else 0
        }
        // Limits input to 400 characters.
        add_text_et.maxInputNum(400)
        initTextFrame()
        boardWatcher = requireDialog().window!!.addKeyBoardWatcher(
            handleKeyboardHeight = { height ->
                keyBoardH = height
            },
            handleKeyboardVisible = { visible ->
                Log.d(TAG, "key board show $visible: ")
                add_text_bottom_layout.setPadding(
                    add_text_bottom_layout.paddingLeft,
                    add_text_bottom_layout.paddingTop,
                    add_text_bottom_layout.paddingRight,
                    if (visible) keyBoardH else 0
                )
                updateEditTextMaxHeight(visible)
            })
        add_text_sure.click {
            handleOutputText()
        }
        add_text_cancel.click {
            dismissAllowingStateLoss()
        }
        add_text_clear_all_text.click {
            add_text_et.clearContent()
        }
        initData()
    }

    /**
     * Edit mode starts from the sprite's trimmed text, with the cursor placed at its end.
     */
    private fun initData() {
        textSprite?.run {
            add_text_et.setText(text.trim())
            add_text_et.setSelection(add_text_et.text.toString().length)
        }
    }

    /**
     * Removes the keyboard listener from the decor view's tree observer, so it stops calling into
     * views that no longer exist.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        boardWatcher?.run {
            dialog?.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        }
    }

    /**
     * Runs in a post so the edit text's width and padding are read after layout. The text is
     * measured with a paint at the default size, where index 0 is used as the width and index 1 as
     * the height. For example, a measured width of 500 in a content width of 300 clamps the width
     * to 300, and the height is measured again with the text wrapped at 300. Text that fits keeps
     * its one-line size.
     */
    private fun handleOutputText() {
        add_text_et.post {
            val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = TextSizePickerHelper.DEF_SIZE.toFloat()
            }
            var textArray = add_text_et.usableUText.measureText(paint)
            val textWidth =
                add_text_et.width - add_text_et.paddingStart - add_text_et.paddingEnd
            val realTextWidth = if (textArray[0] < textWidth) textArray[0] else textWidth
            val realTextHeight =
                if (textArray[0] < textWidth) textArray[1] else add_text_et.usableUText
                    .measureText(paint, realTextWidth)[1]
            // No arguments means create mode. Blank text only closes the dialog, and a sprite is
            // added only when SceneEntitySetMgr reports it is initialized.
            if (arguments == null) {
                if (add_text_et.text.toString().isBlank()) {
                    dismissAllowingStateLoss()
                    return@post
                }
                if (SceneEntitySetMgr.isInitlization()) {
                    //新建
                    val sprite = generateTextSprite(
                        add_text_et.usableUText,
                        RectF(
                            0f,
                            0f,
                            realTextWidth.toFloat(),
                            realTextHeight.toFloat()
                        ),
                        "#000000",
                        TextSizePickerHelper.DEF_SIZE
                    )
                    addTextSprite(sprite, iCreativeView, ValueOf.ElementFileType.FONT.type)
                }
            } else {
                // In edit mode, clearing all the text deletes the element instead of saving an
                // empty sprite.
                if (add_text_et.text.toString().isBlank()) {
                    iCreativeView?.deleteClick()
                    dismissAllowingStateLoss()
                    return@post
                }
                //编辑
                textSprite?.run {
                    // The copy is taken before any change, so the replace revoke entry holds the
                    // pre-edit state.
                    val old = copy()
                    text = add_text_et.usableUText
                    val values = FloatArray(9)
                    localData.matrix.getValues(values)
                    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                        textSize = font.fontSize
                    }
                    // Folds the current horizontal scale into the wrap width, for example a width
                    // of 200 at scaleX 1.5 wraps at 300. The matrix scale is then reset to 1
                    // below, so the size is not applied twice.
                    localData.viewbox = generateTextViewBox(
                        text, paint, (localData.viewbox.width() * localData.scaleX).toInt()
                    )
                    //保持旋转不变
                    if (values[Matrix.MSKEW_X] == 0f) {
                        values[Matrix.MSCALE_X] = 1f
                        values[Matrix.MSCALE_Y] = 1f
                    } else {
                        val radian = Math.toRadians(localData.rotate.toDouble())
                        val cosRadian = cos(radian).toFloat()
                        val sinRadian = sin(radian).toFloat()
                        values[Matrix.MSCALE_X] = cosRadian
                        values[Matrix.MSKEW_X] = -sinRadian
                        values[Matrix.MSKEW_Y] = sinRadian
                        values[Matrix.MSCALE_Y] = cosRadian
                    }
                    localData.matrix.setValues(values)
                    localData.scaleX = 1f
                    localData.scaleY = 1f

                    addReplaceRevoke(old, this)
                    iCreativeView?.changeElement(this)
                }
            }
            dismissAllowingStateLoss()
        }
    }

    /**
     * Posted so the bottom layout's height already reflects the new padding. The bottom padding is
     * subtracted out, because it holds the keyboard height, which is deducted separately. For
     * example, a screen of 2000, bottom content of 150, 8dp of 24 px, a keyboard of 800 and no
     * notch give a maximum height of 1026.
     */
    private fun updateEditTextMaxHeight(keyBoardVisible: Boolean) {
        add_text_bottom_layout.post {
            val screenHeight = ViewUtils.getPhonePixels()[1]
            val bottomLayoutH = add_text_bottom_layout.height - add_text_bottom_layout.paddingBottom
            add_text_et.maxHeight =
                screenHeight - bottomLayoutH - dip2px(8f) - (if (keyBoardVisible) keyBoardH else 0) - if (JalveTecApplication.getInstance().hasNotch) ValueOf.NotchScreen.MARGIN_TOP else 0
        }
    }

    /**
     * Draws a white 2px outline around the edit area. A global layout listener keeps the frame's
     * height equal to the edit text's height.
     */
    private fun initTextFrame() {
        frame_view.round(solidColor = 0, strokeWidth = 2f, strokeColor = Color.WHITE)
        var lastH = 0
        add_text_et.viewTreeObserver.addOnGlobalLayoutListener {
            // lastH skips setting the layout params when the height has not changed; setting them
            // on every layout pass would request yet another layout.
            if (add_text_et.height != lastH) {
                frame_view.layoutParams = frame_view.layoutParams.apply {
                    height = add_text_et.height
                }
                lastH = add_text_et.height
            }
        }
    }

}
