/*
 * Enumerates list item kinds, each mapped to a fixed integer view type.
 */
package com.jalvetec.smartoon.ui.template

enum class TemplateItemType(val value: Int) {
    VERTICAL_TEMPLATE(0),
    HORIZONTAL_TEMPLATE(1),
    NULL_PLACEHOLDER_VERTICAL_TEMPLATE(2),
    NULL_PLACEHOLDER_HORIZONTAL_TEMPLATE(3),
    NO_MORE(4)
}
