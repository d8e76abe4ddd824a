/*
 * Shows the stored account's icon and name on the mine screen, but only while it is visible.
 */
package com.jalvetec.business.mine

import com.jalvetec.business.data.UserEntity
import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.laihuabase.mvp.BasePresenter

class MinePresenter(private val iView: MineContract.IView) : BasePresenter(){

    fun tryGetUserInfo(visibleToUser:Boolean) {
        if(!visibleToUser) return
        // With no stored account, nothing is shown.
        val accountInfo = AccountMgr.getAccountInfo()
        accountInfo?.run {
            showLoginInfo(this)
        }
    }

    /**
     * The icon URL is passed even when null, but the name is shown only when non-null.
     */
    private fun showLoginInfo(info: UserEntity) {
        iView.showUserIcon(info.headImgUrl)
        //name设置
        info.nickname?.run {
            iView.showUserName(this)
        }
    }
}
