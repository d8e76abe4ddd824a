/*
 * Tags a RevokeInfo with the kind of edit it records, which is what tells apart entries whose data
 * is typed only as D.
 */
package com.jalvetec.smartoon.ui.creative.revoke

enum class RevokeType {
    INSERT,
    SETTING_BACKGROUND,
    DELETE,
    CANCEL_BACKGROUND,
    REPLACE,
    SWAP_LAYER,
    FLIP,
    SETTING_INFO,
    TEXT_REPLACE,
    TEXT_COLOR_SETTING,
    TEXT_SIZE_SETTING,
    TEXT_SIZE_ADD_SETTING,
    TEXT_SIZE_SUB_SETTING,
    TEXT_ALGIN_SETTING,
    TEXT_TYPEFACE_SETTING
}
