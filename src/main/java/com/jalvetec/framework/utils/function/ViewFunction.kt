package com.jalvetec.framework.utils.function

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.InputFilter
import android.text.StaticLayout
import android.text.TextPaint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.jalvetec.framework.inject.Injection
import com.jalvetec.framework.utils.ViewUtils
import kotlin.math.ceil

fun View.click(action: (View) -> Unit) {
    setOnClickListener(action)
}

@JvmName("clickOf")
fun click(view: View, action: (View) -> Unit) = view.click(action)

/**
 * One click action for several views.
 */
fun doClick(action: (View) -> Unit, vararg views: View) {
    views.forEach { it.click(action) }
}

/**
 * Click (and long click when given) plus the touch: down gets the press, other gets every later
 * event of the touch (move, up, cancel). The touch is not consumed, so the click still comes.
 */
fun View.event(click: (View) -> Unit, longClick: ((View) -> Boolean)?, down: (MotionEvent) -> Unit, other: (MotionEvent) -> Unit) {
    setOnClickListener(click)
    longClick?.let { setOnLongClickListener(it) }
    setOnTouchListener { _, e ->
        if (e.actionMasked == MotionEvent.ACTION_DOWN) down(e) else other(e)
        false
    }
}

/**
 * Lets the children draw outside the view and its padding.
 */
fun ViewGroup.clipChild(clip: Boolean) {
    clipChildren = clip
    clipToPadding = clip
}

@JvmName("clipChildOf")
fun clipChild(view: ViewGroup, clip: Boolean) = view.clipChild(clip)

fun View?.toggleVisible() = ViewUtils.toggleViewVisible(this)

fun View.showSoftKeyboard() {
    requestFocus()
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun View.hideSoftKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

fun Context.hideSoftKeyboard(view: View) = view.hideSoftKeyboard()

fun EditText.clearContent() {
    setText("")
}

fun EditText.maxInputNum(max: Int) {
    filters = arrayOf(InputFilter.LengthFilter(max))
}

/**
 * Watches the window for the soft keyboard: a change of the visible height by more than a
 * quarter of the window is the keyboard; its height is reported first, then whether it shows.
 * The returned listener is what the caller removes again.
 */
fun Window.addKeyBoardWatcher(handleKeyboardHeight: (Int) -> Unit, handleKeyboardVisible: (Boolean) -> Unit): ViewTreeObserver.OnGlobalLayoutListener {
    var wasVisible = false
    val listener = ViewTreeObserver.OnGlobalLayoutListener {
        val rect = Rect()
        decorView.getWindowVisibleDisplayFrame(rect)
        val total = decorView.rootView.height
        val keyboard = total - rect.bottom
        val visible = keyboard > total / 4
        if (visible) handleKeyboardHeight(keyboard)
        if (visible != wasVisible) {
            wasVisible = visible
            handleKeyboardVisible(visible)
        }
    }
    decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    return listener
}

/**
 * Moves indicator under the tabs as the pager scrolls, one indicator width per page.
 */
fun TabLayout.addOtherIndicator(viewPager: ViewPager, indicator: View) {
    viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            indicator.translationX = (position + positionOffset) * indicator.width
        }
    })
}

fun TabLayout.choose(index: Int) {
    getTabAt(index)?.select()
}

/**
 * Width and height in px of text laid out with paint, no wider than width.
 */
fun String.measureText(paint: TextPaint, width: Int = Int.MAX_VALUE): IntArray {
    val lineWidth = split("\n").maxOf { paint.measureText(it) }
    val layoutWidth = ceil(lineWidth).toInt().coerceIn(1, width.coerceAtLeast(1))
    @Suppress("DEPRECATION")
    val layout = StaticLayout(this, paint, layoutWidth, android.text.Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
    val used = (0 until layout.lineCount).maxOfOrNull { layout.getLineWidth(it) } ?: 0f
    return intArrayOf(ceil(used).toInt(), layout.height)
}

fun String.measureText(width: Int, paint: TextPaint): IntArray = measureText(paint, width)

@JvmName("measureTextOf")
fun measureText(text: String, paint: TextPaint): IntArray = text.measureText(paint)

@JvmName("measureTextOf")
fun measureText(text: String, width: Int, paint: TextPaint): IntArray = text.measureText(paint, width)

private val appContext: Context get() = Injection.appInject.application

fun Int.getResColor(): Int = ContextCompat.getColor(appContext, this)

@JvmName("getResColorOf")
fun getResColor(resId: Int): Int = resId.getResColor()

fun getResDrawable(resId: Int): Drawable? = ContextCompat.getDrawable(appContext, resId)
