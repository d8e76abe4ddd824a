/*
 * Builds the text editing panel, where a row of three radio tabs drives a ViewPager that cannot be
 * swiped and whose pages come from generateItemView. Tab and page stay in step both ways: the
 * checked-change listener moves the pager, and the page listener checks the matching tab. The
 * alignment tab is handled apart from the other two, because on it the controller icon is hidden
 * and the drawer layout receives the opposite flags. updateInfo forces every page to be rebuilt,
 * and detaching from the window clears the shared fontTypeDta.
 */
package com.jalvetec.smartoon.ui.creative.edit

import android.content.Context
import android.util.AttributeSet
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.view.children
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.getCheckedDrawable
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.framework.utils.function.indexOfSafe
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.rxbus2.RxBus
import com.jalvetec.laihuabase.widget.NoScrollViewPager
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.creative.edit.text.fontTypeDta
import com.jalvetec.smartoon.ui.creative.edit.text.generateItemView
import com.jalvetec.smartoon.ui.creative.fragment.CreativeFragment
import com.orhanobut.logger.Logger
import kotlinx.android.synthetic.main.widget_item_edit_text.view.*

class EditTextView @JvmOverloads constructor(ctx: Context,
                                             attributeSet: AttributeSet? = null,
                                             defStyle: Int = 0) : FrameLayout(ctx, attributeSet, defStyle) {

    // Tab order here fixes page order. Index 0 is the alignment page, and the same index is used
    // for the drawables and by onVisibilityChanged.
    private val radioIds by lazy {
        arrayListOf(R.id.edit_text_align, R.id.edit_text_font_color, R.id.edit_text_font)
    }
    private var editCallback: CreativeFragment.EditCallback? = null
    var drawerLayout: DrawerLayout? = null
    // Each Size holds a pair of drawable ids, with the plain one as width and the highlighted one
    // as height, indexed by tab position.
    private val radioIdDrawables by lazy {
        arrayListOf(Size(R.drawable.ic_edit_text_align, R.drawable.ic_edit_text_align_hl),
                Size(R.drawable.ic_edit_text_color, R.drawable.ic_edit_text_color_hl),
                Size(R.drawable.ic_edit_text_font, R.drawable.ic_edit_text_font_hl))
    }
    var controllerLayout: EditControllerLayout? = null

    private val adapter by lazy {
        object : PagerAdapter() {
            override fun getCount() = radioIds.size

            override fun destroyItem(container: ViewGroup, position: Int, o: Any) {
                container.removeView(o as View)
            }

            /**
             * The callback and the drawer toggle are captured when the page is built. A callback
             * set later only reaches pages created after that point, such as those rebuilt by
             * updateInfo.
             */
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                Logger.t("EditTextView").d("instantiateItem : ")
                val view = generateItemView(container, position, editCallback, {
                    drawerLayout?.toggleState()
                })
                container.addView(view, 0)
                return view
            }

            /**
             * Returning POSITION_NONE makes notifyDataSetChanged destroy and re-instantiate every
             * page instead of keeping the old views.
             */
            override fun getItemPosition(`object`: Any) = POSITION_NONE

            override fun isViewFromObject(view: View, o: Any) = view == o
        }
    }

    init {
        LayoutInflater.from(ctx).inflate(R.layout.widget_item_edit_text, this, true)
        // Assumes the group's children are exactly the three radio buttons, in the same order as
        // radioIdDrawables; a fourth child would index past the list.
        edit_text_group.children.forEachIndexed { i, v ->
            val e = radioIdDrawables[i]
            (v as RadioButton).buttonDrawable = getCheckedDrawable(e.width, e.height)
        }

        edit_text_group.setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                edit_text_viewpager.setCurrentItem(radioIds.indexOfSafe(checkedId))
                // For the alignment tab the flags are (false, true); for the colour and font tabs
                // they are (true, false).
                drawerLayout?.updateDrawerLayout(checkedId != R.id.edit_text_align, checkedId == R.id.edit_text_align)
                edit_text_iv_controller.setVisible(checkedId != R.id.edit_text_align)
            }
        })

        edit_text_iv_controller.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View) {
                drawerLayout?.toggleState()
            }
        })
        // The keyboard button sends the edit-change event only when the selected sprite is a text
        // sprite.
        click(edit_text_keyboard) {
            if (SceneEntitySetMgr.getCurrentSprite() is TextSprite) {
                RxBus.getDefault().send(ValueOf.AddText.CALL_EDIT_CHANGE)
            }
        }

        initViewPager()
    }

    private fun initViewPager() {
        edit_text_viewpager.isScroll = false
        // A limit of 3 keeps all three pages alive, so switching tabs does not rebuild them.
        edit_text_viewpager.offscreenPageLimit = 3
        edit_text_viewpager.adapter = adapter
        edit_text_viewpager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // RadioGroup.check ignores an id that is already checked, so a page change started
                // by the tab listener does not loop back into it.
                edit_text_group.check(radioIds.getSafe(position))
            }
        })
    }

    fun setOnEditCallback(callback: CreativeFragment.EditCallback?) {
        editCallback = callback
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        Logger.t(javaClass.name).d("onVisibilityChanged $visibility ")
        if (visibility == VISIBLE) {
            // Item 0 is the alignment page, so each time the panel is shown again this repeats the
            // flags the tab listener would pass for the current tab.
            drawerLayout?.updateDrawerLayout(edit_text_viewpager.currentItem > 0, edit_text_viewpager.currentItem == 0)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Logger.t(javaClass.name).d(" onDetachedFromWindow ")
        fontTypeDta.clear()
    }

    fun updateInfo() {
        Logger.t(javaClass.name).d(" updateInfo ")
        edit_text_viewpager.adapter?.notifyDataSetChanged()
    }
}
