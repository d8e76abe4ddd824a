/*
 * Holds per-item selection flags and an AnimTypeItemLayout state, hidden by default.
 */
package com.jalvetec.smartoon.ui.creative.edit

class AnimItemWrapper(val type: String,
                      var isSelected: Boolean,
                      var lastSelected: Boolean = false,
                      var state: Int = STATE_HIDE){

}
