/*
 * Shows a container-less text-editing fragment in the activity, or does nothing if the activity is
 * null. Each helper removes any fragment tagged with AddTextFragment's class name and adds the new
 * one under that same tag. showAddText and changeAddText build a CreativeAddTextFragment wired to
 * an IEditCallback. changeText builds an AddTextFragment with a character limit, the text size
 * hidden and a share callback. The two change helpers hand the existing TextSprite over under
 * "change_text_bundle".
 */
package com.jalvetec.smartoon.ui.creative.text

import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.smartoon.ui.creative.edit.IEditCallback
import com.jalvetec.smartoon.ui.share.ICustomShare

fun showAddText(activity: FragmentActivity?, iCreativeView: IEditCallback, isShowTextSize: Boolean = true) {
    activity?.supportFragmentManager?.run {
        CreativeAddTextFragment().apply {
            this.iCreativeView = iCreativeView
        }.apply {
            val transaction = beginTransaction()
            // All three helpers share this tag, so removing and adding in one transaction leaves
            // at most one text fragment attached.
            findFragmentByTag(AddTextFragment::class.java.name)?.let {
                transaction.remove(it)
            }
            transaction.add(this, AddTextFragment::class.java.name)
            // The commit runs synchronously and does not throw after state is saved, but the
            // change can be lost on restore.
            transaction.commitNowAllowingStateLoss()
        }
    }
}

fun changeText(activity: FragmentActivity?, textSprite: TextSprite, iCustomShare: ICustomShare, limitCount: Int) {
    activity?.supportFragmentManager?.run {
        AddTextFragment().apply {
            this.textCountLimit = limitCount
            this.showTextSize = false
            this.iCustomShareView = iCustomShare
            // bundleOf accepts the TextSprite only if it is Parcelable or Serializable; otherwise
            // it throws IllegalArgumentException.
            arguments = bundleOf("change_text_bundle" to textSprite)
        }.apply {
            val transaction = beginTransaction()
            findFragmentByTag(AddTextFragment::class.java.name)?.let {
                transaction.remove(it)
            }
            transaction.add(this, AddTextFragment::class.java.name)
            transaction.commitNowAllowingStateLoss()
        }
    }
}

fun changeAddText(activity: FragmentActivity?, textSprite: TextSprite, iCreativeView: IEditCallback) {
    activity?.supportFragmentManager?.run {
        CreativeAddTextFragment().apply {
            this.iCreativeView = iCreativeView
            arguments = bundleOf("change_text_bundle" to textSprite)
        }.apply {
            val transaction = beginTransaction()
            findFragmentByTag(AddTextFragment::class.java.name)?.let {
                transaction.remove(it)
            }
            transaction.add(this, AddTextFragment::class.java.name)
            transaction.commitNowAllowingStateLoss()
        }
    }
}

/**
 * Both branches return the same trimmed text, so "  hi " and "a\nb " yield "hi" and "a\nb".
 */
val EditText.usableUText
    get() = if (text.toString().trim().isBlank() || text.toString().contains("\n")) {
        text.toString().trim()
    } else {
        text.toString().trim()
    }
