/*
 * Runs an action only for VIP users. A VIP user gets ok or, with a toast, cancel, depending on the
 * feature check. A non-VIP user is shown VipTipsDialog, and its callback checks VIP status again
 * before choosing ok or cancel.
 */
@file:JvmName("VIPMgrKt")

package com.jalvetec.smartoon.ui.vip

import androidx.fragment.app.FragmentManager
import com.jalvetec.framework.utils.ToastUtils
import com.jalvetec.laihuabase.http.AccountUtils

fun doActionWithVip(feature: String = "", requestCode:Int,manager: FragmentManager, tag: String, source :String,upStyle:Boolean = false
                    ,hideSystemUI:Boolean = false,ok: () -> Unit = {},cancel: () -> Unit = {}) {
    if (VIPMgr.instance.isVIP(AccountUtils.userId)) {
        if (VIPMgr.instance.getFeatureAvailable(feature)) {
            ok()
        } else {
            ToastUtils.show("not available")
            cancel()
        }
        return
    }
    // The callback re-reads VIP state after the dialog and checks FEATURE_MATERIAL rather than the
    // feature argument.
    VipTipsDialog.newDialog(requestCode,source){requestCode,it->
        if (VIPMgr.instance.isVIP(AccountUtils.userId)) {
            if (VIPMgr.instance.getFeatureAvailable(VIPMgr.FEATURE.FEATURE_MATERIAL)) {
                ok()
            } else {
                ToastUtils.show("not available")
                cancel()
            }
        } else {
            // A user who is still not VIP gets cancel without a toast.
            cancel()

        }
    }
        .setUpStyle(upStyle)
        .hideSystemUI(hideSystemUI)
        .show(manager, tag)
}
