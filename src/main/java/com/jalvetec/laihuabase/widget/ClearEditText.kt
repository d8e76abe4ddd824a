/*
 * Adds a tappable-looking clear icon to an edit text: the icon resource and its width are read
 * from XML attributes, and the icon is shown at the end of the field only while the text is
 * non-empty. The constructors that take attributes parse them before initDrawable, because
 * initDrawable reads the parsed resource id.
 */
package com.jalvetec.laihuabase.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.android.laihuabase.R
import com.orhanobut.logger.Logger

class ClearEditText : AppCompatEditText {

    private var clearDrawable: Drawable? = null
    private var watcher: TextWatcher? = null
    private var clearDrawableRes = -1
    private var clearDrawableWidth : Float = -1f


    /**
     * Without attributes clearDrawableRes stays -1, so clearDrawable stays null and no icon ever
     * appears.
     */
    constructor(context: Context) : super(context) {
        initDrawable()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs){
        attrs?.run {
            parseAttr(context, this)
        }
        initDrawable()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        attrs?.run {
            parseAttr(context, attrs)
        }
        initDrawable()
    }

    fun initDrawable() {
        if (clearDrawableRes != -1){
            clearDrawable = resources.getDrawable(clearDrawableRes)
            // The icon is inset by paddingTop on each side; for example, width 48 and paddingTop 8
            // give bounds (8, 8, 40, 40), a 32-pixel square.
            clearDrawable?.setBounds(paddingTop,paddingTop,clearDrawableWidth.toInt()-paddingTop, clearDrawableWidth.toInt()-paddingTop)
        }
        addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                watcher?.beforeTextChanged(s,start,count,after)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Show the clear icon only while there is text
                if (TextUtils.isEmpty(s)){
                    // setCompoundDrawables replaces all four slots, so any start, top or bottom
                    // drawables are cleared on every text change.
                    setCompoundDrawables(null,null,null,null)
                } else{
                    setCompoundDrawables(null,null, clearDrawable, null)
                }
                watcher?.onTextChanged(s,start,before,count)
            }

            override fun afterTextChanged(s: Editable?) {
                watcher?.afterTextChanged(s)
            }
        })

    }


    fun parseAttr(context: Context, attrs: AttributeSet?) {
        if (attrs != null) {
            val array = context.theme.obtainStyledAttributes(attrs, R.styleable.ClearEditText, 0,0)
            array.run {
                // -1 marks "no icon"; a missing width attribute yields 0f.
                clearDrawableRes = getResourceId(R.styleable.ClearEditText_clear_drawable_res, -1)
                clearDrawableWidth = getDimension(R.styleable.ClearEditText_clear_drawable_width, 0f)
                // The typed array is recycled once both values are copied out.
                recycle()
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        Logger.d("width = %d  height = %d",w,h)
    }

}
