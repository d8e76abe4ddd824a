package com.jalvetec.laihuabase.widget.stacklayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

/**
 * 横向卡片列表：卡片离中心越远越小、越靠后，位于中心的为当前卡片
 */
class StackLayoutManager : LinearLayoutManager {
    private var cardWidth = 0
    private var cardHeight = 0

    constructor(context: Context) : super(context, HORIZONTAL, false)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
            super(context, HORIZONTAL, false)

    /**
     * 卡片的宽高（像素）
     */
    fun setCardSize(width: Int, height: Int) {
        cardWidth = width
        cardHeight = height
        requestLayout()
    }

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams = sized(super.generateDefaultLayoutParams())

    override fun measureChildWithMargins(child: View, widthUsed: Int, heightUsed: Int) {
        sized(child.layoutParams as RecyclerView.LayoutParams)
        super.measureChildWithMargins(child, widthUsed, heightUsed)
    }

    private fun sized(lp: RecyclerView.LayoutParams): RecyclerView.LayoutParams {
        if (cardWidth > 0) lp.width = cardWidth
        if (cardHeight > 0) lp.height = cardHeight
        return lp
    }

    override fun onLayoutCompleted(state: RecyclerView.State?) {
        super.onLayoutCompleted(state)
        transformCards()
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
        transformCards()
        return scrolled
    }

    private fun transformCards() {
        val center = width / 2f
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            val offset = abs((getDecoratedLeft(child) + getDecoratedRight(child)) / 2f - center) / width.coerceAtLeast(1)
            val scale = 1f - 0.2f * offset.coerceAtMost(1f)
            child.scaleX = scale
            child.scaleY = scale
            child.translationZ = -offset
        }
    }

    /**
     * 离中心最近的卡片位置
     */
    fun getActiveCardPosition(): Int {
        val center = width / 2f
        var position = RecyclerView.NO_POSITION
        var minDistance = Float.MAX_VALUE
        for (i in 0 until childCount) {
            val child = getChildAt(i) ?: continue
            val distance = abs((getDecoratedLeft(child) + getDecoratedRight(child)) / 2f - center)
            if (distance < minDistance) {
                minDistance = distance
                position = getPosition(child)
            }
        }
        return position
    }
}
