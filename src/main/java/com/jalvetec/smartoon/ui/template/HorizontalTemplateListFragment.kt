/*
 * Horizontal-orientation template list that marks itself for a reload whenever the login state
 * changes, and does nothing on back click.
 */
package com.jalvetec.smartoon.ui.template

import com.jalvetec.laihuabase.constants.ValueOf
import com.jalvetec.laihuabase.rxbus2.Subscribe
import com.orhanobut.logger.Logger

class HorizontalTemplateListFragment : AbsTemplateListFragment(){

    override fun getTemplateOptimized(): Int {
        return ValueOf.TemplateOptimized.Orientation.Horizontal.value
    }

    @Subscribe(code = ValueOf.AccountFlag.CHANGE_LOGIN_STATE)
    fun refreshPage() {
        Logger.d("HorizontalTemplateListFragment refreshPage")
        // The reload is deferred; the base reloads when the fragment next becomes visible.
        isNeedRefreshData = true
    }

    override fun onBackClick() {
    }
}
