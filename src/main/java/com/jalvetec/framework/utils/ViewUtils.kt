/*
 * Collects stateless helpers for Android view work, and every resource lookup goes through the
 * application that Injection.appInject supplies rather than through a passed Context. Screen-size
 * helpers start from getPhonePixels, which snaps the raw height into two fixed bands. The
 * proportional sizing methods then scale that width or height by a denominator/member ratio. Other
 * groups set visibility, padding, margins and transforms with null checks, convert between dp and
 * px, compute quadratic Bezier points, scale RecyclerView items by their distance from centre, and
 * shrink text sizes until they fit. File-level functions wrap string lookup and RecyclerView
 * setup.
 */
package com.jalvetec.framework.utils

import android.app.Activity
import android.app.Application
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextPaint
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.annotation.DimenRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.jalvetec.framework.inject.Injection

import java.lang.reflect.Method

import kotlin.math.pow

object ViewUtils {

    /**
     * getPhonePixels reports any height from this value through WVGA_HEIGHT inclusive as
     * WVGA_HEIGHT. MIN_HD_HEIGHT and HD_HEIGHT form a second band of the same kind.
     */
    private const val MIN_WVGA_HEIGHT = 700
    private const val WVGA_HEIGHT = 800 // WVGA 800 * 480分辨率
    private const val MIN_HD_HEIGHT = 1180
    private const val HD_HEIGHT = 1280 // HD 1280 * 720分辨率

    /**
     * adjustTextSize converts this dp size to px and returns it when asked to fit a text size that
     * is not positive.
     */
    private const val DEFAULT_FONT_SIZE_LARGE = 22f

    fun getResources(): Resources {
        return getApplication().resources
    }

    /**
     * 获取手机宽高点阵数
     */
    fun getPhonePixels(): IntArray {
        val dm: DisplayMetrics = getResources().displayMetrics
        // 得到宽度
        val w_screen: Int = dm.widthPixels
        // 得到高度
        var h_screen: Int = dm.heightPixels
        // Only the height is snapped, and the width is returned unchanged. Example: a height of
        // 1232 px falls in 1180..1280 and becomes 1280, while 1920 stays 1920.
        if (MIN_WVGA_HEIGHT <= h_screen && WVGA_HEIGHT >= h_screen) {
            h_screen = WVGA_HEIGHT
        }
        if (MIN_HD_HEIGHT <= h_screen && HD_HEIGHT >= h_screen) h_screen = HD_HEIGHT
        return intArrayOf(w_screen, h_screen)
    }

    /**
     * Recomputed from the display metrics on every read, because nothing is cached.
     */
    val screenWidth: Int
        get() = getPhonePixels()[0]

    /**
     * Adds the navigation bar height to the snapped height from getPhonePixels. That height is 0
     * when checkDeviceHasNavigationBar reports no bar.
     */
    val screenHeight: Int
        get() = getPhonePixels()[1] + navigationBarHeight

    fun getStatusBarHeight(): Int {
        var result = 0
        try {
            // Reflection finds the framework's internal status_bar_height dimen id. The code
            // instantiates the R$dimen class to read the field and then resolves the id to pixels.
            // Any exception along the way is printed and 0 is returned.
            val c = Class.forName("com.android.internal.R\$dimen")
            val `object`: Any = c.newInstance()
            val field = c.getField("status_bar_height")
            val x = field[`object`].toString().toInt()
            result = getApplication().resources.getDimensionPixelSize(x)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * 获取保存方向键的虚拟高度
     *
     * @return int
     */
    val navigationBarHeight: Int get() {
        // Returns 0 without looking up the dimen when checkDeviceHasNavigationBar reports no bar.
        if (!checkDeviceHasNavigationBar()) return 0
        val resources: Resources = getApplication().resources
        // Looks up the framework dimen by name; getIdentifier returns 0 when no resource has that
        // name.
        val identifier = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        return resources.getDimensionPixelSize(identifier)
    }

    /**
     * 获取保存方向键的虚拟宽度
     *
     * @return int
     */
    fun getNavigationBarWidth(): Int {
        // Follows the same steps as navigationBarHeight but reads the navigation_bar_width dimen.
        if (!checkDeviceHasNavigationBar()) return 0
        val resources: Resources = getApplication().resources
        val identifier = resources.getIdentifier("navigation_bar_width", "dimen", "android")
        return resources.getDimensionPixelSize(identifier)
    }

    /**
     * This is the only Context source for the object, and each resource helper goes through it.
     */
    private fun getApplication(): Application {
        return Injection.appInject.application
    }

    /**
     * Reads the system Resources rather than the application's. The result can therefore differ
     * from the density dip2px uses if the app's configuration is changed.
     */
    fun getDensity(): Float {
        return Resources.getSystem().displayMetrics.density
    }

    fun getDensityDpi(): Int {
        return Resources.getSystem().displayMetrics.densityDpi
    }

    /**
     * With a null root, the layout's root layout_* attributes are not turned into LayoutParams.
     * The returned view has none until it is added to a parent.
     */
    fun inflateView(activity: Activity, layoutId: Int): View =
        LayoutInflater.from(activity).inflate(layoutId, null)

    /**
     * Passing root with attachToRoot false builds LayoutParams from root but leaves the view
     * unattached, so the caller must add it.
     */
    fun inflateView(activity: Activity, layoutId: Int, root: ViewGroup): View =
        LayoutInflater.from(activity).inflate(layoutId, root, false)

    fun getDimenPx(@DimenRes resId: Int): Int = getResources().getDimensionPixelSize(resId)


    /**
     * The !! turns a null from ContextCompat into a NullPointerException, so callers get either a
     * Drawable or an exception.
     */
    fun getDrawable(resId: Int): Drawable =
        ContextCompat.getDrawable(getApplication(), resId)!!

    /**
     * Hiding uses GONE, so the view takes no layout space; setViewVisibleOrInvisible keeps the
     * space instead.
     */
    fun setViewVisible(view: View?, show: Boolean) {
        if (view == null)
            return
        if (show)
            view.visibility = View.VISIBLE
        else view.visibility = View.GONE
    }

    /**
     * Any state other than VISIBLE, INVISIBLE included, becomes VISIBLE, and VISIBLE becomes GONE.
     */
    fun toggleViewVisible(view: View?) {
        if (view == null)
            return
        if (view.visibility == View.VISIBLE)
            view.visibility = View.GONE
        else view.visibility = View.VISIBLE
    }

    /**
     * Toggles like toggleViewVisible but hides with INVISIBLE, so the view keeps its layout space;
     * a GONE view becomes VISIBLE.
     */
    fun toggleViewVisibleOrInvisible(view: View?) {
        if (view == null)
            return
        if (view.visibility == View.VISIBLE)
            view.visibility = View.INVISIBLE
        else view.visibility = View.VISIBLE
    }

    fun setViewVisibleOrInvisible(view: View?, show: Boolean) {
        if (view == null)
            return
        if (show)
            view.visibility = View.VISIBLE
        else view.visibility = View.INVISIBLE
    }

    /**
     * Each transform setter below ignores a null view and otherwise assigns the property directly.
     * handleRecyclerScrollOverShootAnim uses setScaleX and setScaleY.
     */
    fun setTranslationX(view: View?, value: Float) {
        if (view == null)
            return
        view.translationX = value
    }

    fun setTranslationY(view: View?, value: Float) {
        if (view == null)
            return
        view.translationY = value
    }

    fun setPivotX(view: View?, value: Float) {
        if (view == null)
            return
        view.pivotX = value
    }

    fun setPivotY(view: View?, value: Float) {
        if (view == null)
            return
        view.pivotY = value
    }

    fun setRotation(view: View?, value: Float) {
        if (view == null)
            return
        view.rotation = value
    }

    fun setScaleX(view: View?, value: Float) {
        if (view == null)
            return
        view.scaleX = value
    }

    fun setScaleY(view: View?, value: Float) {
        if (view == null)
            return
        view.scaleY = value
    }

    /**
     * @param arrayId int array resourceId
     * @return int array
     */
    fun getResourceArray(arrayId: Int): IntArray {
        // Entries that are not resource references come back as 0, the default passed to
        // getResourceId.
        val ta = getResources().obtainTypedArray(arrayId)
        val n = ta.length()
        val ids = IntArray(n)
        for (i in 0 until n) {
            ids[i] = ta.getResourceId(i, 0)
        }
        // The TypedArray is recycled only after every id has been copied out, and it must not be
        // read afterwards.
        ta.recycle()
        return ids
    }

    /**
     * Any failure, such as an unknown id, yields an empty string instead of an exception. The
     * vararg overload below has no such catch and lets lookup or format errors propagate.
     */
    fun getString(stringId: Int): String {
        return try {
            val application = getApplication()
            application.getString(stringId)
        } catch (e: Exception) {
            ""
        }
    }
    fun getString(@StringRes resId: Int, vararg formatArgs: Any): String =
        getResources().getString(resId, *formatArgs)

    fun getColor(colorId: Int): Int = ContextCompat.getColor(getApplication(), colorId)

    /**
     *
     * 描述：根据手机的分辨率从 dp 的单位 转成为 px(像素).
     */
    fun dip2px(dpValue: Float): Int {
        // Adding 0.5 before truncating rounds positive values to the nearest pixel. Example: 10 dp
        // at density 2.75 gives 27.5 + 0.5, which truncates to 28 px.
        val scale = getResources().displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * Unrounded variant of dip2px for callers that need fractional pixels.
     */
    fun dip2pxReal(dp: Float): Float {
        val scale = getResources().displayMetrics.density
        return dp * scale
    }

    /**
     *
     * 描述：根据手机的分辨率从 px(像素) 的单位 转成为 dp.
     */
    fun px2dip(pxValue: Float): Int {
        // Subtracts 0.5 before dividing and then truncates. Example: 28 px at density 2.75 gives
        // 27.5 / 2.75 = 10 dp.
        val scale = getResources().displayMetrics.density
        return ((pxValue - 0.5f) / scale).toInt()
    }

    /**
     * Each padding setter ignores a null view and keeps the other three sides from the view's
     * current padding.
     */
    fun setPaddingTop(view: View?, paddingTop: Int) {
        if (view == null)
            return
        view.setPadding(
            view.paddingLeft,
            paddingTop,
            view.paddingRight,
            view.paddingBottom
        )
    }

    fun setPaddingLeft(view: View?, paddingLeft: Int) {
        if (view == null)
            return
        view.setPadding(
            paddingLeft,
            view.paddingTop,
            view.paddingRight,
            view.paddingBottom
        )
    }

    fun setPaddingRight(view: View?, paddingRight: Int) {
        if (view == null)
            return
        view.setPadding(
            view.paddingLeft,
            view.paddingTop,
            paddingRight,
            view.paddingBottom
        )
    }


    fun setpaddingBottom(view: View?, paddingBottom: Int) {
        if (view == null)
            return
        view.setPadding(
            view.paddingLeft,
            view.paddingTop,
            view.paddingRight,
            paddingBottom
        )
    }

    /**
     * 根据手机屏幕宽度等比例距离
     * @param denominator 如如屏幕为 1920 * 1080分辨率，你想等比截图图片高度和原图攻略等比，
     * 设置打开了虚拟键后，手机的分辨率是1920 * 1056
     *
     * @param  member 如1080 * 220
     *
     * 1920 / (1080/220) = 391 px
     * */
    fun computeDistanceWithPhoneWidth(denominator: Int, member: Int): Int =
        (getPhonePixels()[0] / computeIntegerDivisor(denominator, member) + 0.5f).toInt()

    /**
     * 根据手机屏幕宽高中较小的一边等比例距离
     */
    fun computeDistanceWithPhoneRealWidth(denominator: Int, member: Int): Int =
        (getPhonePixels()
            .minOrNull()!! / computeIntegerDivisor(denominator, member) + 0.5f).toInt()

    /**
     * 根据手机屏幕高度等比例距离
     * @param denominator 如如屏幕为 1920 * 1080分辨率，你想等比截图图片高度和原图攻略等比，
     * 设置打开了虚拟键后，手机的分辨率是1920 * 1056
     *
     * @param  member 如1080 * 220
     *
     * 1920 / (1080/220) = 391 px
     * */
    fun computeDistanceWithPhoneHeight(denominator: Int, member: Int): Int =
        (getPhonePixels()[1] / computeIntegerDivisor(denominator, member) + 0.5f).toInt()

    /**
     *
     * 根据手机的屏幕宽度，等比例计算出结果(在返回偶数)
     * @param denominator 如如屏幕为 1920 * 1080分辨率，你想等比截图图片高度和原图攻略等比，
     * 设置打开了虚拟键后，手机的分辨率是1920 * 1056
     *
     * @param  member 如1080 * 220
     *
     * 1920 / (1080/220) = 391 px
     * */
    fun computeRatioEvenNumber(originalLength: Int, denominator: Int, member: Int): Int {
        // An odd proportional result is rounded up to the next even number. Example: computeRatio
        // gives 391, so 392 is returned, while 390 would be returned as is.
        val computeRatio = computeRatio(originalLength, denominator, member)
        return if ((computeRatio and 1) == 0) computeRatio else computeRatio + 1
    }


    /**
     * 判断是否为全面屏
     *
     * @return  是否为全面屏
     */
    fun isFullDisplay() = screenHeight / screenWidth.toFloat() > 2

    /**
     * 计算 denominator / member 的比例
     * @return 比例
     */
    fun computeIntegerDivisor(denominator: Int, member: Int): Float {
        // Float division means member 0 yields Infinity, or NaN when denominator is also 0,
        // instead of throwing. The computeRatio and computeDistance helpers divide a length by
        // this value, add 0.5 and truncate. Example: 1080 / 220 ≈ 4.909, and 1920 / 4.909 + 0.5
        // truncates to 391.
        return denominator / member.toFloat()
    }

    /**
     * 根据手机的屏幕宽度，等比例计算出结果
     * */
    fun computeRatio(originalLength: Int, ratio: Float): Int =
        (originalLength / ratio + 0.5f).toInt()

    /**
     * 根据手机的屏幕宽度，等比例计算出结果
     * @param denominator 如如屏幕为 1920 * 1080分辨率，你想等比截图图片高度和原图攻略等比，
     * 设置打开了虚拟键后，手机的分辨率是1920 * 1056
     *
     * @param  member 如1080 * 220
     *
     * 1920 / (1080/220) = 391 px
     * */
    fun computeRatio(originalLength: Int, denominator: Int, member: Int): Int =
        (originalLength / computeIntegerDivisor(denominator, member) + 0.5f).toInt()

    /**
     * 设置紧凑度
     *
     * 适用于api21及以上
     */
    fun setLetterSpacing(textView: TextView, letterSpacing: Float) {
        // Below API 21 the call does nothing, because TextView.letterSpacing only exists from
        // Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            textView.letterSpacing = letterSpacing
        }
    }

    fun setMarginTop(view: View, marginTop: Int) {
        // The cast throws if the layout params are null or not MarginLayoutParams, so the view
        // must already carry params that support margins.
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(
            layoutParams.leftMargin,
            marginTop,
            layoutParams.rightMargin,
            layoutParams.bottomMargin
        )
        // Assigning the params back makes the view request a new layout, which changing the fields
        // alone would not do.
        view.layoutParams = layoutParams
    }

    fun setMarginBottom(view: View, marginBottom: Int) {
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(
            layoutParams.leftMargin,
            layoutParams.topMargin,
            layoutParams.rightMargin,
            marginBottom
        )
        view.layoutParams = layoutParams
    }


    fun setMarginLeft(view: View, marginLeft: Int) {
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        // Sets the start margin, which is the right side in right-to-left layouts; setMarginRight
        // likewise sets the end margin.
        layoutParams.marginStart = marginLeft
        view.layoutParams = layoutParams
    }

    fun setMarginRight(view: View, marginRight: Int) {
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.marginEnd = marginRight
        view.layoutParams = layoutParams
    }

    /**
     * 属性动画
     *
     *  计算曲线上的控制点
     *
     * @param p0 起始点
     * @param p1 目标点
     * @param p2 目标点
     * @return  控制点
     * */
    fun calculateBezierControlPoint(p0: PointF, p1: PointF, p2: PointF): PointF {
        // Solves for the control point c that makes the quadratic curve pass through p1 at t =
        // 0.5, where B(0.5) = 0.25·p0 + 0.5·c + 0.25·p2. Example: p0 (0,0), p1 (50,50) and p2
        // (100,0) give c = ((50-25)/0.5, (50-0)/0.5) = (50,100).
        val pointF = PointF()
        pointF.x = ((p1.x - (0.5.pow(2.0)) * (p0.x + p2.x)) / (2 * 0.5.pow(2.0))).toFloat()
        pointF.y = ((p1.y - (0.5.pow(2.0)) * (p0.y + p2.y)) / (2 * 0.5.pow(2.0))).toFloat()
        return pointF
    }

    /**
     * 属性动画
     * 根据二次方公式，计算当前曲线上的点
     *
     * @param  t  可以理解为百分比0 - 1之间
     * @param  p0  控制点
     * @param  p1  控制点
     * @param  p2  控制点
     * */
    fun calculateBezierPointForQuadratic(t: Float, p0: PointF, p1: PointF, p2: PointF): PointF {
        val point = PointF()
        // Evaluates (1-t)²p0 + 2t(1-t)p1 + t²p2, which gives p0 at t = 0 and p2 at t = 1. Example:
        // t = 0.5 with p0 (0,0), p1 (50,100) and p2 (100,0) gives (50,50), the point
        // calculateBezierControlPoint started from.
        val temp = 1 - t
        point.x = temp * temp * p0.x + 2 * t * temp * p1.x + t * t * p2.x
        point.y = temp * temp * p0.y + 2 * t * temp * p1.y + t * t * p2.y
        return point
    }

    /**
     * A null bitmap leaves the current background untouched. Otherwise the bitmap is wrapped with
     * the application resources, so its density scaling follows them.
     */
    fun setViewBackGround(background: Bitmap?, view: View) {
        if (background == null)
            return
        setViewBackGroundDrawable(
            BitmapDrawable(getResources(), background),
            view
        )
    }

    fun setViewBackGroundDrawable(bitmapDrawable: Drawable, view: View?) {
        if (view == null)
            return
        view.background = bitmapDrawable
    }

    /**
     * Recyclerview滚动动画
     * */
    fun handleRecyclerScrollOverShootAnim(recyclerView: RecyclerView, overRatio: Float) {
        // Each call adds a further listener, and nothing here removes it.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val childCount = recyclerView.childCount
                if (childCount == 0) return
                val child = recyclerView.getChildAt(0)
                val childWidth = child.width
                // startOffsetX is the left edge a centred item would have if it were as wide as
                // the first child. All items are measured against that centred slot.
                val startOffsetX = (recyclerView.width - childWidth) / 2
                val maxScrollRemainingRatioX = 1f - overRatio
                for (index in 0 until childCount) {
                    val itemView: View = recyclerView.getChildAt(index)
                    var ratio = 0f
                    // Items at or left of the slot shrink as they move left, where ratio is the
                    // fraction of their width past the slot's left edge, capped at 1. Example:
                    // with overRatio 0.8, an item half a width left gets ratio 0.5 and scale 1 -
                    // 0.5 × 0.2 = 0.9.
                    if (itemView.left <= startOffsetX) {
                        ratio =
                            if (itemView.left >= startOffsetX - itemView.width) (startOffsetX - itemView.left) * 1.0f / itemView.width else 1f
                        setScaleX(itemView, 1f - ratio * maxScrollRemainingRatioX)
                        setScaleY(itemView, 1f - ratio * maxScrollRemainingRatioX)
                    } else {
                        // recyclerView.width - startOffsetX is the right edge of the centred slot.
                        // ratio is 1 when an item's left edge is at the slot's left edge and falls
                        // to 0 when it reaches the slot's right edge. Items further right stay at
                        // overRatio.
                        ratio =
                            if (itemView.left <= recyclerView.width - startOffsetX) (recyclerView.width - startOffsetX - itemView.left) * 1.0f / itemView.width else 0f
                        setScaleX(
                            itemView,
                            overRatio + ratio * maxScrollRemainingRatioX
                        )
                        setScaleY(
                            itemView,
                            overRatio + ratio * maxScrollRemainingRatioX
                        )
                    }
                }
            }
        })
    }

    /**
     * get whether the device has NavigationBar
     *
     * @return true or false
     */
    private fun checkDeviceHasNavigationBar(): Boolean {
        // Starts from the framework's config_showNavigationBar boolean when that resource exists,
        // and from false otherwise.
        var hasNavigationBar = false
        val resources: Resources = getApplication().resources
        val id: Int = resources.getIdentifier("config_showNavigationBar", "bool", "android")
        if (id > 0) {
            hasNavigationBar = resources.getBoolean(id)
        }
        try {
            // Reflection on SystemProperties reads qemu.hw.mainkeys. A value of "1" forces false
            // and "0" forces true. Any other value, or a reflection failure, keeps the
            // resource-based answer.
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val m: Method = systemPropertiesClass.getMethod("get", String::class.java)
            val navBarOverride = m.invoke(systemPropertiesClass, "qemu.hw.mainkeys") as String
            if ("1" == navBarOverride) {
                hasNavigationBar = false
            } else if ("0" == navBarOverride) {
                hasNavigationBar = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return hasNavigationBar
    }

    /**
     * @param text 换行符
     * @param height 控件高度
     * 根据控件高度，动态计算文本大小
     *
     * @return 字体大小
     * */
    fun computeTextSize(text: String?, height: Float): Float {
        // Returns 0 for text that LhStringUtils.isBlank rejects; past this check the !! assumes
        // text is not null.
        if (LhStringUtils.isBlank(text)) return 0f
        // Trims characters up to the space code point from both ends, splits on newlines and drops
        // trailing empty lines; only the resulting line count is used.
        val originText = text!!.trim { it <= ' ' }.split("\n")
            .dropLastWhile(String::isEmpty)
        // Divides height by the line count and applies fixed factors; with several lines the
        // result is also multiplied by 1 + 0.02435 × lines. Example: height 100 with 2 lines gives
        // 50 × 0.7535 ≈ 37.68, and times 1.0487 that is ≈ 39.51.
        return ((height / originText.size) * 0.7535f - 7E-8f) * (if (originText.size != 1) (1f + 0.02435f * originText.size) else 1f)
    }

    /**
     * @param maxWidth textView 最大宽度
     * @param maxHeight textView 最大高度
     * @param textSize 文本大小
     * @param text 换行符
     * 根据控件大小动态计算字体大小
     *
     * @return 适配后字体大小
     * */
    fun adjustTextSize(text: String?, textSize: Float, maxWidth: Float, maxHeight: Float): Float {
        // A size of 0 or below returns the 22 dp default in pixels. This is also where the
        // recursion ends if no size ever fits.
        if (textSize <= 0f) {
            return ViewUtils.dip2px(DEFAULT_FONT_SIZE_LARGE).toFloat()
        }
        if (TextUtils.isEmpty(text)) {
            return textSize
        }
        var textSizeClone = textSize
        val textPaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        textPaint.textSize = textSizeClone
        // Trailing empty lines are dropped. Empty lines in the middle are skipped when measuring
        // width but still count toward textHeight.
        val texts = text!!.split("\n").dropLastWhile(String::isEmpty)
        var measureTextWidth = texts.filter { !TextUtils.isEmpty(it) }.map { t ->
            textPaint.measureText(
                t,
                0,
                t.length
            )
        }.maxOrNull() ?: 0f
        // Line height is descent minus ascent (ascent is negative), without extra leading,
        // multiplied by the number of lines.
        val fontHeight: Float = textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent
        val textHeight = fontHeight * texts.size
        if (measureTextWidth <= maxWidth && textHeight <= maxHeight) {
            return textSizeClone
        } else {
            // Shrinks by one pixel per call and retries, so the result is the first whole-pixel
            // step down from textSize that fits both bounds. Example: a 40 px text that fails at
            // 40 and 39 but fits at 38 returns 38.
            textSizeClone += -1f
            return adjustTextSize(text, textSizeClone, maxWidth, maxHeight)
        }
    }
}

/**
 * Delegates to ViewUtils.getString, so an unknown id gives an empty string rather than an
 * exception.
 */
fun getS(@StringRes resId: Int): String = ViewUtils.getString(resId)

fun getS(@StringRes resId: Int, vararg formatArgs: Any): String = ViewUtils.getString(resId, *formatArgs)

/**
 * The JvmName keeps this extension from clashing on the JVM with getS(Int) above, because both
 * would otherwise compile to a static getS taking one int.
 */
@JvmName("getSExt")
fun Int.getS(): String = ViewUtils.getString(this)

/**
 * Turns off the change animation, so a refreshed item does not blink.
 */
fun RecyclerView.closeDefAnim() {
    (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
}

/**
 * Replaces any existing layout manager with a vertical grid of spanCount columns.
 */
fun RecyclerView.grid(spanCount: Int) {
    layoutManager = GridLayoutManager(context, spanCount)
}

/**
 * Sets a horizontal, non-reversed layout. handleRecyclerScrollOverShootAnim measures items by
 * their horizontal position.
 */
fun RecyclerView.linearHor() {
    layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
}
