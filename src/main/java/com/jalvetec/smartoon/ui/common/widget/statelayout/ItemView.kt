/*
 * Pairs a layout resource id with a numeric type tag for StateLayout.
 */
package com.jalvetec.smartoon.ui.common.widget.statelayout

class ItemView(val resLayoutId: Int, val type: Int)
