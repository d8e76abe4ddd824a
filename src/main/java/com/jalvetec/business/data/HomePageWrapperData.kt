/*
 * Flattens the home page's data into mDataset, one ordered list of rows for a list view. Callers
 * append banners, template sections, dividers and tofu blocks, and the rows appear in the order
 * the add calls are made. Every add method only appends, so calling one twice duplicates its rows.
 */
package com.jalvetec.business.data

import com.jalvetec.business.data.HomeWrapperEntity.ItemType
import com.jalvetec.laihuabase.constants.ValueOf

/**
 * The home page's answers (banners and template sections) and the rows built from them, in display order.
 */
class HomePageWrapperData {
    var bannerData: List<BannerData>? = null
    var homeTemplateDatas: ArrayList<HomeTemplateData>? = null
    val mDataset = ArrayList<HomeWrapperEntity>()

    fun addBannerEntity(banners: List<BannerData>) {
        mDataset.add(HomeWrapperEntity(ItemType.BANNER, banners))
    }

    /**
     * Each section: its title row, its vertical templates three to a row (a lone last one gets a
     * placeholder beside it), then its horizontal templates two to a row.
     */
    fun addTempletes(sections: List<HomeTemplateData>) {
        sections.forEach { section ->
            mDataset.add(HomeWrapperEntity(ItemType.SECTION, section))
            section.verticalTemplates.forEach { mDataset.add(HomeWrapperEntity(ItemType.VERTICAL_TEMPLATE, it)) }
            // The placeholder depends on the remainder of the vertical count divided by 3. With 1
            // or 4 templates one is left over and a placeholder is added. With 0, 2 or 5 templates
            // none is added.
            if (section.verticalTemplates.size % 3 == 1) {
                mDataset.add(HomeWrapperEntity(ItemType.VERTICAL_PLACEHOLDER_TEMPLATE,
                        TemplateData(ValueOf.TemplateOptimized.Orientation.Vertical.value)))
            }
            section.acrossTemplates.forEach { mDataset.add(HomeWrapperEntity(ItemType.HORIZONTAL_TEMPLATE, it)) }
        }
    }

    fun addDivider() {
        mDataset.add(HomeWrapperEntity(ItemType.DIVIDER, null))
    }

    fun addTofuBlockEntity(data: TofuBlockData) {
        mDataset.add(HomeWrapperEntity(ItemType.TOFU_BLOCK, data))
    }
}
