/*
 * Caches the server's per-level VIP feature flags in one shared instance and answers whether the
 * logged-in account may use a feature. requestVIPFeature fills mFeatureList. getFeatureAvailable
 * reads the account from AccountMgr, checks isVIP, then finds the cached entry whose levelType
 * matches. Until the list is filled, a VIP account gets every feature.
 */
package com.jalvetec.smartoon.ui.vip

import com.jalvetec.business.data.dao.AccountMgr
import com.jalvetec.business.http.JalveTecApi
import com.jalvetec.laihuabase.http.AccountUtils
import com.jalvetec.laihuabase.http.RetrofitMgr
import com.jalvetec.laihuabase.model.isSuccess
import com.jalvetec.laihuabase.pay.entity.VIPFeatureEntity
import com.jalvetec.laihuabase.utils.callBack
import com.jalvetec.laihuabase.utils.schedule

class VIPMgr private constructor() {

    companion object {
        val instance = VIPMgr()
    }

    /**
     * Keys passed to getFeatureAvailable; each string equals the name of the VIPFeatureEntity
     * field it selects.
     */
    interface FEATURE {
        companion object {
            val FEATURE_MUSCI = "payForMusic"
            val FEATURE_FONT = "payForFont"

            //个性化设置、分享
            val FEATURE_SHARE = "individuationShare"

            //过渡动画
            val FEATURE_TRANSFER_ANIM = "transferAnimation"

            //水印
            val FEATURE_WATERMARK = "nonWatermark"

            //片尾
            val FEATURE_TRAILER = "nonTrailer"
            val FEATURE_MATERIAL = "payForMaterial"
            val FEATURE_TEMPLATE = "payForTemplate"
        }
    }

    /**
     * Holds entries keyed by levelType. A successful request replaces the whole list; a failure or
     * error leaves it as it was.
     */
    var mFeatureList = ArrayList<VIPFeatureEntity>()

    fun requestVIPFeature() {
        RetrofitMgr.getCommonRetrofit().create(JalveTecApi.PayApi::class.java)
            .getVipFratureLimit()
            .schedule()
            .callBack({
                // A failed response keeps the previous list, so earlier flags stay in use.
                if (it.isSuccess()) {
                    mFeatureList.clear()
                    mFeatureList.addAll(it.data)
                }
            }, {
                it.printStackTrace()
            })
    }

    /**
     * Returns false when there is no account or it is not VIP, and true for any feature while the
     * cache is empty. Otherwise the matching flag must equal 1. Example: levelType 2 with
     * payForFont 1 gives true for FEATURE_FONT. A key that matches no branch gives false.
     */
    fun getFeatureAvailable(feature: String): Boolean {
        val accountInfo = AccountMgr.getAccountInfo() ?: return false
        if (!isVIP(accountInfo.id)) {
            return false
        }
        if (mFeatureList.isEmpty()) {
            return true
        }
        // A VIP level with no entry in a non-empty list gets no features.
        val featueItem = mFeatureList.firstOrNull {
            it.levelType == accountInfo.levelType
        } ?: return false
        if (feature == FEATURE.FEATURE_FONT) {
            return featueItem.payForFont == 1
        } else if (feature == FEATURE.FEATURE_MATERIAL) {
            return featueItem.payForMaterial == 1
        } else if (feature == FEATURE.FEATURE_MUSCI) {
            return featueItem.payForMusic == 1
        } else if (feature == FEATURE.FEATURE_SHARE) {
            return featueItem.individuationShare == 1
        } else if (feature == FEATURE.FEATURE_TEMPLATE) {
            return featueItem.payForTemplate == 1
        } else if (feature == FEATURE.FEATURE_TRAILER) {
            return featueItem.nonTrailer == 1
        } else if (feature == FEATURE.FEATURE_TRANSFER_ANIM) {
            return featueItem.transferAnimation == 1
        } else if (feature == FEATURE.FEATURE_WATERMARK) {
            return featueItem.nonWatermark == 1
        }
        return false
    }

    /**
     * True only when the logged-in account has this id and a nonzero levelType. Any other id
     * returns false.
     */
    fun isVIP(userId: Long): Boolean {
        val loginUserInfo = AccountMgr.getAccountInfo()
        if (loginUserInfo != null && loginUserInfo.id == userId && loginUserInfo.levelType != 0) {
            return true
        }
        return false
    }

    /**
     * Multiplies appEndDay by 1000, so 1700000000 becomes 1700000000000. Returns 0 when there is
     * no account or its id differs from AccountUtils.userId.
     */
    fun getVipExpireTime(): Long {
        val userInfo = AccountMgr.getAccountInfo()
        if (userInfo != null && userInfo.id == AccountUtils.userId) {
            val vipEndTime = userInfo.appEndDay.toLong() * 1000
            return vipEndTime
        }
        return 0L
    }
}
