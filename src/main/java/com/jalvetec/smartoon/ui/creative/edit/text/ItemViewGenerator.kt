/*
 * Builds the three pages of the text-editing drawer (alignment and size, colour swatches, and
 * fonts) as inflated views whose controls act on whichever TextSprite is current in
 * SceneEntitySetMgr at the moment of each tap. generateItemView picks the page by position, and
 * every edit goes through addTextFontSettingRevoke with its own RevokeType. The font page shares
 * the top-level fontTypeDta list. The first load fetches fonts from the server, puts an empty
 * FontData in front as the default entry and stores the result there, and later font pages reuse
 * that list instead of loading again.
 */
package com.jalvetec.smartoon.ui.creative.edit.text

import android.graphics.Color
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.FontData
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.framework.ui.adapter.acroadapter.AcrobatAdapter
import com.jalvetec.framework.utils.compatColorText
import com.jalvetec.framework.utils.getReal
import com.jalvetec.framework.utils.parseColor
import com.jalvetec.framework.utils.function.checkedTextColor
import com.jalvetec.framework.utils.function.click
import com.jalvetec.framework.utils.function.dip2px
import com.jalvetec.framework.utils.function.drawable
import com.jalvetec.framework.utils.function.findIndex
import com.jalvetec.framework.utils.function.getCheckedDrawable
import com.jalvetec.framework.utils.function.getSafe
import com.jalvetec.framework.utils.function.indexOfSafe
import com.jalvetec.framework.utils.function.isValid
import com.jalvetec.framework.utils.function.round
import com.jalvetec.imgselector.decoration.DividerGrid
import com.jalvetec.laihuabase.base.load.SimpleLoadPresenter
import com.jalvetec.laihuabase.base.load.baseLoadParam
import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.creative.SceneEntitySetMgr
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.http.calladapter.DataBuilder
import com.jalvetec.laihuabase.model.ResultData
import com.jalvetec.laihuabase.model.TextSprite
import com.jalvetec.laihuabase.utils.FontMgr
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.widget.refreshlayout.SmartRefreshLayout
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible
import com.jalvetec.smartoon.ui.common.setVisibleOrInvisible
import com.jalvetec.smartoon.ui.creative.fragment.CreativeFragment
import com.jalvetec.smartoon.ui.creative.revoke.RevokeType
import com.jalvetec.smartoon.ui.creative.revoke.addTextFontSettingRevoke
import com.orhanobut.logger.Logger
import java.util.UUID

/**
 * Shared by every font page built in the process. buildFontView fills it after a network load and
 * reads it on later builds, so the list lasts for the life of the process.
 */
val fontTypeDta by lazy { arrayListOf<FontData>() }

fun generateItemView(container: ViewGroup, position: Int,
                     editCallback: CreativeFragment.EditCallback?,
                     drawLayoutCloseCallback: () -> Unit
): View {
    // Position 0 gives the style page and 1 gives the colour page. Any other value, including a
    // negative one, gives the font page.
    return when (position) {
        0 -> {
            buildStyleView(container, editCallback)
        }
        1 -> {
            buildColorView(container, editCallback, drawLayoutCloseCallback)
        }
        else -> {
            buildFontView(container ,editCallback, drawLayoutCloseCallback)
        }
    }
}

fun buildStyleView(container: ViewGroup,
                   editCallback: CreativeFragment.EditCallback?
): View {
    // Each Size here only pairs two drawable ids: width holds the first and height the second, and
    // both go to getCheckedDrawable for the button's two states. The order must match the
    // RadioGroup's child order, and the group must have at most three children, or the lookup by
    // index fails.
    val alignIcons = arrayListOf(
        Size(R.drawable.ic_left_align, R.drawable.ic_left_align_hl),
        Size(R.drawable.ic_mid_align, R.drawable.ic_mid_align_hl),
        Size(R.drawable.ic_right_align, R.drawable.ic_right_align_hl)
    )
    // Read once when the page is built. A later change made elsewhere does not move the checked
    // button.
    val textAlign = checkTextSpriteInfo()?.font?.textAlign ?: "left"

    val sizeIcons = arrayListOf(
        Size(R.drawable.ic_text_size_add, R.drawable.ic_text_size_add_hl),
        Size(R.drawable.ic_text_size_less, R.drawable.ic_text_size_less_hl)
    )

    // Maps each alignment button id to the string stored in font.textAlign. It is used both to
    // pick the starting button and to turn a checked id back into a value.
    val alignMap = hashMapOf(
        Pair(R.id.text_align_left, "left"),
        Pair(R.id.text_align_mid, "center"),
        Pair(R.id.text_align_right, "right")
    )

    return LayoutInflater.from(container.context)
        .inflate(R.layout.item_edit_text_style, container, false).apply {
            findViewById<RadioGroup>(R.id.text_align_gravity)
                .children.forEachIndexed { index, child ->
                    val icon = alignIcons[index]
                    (child as RadioButton).apply {
                        checkedTextColor("#888888".parseColor(), "#676767".parseColor())
                        drawable {
                            dt = getCheckedDrawable(icon.width, icon.height)
                        }
                    }
                }
            // The current alignment is mapped back to its button. If nothing matches, the left
            // button is checked. This is done before the listener is attached, so showing the page
            // records no undo entry.
            val checkedIds = alignMap.filter {
                it.value == textAlign
            }.keys.toIntArray()
            findViewById<RadioGroup>(R.id.text_align_gravity)
                .check(if (checkedIds.isEmpty()) R.id.text_align_left else checkedIds[0])
            // Each new check writes the mapped string through addTextFontSettingRevoke. An id
            // missing from alignMap would store an empty string.
            findViewById<RadioGroup>(R.id.text_align_gravity).setOnCheckedChangeListener { _, checkedId ->
                checkTextSpriteInfo()?.let { sprite ->
                    addTextFontSettingRevoke(sprite, RevokeType.TEXT_ALGIN_SETTING, editCallback) {
                        sprite.font.textAlign = alignMap[checkedId] ?: ""
                    }
                }
            }

            // Pairs the buttons with sizeIcons in the same way as the alignment group, so this
            // group must hold at most two buttons.
            findViewById<RadioGroup>(R.id.text_align_size)
                .children.forEachIndexed { index, child ->
                    val icon = sizeIcons[index]
                    (child as RadioButton).apply {
                        checkedTextColor("#888888".parseColor(), "#676767".parseColor())
                        drawable {
                            dt = getCheckedDrawable(icon.width, icon.height)
                        }
                    }
                }
            // Grows the font by one while it is below 300. For example, 299 becomes 300, and a tap
            // at 300 neither changes the size nor records a step.
            fun addSize() {
                checkTextSpriteInfo()?.let {
                    if (it.font.fontSize < 300) {
                        addTextFontSettingRevoke(it, RevokeType.TEXT_SIZE_ADD_SETTING, editCallback) {
                            it.font.let { f ->
                                f.fontSize = f.fontSize.plus(1)
                            }
                        }
                    }
                }
            }

            // Shrinks the font by one while it is above 6. For example, 7 becomes 6, and a tap at
            // 6 is ignored, so a size that starts within 6 to 300 stays there.
            fun lessSize() {
                checkTextSpriteInfo()?.let {
                    if (it.font.fontSize > 6) {
                        addTextFontSettingRevoke(it, RevokeType.TEXT_SIZE_SUB_SETTING, editCallback) {
                            it.font.let { f ->
                                f.fontSize = f.fontSize.minus(1)
                            }
                        }
                    }
                }
            }

            // These are plain click handlers, so every tap is its own step even though the buttons
            // sit inside a RadioGroup.
            findViewById<RadioButton>(R.id.text_align_size_add).click {
                addSize()
            }

            findViewById<RadioButton>(R.id.text_align_size_less).click {
                lessSize()
            }
        }
}


fun buildColorView(container: ViewGroup,
                   editCallback: CreativeFragment.EditCallback?,
                   drawLayoutCloseCallback: () -> Unit
): View {
    // Holds 28 hex strings without a leading '#', shown 4 per row in 7 rows. A picked string is
    // stored in font.color exactly as written here.
    val colors = arrayListOf("ffffff",
        "e1e1e1",
        "959595",
        "000000",
        "ff978e",
        "f26053",
        "cf1200",
        "9c1003",
        "f2caca",
        "eb9aa3",
        "e0586e",
        "d12241",
        "9ebee4",
        "79abde",
        "1a75ce",
        "0032ab",
        "b7debf",
        "99d3ad",
        "77c699",
        "009f61",
        "f8e7a7",
        "fadf85",
        "ffcc37",
        "feb600",
        "baaed2",
        "9e90cb",
        "8878b7",
        "3c2c77")

    return LayoutInflater.from(container.context)
        .inflate(R.layout.item_edit_text_color, container, false).apply {
            // Starts at the index of the sprite's current colour, found by normalising it with
            // compatColorText and dropping '#' so it can match the list entries. It is 0 when no
            // text sprite is selected. The adapter closures below capture it, and it alone decides
            // which swatch shows the marker.
            var curChoosePos = checkTextSpriteInfo()?.let {
                colors.indexOfSafe(it.font.color.compatColorText().removePrefix("#"))
            } ?: 0
            // Pulling the page down closes the drawer and ends the refresh at once. Nothing is
            // loaded.
            findViewById<SmartRefreshLayout>(R.id.edit_color_refresh_layout).setOnRefreshListener {
                drawLayoutCloseCallback()
                it.finishRefresh(0)
            }
            findViewById<RecyclerView>(R.id.edit_color_recyclerView).apply {
                layoutManager = GridLayoutManager(container.context, 4)
                addItemDecoration(DividerGrid(10f.dip2px(), true, (layoutManager as GridLayoutManager).spanCount))
                adapter = AcrobatAdapter<String > {
                    itemDSL {
                        resId(R.layout.item_text_color)
                        // The white swatch gets a 1f light grey stroke through round instead of a
                        // fill. Every other swatch is filled with its own colour.
                        showItem { d, i, view ->
                            if (d.parseColor() == Color.WHITE){
                               view.findViewById<View>(R.id.item_text_color_pan).round(0f,0,1f,"#e5e5e5".parseColor())
                            }else{
                                view.findViewById<View>(R.id.item_text_color_pan).setBackgroundColor(d.parseColor())
                            }
                            view.findViewById<View>(R.id.item_text_color_choose).setVisibleOrInvisible(curChoosePos == i)
                        }
                        // Runs once for each created holder and gives the selection marker its
                        // rounded stroke before any data is bound.
                        onViewCreate{ _, view, _ ->
                            view.findViewById<View>(R.id.item_text_color_choose).round(2f,0,2f,"#adadad".parseColor())
                        }
                        // A tap on the swatch that is already marked returns early, so it neither
                        // redraws nor records a change. Otherwise the marker moves first by
                        // redrawing the whole list, and then the colour string, still without '#',
                        // is written through addTextFontSettingRevoke.
                        onClick { d, it ->
                            if (it == curChoosePos){ return@onClick }
                            curChoosePos = it
                            findViewById<RecyclerView>(R.id.edit_color_recyclerView).adapter?.notifyDataSetChanged()
                            checkTextSpriteInfo()?.let {
                                addTextFontSettingRevoke(it, RevokeType.TEXT_COLOR_SETTING, editCallback) {
                                    it.font.color = d
                                }
                            }
                        }
                    }
                }.setData(colors)
            }

        }
}

fun buildFontView(container: ViewGroup,
                  editCallback: CreativeFragment.EditCallback?,
                  drawerLayoutCloseCallback: () -> Unit
): View {
    return LayoutInflater.from(container.context).inflate(R.layout.item_edit_text_font, container, false).apply {
        // curChooseIndex is the row drawn with the stroke frame. itemWidth is the measured width
        // of a row's progress overlay; it is captured once and then used for every progress
        // update.
        var curChooseIndex = 0
        var itemWidth = 0
        val acrobatAdapter = AcrobatAdapter<FontData> {
            itemDSL {
                resId(R.layout.item_edit_text_item_font)
                onViewCreate{ _, view, _ ->
                    view.round(5f,0)
                    view.findViewById<View>(R.id.item_edit_font_stroke_frame).round(5f,0,1f,"#adadad".parseColor())
                }
                // Row 0 is the empty FontData placed at the front of the list and stands for the
                // default font, so it shows the default label and no preview or download icon. Any
                // other row shows the download icon only while FontMgr has no cache for its url.
                showItem { d, i, view ->
                    view.findViewById<TextView>(R.id.item_edit_font_def).setVisible(i == 0)
                    view.findViewById<ImageView>(R.id.item_edit_font_download).setVisible(i != 0 && !FontMgr.instance.hasCache(d.url))
                    view.findViewById<ImageView>(R.id.item_edit_font_show).setVisible(i != 0)
                    view.findViewById<View>(R.id.item_edit_font_stroke_frame).setVisibleOrInvisible(i == curChooseIndex)
                    this@apply.context.loadImage(d.fontUrl, view.findViewById<ImageView>(R.id.item_edit_font_show), placeholder = R.drawable.ic_placeholder)
                }
                // payload: FloatArray = download progress, Int = download finished, String = download failed
                showItemPayload { d, i, view, pl ->
                    val it = pl.getSafe(pl.lastIndex)
                    // Only the newest payload in the list is applied. Each kind carries the
                    // position it was sent for, and the row compares that with its own index i, so
                    // a payload that reaches a different row does nothing.
                    when(it) {
                        is FloatArray -> {
                            if (it[0] == i.toFloat()){
                                // The overlay width is read inside post, after layout, so the
                                // stored value comes from a later frame. It is read only once,
                                // because itemWidth stays non-zero afterwards.
                                if (itemWidth == 0) {
                                    view.findViewById<View>(R.id.item_edit_font_progress).post {
                                        itemWidth = view.findViewById<View>(R.id.item_edit_font_progress).measuredWidth
                                    }
                                }
                                Logger.t("payload").d("it ${it[1]} ; ${it[2]} : ")
                                view.findViewById<View>(R.id.item_edit_font_progress).apply {
                                    val params = layoutParams as ViewGroup.LayoutParams
                                    // it[1] and it[2] are the second and third values sent by the
                                    // progress callback. For example, 30 and 120 with itemWidth
                                    // 120 give ratio 0.75 and a height of 90, and equal values
                                    // give a height of 0, so the overlay shrinks as the values
                                    // converge.
                                    val ratio = 1 - it[1]/it[2]
                                    params.height = (itemWidth * ratio).toInt()
                                    Logger.t("payload").d(" ratio $ratio height ${params.height}")
                                    layoutParams = params
                                }

                            }
                        }
                        is Int -> {
                            // The finish callback sends the position as an Int. On a match, both
                            // the overlay and the download icon are hidden.
                            if (it == i){
                                view.findViewById<View>(R.id.item_edit_font_progress).setVisible(false)
                                view.findViewById<ImageView>(R.id.item_edit_font_download).setVisible(false)
                            }
                        }
                        is String -> {
                            // The failure callback sends the position as a string. On a match, the
                            // overlay is hidden and the download icon is shown again, so the row
                            // can be tapped to retry.
                            if (it == i.toString()) {
                                view.findViewById<View>(R.id.item_edit_font_progress).setVisible(false)
                                view.findViewById<ImageView>(R.id.item_edit_font_download).setVisible(true)
                            }
                        }
                    }
                }
                // The stroke frame moves to the tapped row first. A row other than 0 whose font
                // has no cache starts FontMgr.cacheFont and is not applied to the sprite. Only a
                // tap on row 0 or on a cached font writes it through addTextFontSettingRevoke, so
                // a newly downloaded font needs a second tap. Tapping the selected row again
                // applies it again.
                onClick { d, it ->
                    curChooseIndex = it
                    findViewById<RecyclerView>(R.id.edit_font_recyclerView).adapter?.notifyDataSetChanged()
                    if (!FontMgr.instance.hasCache(d.url) && it != 0) {
                        d.url?.let {url->
                            FontMgr.instance.cacheFont(url, d.title , { key, p, t ->
                                Logger.t("downFont").d("p : $p t : $t : ")
                                // Sends the row index and the two callback values as one
                                // FloatArray, matching the branch in showItemPayload above.
                                findViewById<RecyclerView>(R.id.edit_font_recyclerView)
                                    .adapter?.notifyItemChanged(it, floatArrayOf(it.toFloat(), p, t))
                            }, {
                                findViewById<RecyclerView>(R.id.edit_font_recyclerView).adapter?.notifyItemChanged(it, it)
                            }){ _ ->
                                findViewById<RecyclerView>(R.id.edit_font_recyclerView).adapter?.notifyItemChanged(it, it.toString())
                            }
                        }
                    }else {
                        checkTextSpriteInfo()?.let {
                            addTextFontSettingRevoke(it, RevokeType.TEXT_TYPEFACE_SETTING, editCallback) {
                                it.font.fontFamilyUrl = d.url.getReal()
                                // A font with a blank id gets a new random UUID each time it is
                                // applied, so two applications of the same font get different
                                // resource ids.
                                it.font.resourceId = if (d.id.getReal().isBlank()) {
                                    UUID.randomUUID().toString()
                                } else {
                                    d.id.getReal()
                                }
                            }
                        }
                    }

                }
            }
        }
        // Only pull-down is used here. Load-more is switched off, so the list holds the first page
        // that was requested.
        findViewById<SmartRefreshLayout>(R.id.edit_font_refresh_layout).setEnableLoadmore(false)
        findViewById<SmartRefreshLayout>(R.id.edit_font_refresh_layout).setOnRefreshListener {
            drawerLayoutCloseCallback()
            it.finishRefresh(0)
        }
        findViewById<RecyclerView>(R.id.edit_font_recyclerView).apply {
            layoutManager = GridLayoutManager(container.context, 4)
            addItemDecoration(DividerGrid(10f.dip2px(), true, (layoutManager as GridLayoutManager).spanCount))
            adapter = acrobatAdapter
        }
        // A list filled by an earlier page is reused without a network call. On this path the
        // starting row is matched by url alone, while the fresh-load path below also requires the
        // font to be cached.
        if (fontTypeDta.isValid()){
            curChooseIndex = fontTypeDta.findIndex {
                it.url == checkTextSpriteInfo()?.font?.fontFamilyUrl ?:""
            }
            acrobatAdapter.setData(fontTypeDta)
        }else{
            object : SimpleLoadPresenter<FontData>() {
                /**
                 * Requests one page using the shared paging params plus the material type for
                 * fonts.
                 */
                override fun getApiDataSrc(isForceNet: Boolean, isLoadMore: Boolean): DataBuilder<ResultData<ArrayList<FontData>>> {
                    return baseLoadParam(numDataOfPage, getPageIndex(isLoadMore)).let { map ->
                        map["type"] = ValueOf.ElementFileType.FONT.materialType
                        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.ElementApi::class.java).getFont(map)
                    }
                }

                override fun handleDataBeforeShow(pageData: ResultData<ArrayList<FontData>>, isByForceUpdate: Boolean, isLoadMore: Boolean) {
                    super.handleDataBeforeShow(pageData, isByForceUpdate, isLoadMore)
                    // Ends whichever load-more or refresh animation started this load before the
                    // list is replaced.
                    if (isLoadMore) {
                        this@apply.findViewById<SmartRefreshLayout>(R.id.edit_font_refresh_layout).finishLoadmore(false)
                    }
                    if (isByForceUpdate) {
                        this@apply.findViewById<SmartRefreshLayout>(R.id.edit_font_refresh_layout).finishRefresh()
                    }
                    // The empty FontData placed at index 0 becomes the default row that showItem
                    // and onClick treat specially.
                    pageData.data?.let { addStart ->
                        addStart.add(0, FontData())
                    }
                    // The starting selection is the font whose url equals the sprite's current
                    // font and that FontMgr already has cached.
                    curChooseIndex = pageData.data.findIndex {
                         (it.url == checkTextSpriteInfo()?.font?.fontFamilyUrl ?:"") && FontMgr.instance.hasCache(it.url)
                    }
                    acrobatAdapter.setData(pageData.data)
                    // The shared list is cleared before it is refilled, so later font pages see
                    // exactly this result, including its default row.
                    fontTypeDta.clear()
                    fontTypeDta.addAll(pageData.data)
                }
            }.loadData(false)
        }

    }
}

/**
 * Returns the current sprite only when it is a TextSprite, and null otherwise. Every handler above
 * calls it at tap time, so edits go to whichever text sprite is current then, and taps do nothing
 * while another kind of sprite is selected.
 */
fun checkTextSpriteInfo(): TextSprite? {
    return if (SceneEntitySetMgr.getCurrentSprite() is TextSprite) {
        SceneEntitySetMgr.getCurrentSprite() as TextSprite
    } else {
        null
    }
}
