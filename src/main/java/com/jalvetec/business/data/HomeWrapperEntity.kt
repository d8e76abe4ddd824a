/*
 * Describes one home list row, whose kind decides the data's type. HomePageWrapperData fills
 * List<BannerData> for BANNER and null for DIVIDER.
 */
package com.jalvetec.business.data

/**
 * One row of the home page list: its type, which is the adapter's view type (ordinal), and its data.
 */
data class HomeWrapperEntity(val itemType: ItemType, val data: Any?) {
    enum class ItemType {
        BANNER, SECTION, VERTICAL_TEMPLATE, VERTICAL_PLACEHOLDER_TEMPLATE, HORIZONTAL_TEMPLATE, DIVIDER, TOFU_BLOCK
    }
}
