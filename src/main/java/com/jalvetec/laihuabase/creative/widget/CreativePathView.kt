/*
 * Treats a list of SVG paths as one continuous stroke and turns a progress distance into a partial
 * drawing. addPath measures each path, stores its length on the SvgPath and grows the running
 * total. Setting length picks the path that holds that distance as index, copies its drawn part
 * into mPath and puts its tip in point. Subclasses paint every path before index whole, plus
 * mPath.
 */
package com.jalvetec.laihuabase.creative.widget

import android.content.Context
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet
import com.jalvetec.laihuabase.creative.base.CreativeBaseView
import com.jalvetec.laihuabase.svg.SvgPath

abstract class CreativePathView : CreativeBaseView {

    protected lateinit var mPaths: MutableList<SvgPath>
    protected lateinit var pathMeasure: PathMeasure
    protected open var mPath = Path()
    protected var tempLength: Float = 0f
    /**
     * -1 means no path is selected yet; releasePath puts it back to -1.
     */
    protected var index = -1
    protected var point = floatArrayOf(0f, 0f)

    /**
     * Length from the previous setter call that matched a path; it is checked only when the new
     * length runs past the last path.
     */
    private var mLaseLength: Float = 0f

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        mPaths = mutableListOf()
        mPath = Path()
        pathMeasure = PathMeasure()
    }

    fun addPath(mSvgPath: SvgPath?) {
        mSvgPath?.path?.let {
            mPaths.add(mSvgPath)
            pathMeasure.setPath(mSvgPath.path, false)
            mSvgPath.length = pathMeasure.length
            // This goes through the length setter, so each added path also reruns the segment
            // search.
            length += pathMeasure.length
        }
    }

    fun releasePath() {
        index = -1
        // Leaves length and mLaseLength unchanged.
        tempLength = 0f
    }

    // Finds the path that contains the stored length and extracts its drawn segment into mPath
    var length: Float = 0f
        set(value) {
            field = value
            if (field == 0f) {
                return
            }
            // Cleared first, so if neither branch matches, mPath stays empty.
            mPath.reset()
            // Running start offset of path i, local to the setter. Example with path lengths 10
            // and 20 and length 15: path 0 ends at 10, so path 1 is picked and its first 5 units
            // go into mPath.
            var tempLength = 0f
            val count = mPaths.size
            for (i in 0 until count) {
                if (length < tempLength + mPaths[i].length) {
                    index = i
                    pathMeasure.setPath(mPaths[index].path, false)
                    pathMeasure.getPosTan(length - tempLength, point, null)
                    pathMeasure.getSegment(0f, length - tempLength, mPath, true)
                    invalidate()
                    mLaseLength = length
                    return
                } else if (i == mPaths.size - 1 && mLaseLength < tempLength + mPaths[i].length) {
                    index = i
                    pathMeasure.setPath(mPaths[index].path, false)
                    pathMeasure.getPosTan(tempLength + mPaths[i].length - mLaseLength, point, null)
                    pathMeasure.getSegment(0f, length - tempLength, mPath, true)
                    invalidate()
                    mLaseLength = length
                    return
                }
                tempLength += mPaths[i].length
            }
        }


    protected fun clearPath() {
        mPaths.clear()
    }

}
