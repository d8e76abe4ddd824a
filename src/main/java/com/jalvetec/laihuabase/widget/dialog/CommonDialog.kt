/*
 * Builds an AlertDialog with up to three buttons inside a DialogFragment, using texts packed into
 * the fragment's arguments. Builder.create writes the non-empty texts and the flags into a Bundle.
 * onCreate turns that Bundle back into a Builder stored in mParamsBuilder, and onCreateDialog
 * reads it to set the title, message, buttons and cancelability. Click handlers are attached
 * separately through callback, which can be called at any time before a button is tapped. The
 * top-level getDialogInstance functions map left, right and center texts to the negative, positive
 * and neutral buttons.
 */
package com.jalvetec.laihuabase.widget.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/**
 * Instances must come from Builder.create or the helpers so that arguments are set; with no
 * arguments, parseArguments leaves mParamsBuilder unset and onCreateDialog cannot read it.
 */
class CommonDialog : DialogFragment() {

    /**
     * Returns this for chaining, as in create().callback(right = { ... }).show(manager, tag). Each
     * parameter defaults to an empty lambda, so any call sets all three fields; the isInitialized
     * checks then pass, and the ones not given run as no-ops.
     */
    fun callback(
        left: () -> Unit = {},
        right: () -> Unit = {},
        center: () -> Unit = {}
    ): CommonDialog {
        this.leftClick = left
        this.rightClick = right
        this.centerClick = center
        return this
    }

    lateinit var mParamsBuilder: Builder

    /**
     * These live only in fields, not in arguments, so a recreated instance starts with none set
     * and the handlers skip them until callback runs again.
     */
    lateinit var leftClick: () -> Unit
    lateinit var rightClick: () -> Unit
    lateinit var centerClick: () -> Unit


    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so that mParamsBuilder is filled before the framework calls
        // onCreateDialog; on recreation it is rebuilt from the same arguments.
        parseArguments()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // The fragment must be attached to an activity here, because activity!! throws otherwise.
        val builder = AlertDialog.Builder(activity!!)
        builder.setCancelable(mParamsBuilder.isCancelable)
        // Set on both the AlertDialog and the fragment, because DialogFragment applies its own
        // cancelable flag to the dialog it shows. The value comes from outSideFinish, so
        // setOutSideFinish(true) makes the dialog cancelable.
        isCancelable = mParamsBuilder.isCancelable
        builder.setMessage(mParamsBuilder.description)
        builder.setTitle(mParamsBuilder.title)
        // Callbacks run shortly after the dialog has been dismissed
        builder.setNegativeButton(mParamsBuilder.negativeTitle) { _, _ ->
            dismiss()
            // Handler() binds to the calling thread's looper, here the main thread that delivered
            // the click. The 50 ms delay lets dismissal start before the callback runs.
            Handler().postDelayed({
                if (::leftClick.isInitialized) {
                    leftClick()
                }
            }, 50)
        }
        // The positive button runs rightClick and then centerClick, each only if it was set
        // through callback; centerClick only when there is no neutral button to run it.
        builder.setPositiveButton(mParamsBuilder.positiveTitle) { _, _ ->
            dismiss()
            Handler().postDelayed({
                if (::rightClick.isInitialized) {
                    rightClick()
                }
                if (::centerClick.isInitialized && mParamsBuilder.normalTitle.isNullOrBlank()) {
                    centerClick()
                }
            }, 50)
        }
        // Without a neutral text no third button is added, and centerClick runs from the positive
        // button instead.
        if (!mParamsBuilder.normalTitle.isNullOrBlank()) {
            builder.setNeutralButton(mParamsBuilder.normalTitle) { _, _ ->
                dismiss()
                Handler().postDelayed({
                    if (::centerClick.isInitialized) {
                        centerClick()
                    }
                }, 50)
            }
        }
        val dialog = builder.create()
        // Colors are set on show because getButton returns the buttons only once the dialog has
        // built its views; the neutral button keeps the theme color.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#7D7D7D"))
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#595959"))
        }
        return dialog
    }

    /**
     * Each string key is read only if it is present, since create skips null or empty texts.
     * Missing texts stay null, so the matching title or button is left out. Missing boolean keys
     * read as false.
     */
    private fun parseArguments() {
        val builder = Builder()
        val arguments = arguments
        if (arguments != null) {
            if (arguments.containsKey(Builder.KEY_TITLE)) {
                val title = arguments.getString(Builder.KEY_TITLE, "")
                builder.title = title
            }
            if (arguments.containsKey(Builder.KEY_POSITIVE)) {
                val positive = arguments.getString(Builder.KEY_POSITIVE, "")
                builder.positiveTitle = positive
            }
            if (arguments.containsKey(Builder.KEY_NORMAL)) {
                val normal = arguments.getString(Builder.KEY_NORMAL, "")
                builder.normalTitle = normal
            }
            if (arguments.containsKey(Builder.KEY_NEGATIVE)) {
                val negative = arguments.getString(Builder.KEY_NEGATIVE, "")
                builder.negativeTitle = negative
            }
            if (arguments.containsKey(Builder.KEY_DESC)) {
                val desc = arguments.getString(Builder.KEY_DESC, "")
                builder.description = desc
            }
            // Read from KEY_TOUCH_OUT_SLIDE, which create fills from outSideFinish; the Builder's
            // own isCancelable field is never written to the Bundle.
            builder.isCancelable = arguments.getBoolean(Builder.KEY_TOUCH_OUT_SLIDE)
            builder.isFullScreen = arguments.getBoolean(Builder.KEY_FULLSCREEN)
            builder.isHideNavigationBar = arguments.getBoolean(Builder.KEY_HIDE_NAVIGATION_BAR)
            builder.isHideStatusBar = arguments.getBoolean(Builder.KEY_HIDE_STATU_BAR)
            builder.isRemoveStatusBar = arguments.getBoolean(Builder.KEY_IS_REMOVE_STATUS_BAR)
            builder.isIgnoreFocus = arguments.getBoolean(Builder.KEY_IS_IGNOR_FOCUS)
            mParamsBuilder = builder
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // Nothing is added to a destroyed manager. commitAllowingStateLoss lets the dialog show
        // even after the activity's state has been saved, where commit would throw.
        if (!manager.isDestroyed) {
            val ft = manager.beginTransaction()
            ft.add(this, tag)
            ft.commitAllowingStateLoss()
        }
        // Runs the pending add at once so the dialog is attached when show returns; the safe call
        // does nothing when the fragment has no manager.
        fragmentManager?.executePendingTransactions()
    }

    class Builder {

        var isCancelable = false
        var outSideFinish = false
        var isFullScreen = false
        var isHideStatusBar = false
        /**
         * Unlike the other flags, these two default to true.
         */
        var isRemoveStatusBar = true
        var isHideNavigationBar = true
        var isIgnoreFocus = false
        var title: String? = null
        var description: String? = null
        var negativeTitle: String? = null
        var positiveTitle: String? = null
        var normalTitle: String? = null

        fun setTitleText(title: String): Builder {
            this.title = title
            return this
        }

        fun setDescription(desc: String): Builder {
            this.description = desc
            return this
        }

        /**
         * Java callers call this as outSideFinish(boolean) rather than setOutSideFinish.
         */
        @JvmName("outSideFinish")
        fun setOutSideFinish(outSideFinish: Boolean): Builder {
            this.outSideFinish = outSideFinish
            return this
        }

        /**
         * 描述文字，与 setDescription 相同
         */
        fun setDescription_2(desc: String): Builder {
            this.description = desc
            return this
        }

        fun setPositiveButtonText(title: String): Builder {
            this.positiveTitle = title
            return this
        }

        fun setNormalButtonText(title: String): Builder {
            this.normalTitle = title
            return this
        }

        fun setNegativeButtonText(title: String): Builder {
            this.negativeTitle = title
            return this
        }

        /**
         * Only non-empty texts are stored, so an empty string acts as if it were never set. For
         * example, setNormalButtonText("") adds no neutral button, and the positive button then
         * also runs centerClick. Boolean flags are always stored. The returned dialog is not yet
         * shown.
         */
        fun create(): CommonDialog {
            val params = Bundle()
            if (!title.isNullOrEmpty()) {
                params.putString(KEY_TITLE, this.title)
            }

            if (!positiveTitle.isNullOrEmpty()) {
                params.putString(KEY_POSITIVE, this.positiveTitle)
            }

            if (!normalTitle.isNullOrEmpty()) {
                params.putString(KEY_NORMAL, this.normalTitle)
            }

            if (!negativeTitle.isNullOrEmpty()) {
                params.putString(KEY_NEGATIVE, this.negativeTitle)
            }

            if (!description.isNullOrEmpty()) {
                params.putString(KEY_DESC, this.description)
            }
            params.putBoolean(KEY_FULLSCREEN, isFullScreen)
            params.putBoolean(KEY_HIDE_STATU_BAR, isHideStatusBar)
            params.putBoolean(KEY_HIDE_NAVIGATION_BAR, isHideNavigationBar)
            params.putBoolean(KEY_IS_IGNOR_FOCUS, isIgnoreFocus)
            params.putBoolean(KEY_IS_REMOVE_STATUS_BAR, isRemoveStatusBar)
            params.putBoolean(KEY_TOUCH_OUT_SLIDE, outSideFinish)
            val dialog = CommonDialog()
            dialog.arguments = params
            return dialog
        }

        companion object {
            val KEY_TITLE = "title"
            val KEY_POSITIVE = "positive"
            val KEY_NORMAL = "normal"
            val KEY_NEGATIVE = "negative"
            val KEY_DESC = "desc"
            val KEY_TOUCH_OUT_SLIDE = "touch_out_slide"
            val KEY_FULLSCREEN = "fullscreen"
            val KEY_HIDE_STATU_BAR = "hide_statu_bar"
            val KEY_HIDE_NAVIGATION_BAR = "hide_navigation_bar"
            val KEY_IS_IGNOR_FOCUS = "is_ignor_focus"
            val KEY_IS_REMOVE_STATUS_BAR = "is_remove_status_bar"
        }
    }
}

/**
 * Resolves the three string resource ids and passes them on in the same order (left, right, title)
 * to the String overload.
 */
fun getDialogInstance(context: Context, left: Int, right: Int, title: Int, canTouchoutslide: Boolean = false): CommonDialog {
    return getDialogInstance(context.resources.getString(left), context.resources.getString(right),context.resources.getString(title),
        canTouchoutslide)
}

/**
 * left becomes the negative button and right the positive one; there is no neutral button, so the
 * positive button runs rightClick and then centerClick.
 */
fun getDialogInstance(left: String, right: String, title: String, canTouchoutslide: Boolean = false): CommonDialog {
    val args = Bundle()
    args.putString("left",left)
    args.putString("right",right)
    args.putString("title",title)
    args.putBoolean("touch_out_slide",canTouchoutslide)
    val b = CommonDialog.Builder()
        .setPositiveButtonText(right)
        .setNegativeButtonText(left)
        .setTitleText(title)
        .setOutSideFinish(canTouchoutslide)
    return b.create()
}
/**
 * Same as the two-button form, plus a message body taken from desc.
 */
fun getDescDialogInstance(left: String, right: String,desc:String, title: String, canTouchoutslide: Boolean = false): CommonDialog {
    val args = Bundle()
    args.putString("left",left)
    args.putString("right",right)
    args.putString("title",title)
    args.putBoolean("touch_out_slide",canTouchoutslide)
    val b = CommonDialog.Builder()
        .setPositiveButtonText(right)
        .setNegativeButtonText(left)
        .setTitleText(title)
        .setDescription_2(desc)
        .setOutSideFinish(canTouchoutslide)
    return b.create()
}

/**
 * center becomes the neutral button, so with non-blank center text the positive button runs only
 * rightClick and the neutral button runs centerClick.
 */
fun getDialogInstance(left: String, right: String,center: String, title: String, canTouchoutslide: Boolean = false): CommonDialog {
    val args = Bundle()
    args.putString("left", left)
    args.putString("right", right)
    args.putString("title", title)
    args.putString("center", center)
    args.putBoolean("touch_out_slide", canTouchoutslide)
    val b = CommonDialog.Builder()
        .setPositiveButtonText(right)
        .setNegativeButtonText(left)
        .setNormalButtonText(center)
        .setTitleText(title)
        .setOutSideFinish(canTouchoutslide)
    return b.create()
}

/**
 * The single text goes on the positive button and there is no neutral button, so one tap runs
 * rightClick and then centerClick, each only if it was set.
 */
fun getDialogInstance(center: String, title: String, canTouchoutslide: Boolean = false): CommonDialog {
    val args = Bundle()
    args.putString("center", center)
    args.putBoolean("touch_out_slide", canTouchoutslide)
    args.putString("title", title)
    val b = CommonDialog.Builder()
        .setPositiveButtonText(center)
        .setTitleText(title)
        .setOutSideFinish(canTouchoutslide)
    return b.create()
}
