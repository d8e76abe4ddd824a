/*
 * Builds one view per row kind and binds each row by casting its untyped data to the type its
 * ItemType implies, so a row's data must match its item type or binding throws. Banner, "more",
 * template and tofu-block clicks go out through HomePageListener, and the adapter keeps no
 * selection state. The holder is an anonymous ViewHolder that caches nothing, so binding looks up
 * child views with findViewById every time. Most row views are built in code, with only the
 * template and section rows inflated.
 */
package com.jalvetec.smartoon.ui.main

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvetec.business.data.BannerData
import com.jalvetec.business.data.HomePageWrapperData
import com.jalvetec.business.data.HomeTemplateData
import com.jalvetec.business.data.HomeWrapperEntity.ItemType
import com.jalvetec.business.data.TemplateData
import com.jalvetec.business.data.TofuBlockData
import com.jalvetec.framework.utils.ViewUtils
import com.jalvetec.laihuabase.utils.loadImage
import com.jalvetec.laihuabase.widget.banner.LoopPagerAdapter
import com.jalvetec.laihuabase.widget.banner.RollPagerView
import com.jalvetec.smartoon.R
import com.jalvetec.smartoon.ui.common.setVisible

/**
 * The rows of the home page (HomePageWrapperData.mDataset); the view type is the row's ItemType ordinal.
 */
class HomepageListAdapter(private val homeData: HomePageWrapperData, private val listener: HomePageListener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Implemented by the host screen; each method receives the data of the row that was tapped.
     */
    interface HomePageListener {
        fun onClickBanner(banner: BannerData)
        fun onClickMore(data: HomeTemplateData)
        fun onClickTemplateItem(optimized: Int, id: String)
        fun onTofuBlockClick(data: TofuBlockData)
    }

    override fun getItemCount() = homeData.mDataset.size

    /**
     * The ordinal is turned back into an ItemType in onCreateViewHolder, so the two methods depend
     * on the same enum order.
     */
    override fun getItemViewType(position: Int) = homeData.mDataset[position].itemType.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        // The when covers every ItemType, so a new type needs a branch here and a matching branch
        // in onBindViewHolder.
        val view: View = when (ItemType.values()[viewType]) {
            ItemType.BANNER -> RollPagerView(context).apply {
                // Height is 9/20 of the screen width: a 1080px-wide screen gives 1080 * 9 / 20 =
                // 486px.
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.screenWidth * 9 / 20)
                setPlayDelay(3000)
            }
            // Vertical and placeholder rows share one layout, so the placeholder takes exactly the
            // space of a real template.
            ItemType.VERTICAL_TEMPLATE, ItemType.VERTICAL_PLACEHOLDER_TEMPLATE ->
                LayoutInflater.from(context).inflate(R.layout.item_homepate_vertical_template, parent, false)
            ItemType.HORIZONTAL_TEMPLATE ->
                LayoutInflater.from(context).inflate(R.layout.item_homepate_horizontal_template, parent, false)
            ItemType.DIVIDER -> View(context).apply {
                // An 8dp grey strip; it has nothing to bind later.
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dip2px(8f))
                setBackgroundColor(Color.parseColor("#F4F4F4"))
            }
            // The section title row of the template shelves, without its shelf.
            ItemType.SECTION -> LayoutInflater.from(context).inflate(R.layout.item_templatepate_layout, parent, false).apply {
                findViewById<View>(R.id.recycler_list).setVisible(false)
            }
            // A centred title whose icon is set above it at bind time. The icon gap is half the
            // padding in pixels, e.g. 12dp at density 3 gives 36px padding and an 18px gap.
            ItemType.TOFU_BLOCK -> TextView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                val padding = ViewUtils.dip2px(12f)
                setPadding(padding, padding, padding, padding)
                setTextColor(Color.parseColor("#323232"))
                textSize = 16f
                gravity = Gravity.CENTER
                compoundDrawablePadding = padding / 2
            }
        }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = homeData.mDataset[position]
        val view = holder.itemView
        when (row.itemType) {
            ItemType.BANNER -> {
                // Unchecked cast: a banner row's data must be a List<BannerData>.
                val banners = row.data as List<BannerData>
                val pager = view as RollPagerView
                // A fresh adapter on every bind, so a recycled banner row always shows the current
                // row's list.
                pager.adapter = object : LoopPagerAdapter(pager) {
                    override fun getRealCount() = banners.size

                    override fun getView(view: View?, container: ViewGroup, position: Int): View {
                        // Reuses the page view it is given when that view is an ImageView, and
                        // otherwise creates a centre-cropped one.
                        val image = view as? ImageView ?: ImageView(container.context).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                        val banner = banners[position]
                        loadImage(container.context, banner.bannerUrl, image, R.drawable.template_placeholder)
                        // The listener is set on every bind, so a reused image reports the banner
                        // it now shows.
                        image.setOnClickListener { listener.onClickBanner(banner) }
                        return image
                    }
                }
            }
            ItemType.SECTION -> {
                val section = row.data as HomeTemplateData
                view.findViewById<TextView>(R.id.tv_section_title).text = section.name
                // Only a section that offers more opens its whole category.
                val more = view.findViewById<View>(R.id.tv_plate_more)
                // Only the value 1 shows the link and any other value hides it; the listener is
                // set either way but can only be reached while the link is visible.
                more.setVisible(section.isShowMore == 1)
                more.setOnClickListener { listener.onClickMore(section) }
            }
            ItemType.VERTICAL_TEMPLATE, ItemType.HORIZONTAL_TEMPLATE -> {
                view.setVisible(true)
                // Unchecked cast: template rows must carry a TemplateData.
                val template = row.data as TemplateData
                view.findViewById<TextView>(R.id.tv_title).text = template.title
                loadImage(view.context, template.thumbnailUrl, view.findViewById(R.id.iv_plate_img),
                        R.drawable.template_placeholder)
                // template.direction is passed as the listener's optimized argument, together with
                // the template id.
                view.setOnClickListener { listener.onClickTemplateItem(template.direction, template.id) }
            }
            // The placeholder keeps a lone vertical template's row aligned.
            ItemType.VERTICAL_PLACEHOLDER_TEMPLATE -> view.visibility = View.INVISIBLE
            // A divider's look is fixed at creation, so there is nothing to bind.
            ItemType.DIVIDER -> {
            }
            ItemType.TOFU_BLOCK -> {
                val block = row.data as TofuBlockData
                (view as TextView).text = block.title
                // iconRes is drawn above the title; the zeros leave the other three sides without
                // a drawable.
                view.setCompoundDrawablesWithIntrinsicBounds(0, block.iconRes, 0, 0)
                view.setOnClickListener { listener.onTofuBlockClick(block) }
            }
        }
    }
}
