/*
 * Persists the signed-in account as a Gson-serialized UserEntity under one shared-preferences key,
 * and derives profile and phone-binding checks from it; every read re-parses the stored JSON.
 */
package com.jalvetec.business.data.dao

import com.google.gson.Gson
import com.jalvetec.business.data.UserEntity
import com.jalvetec.business.data.UserInfo
import com.jalvetec.framework.utils.SPUtils
import com.jalvetec.framework.utils.dataValidation.FormatValidationTools

class AccountMgr {
    companion object {
        private const val ACCOUNT_KEY:String = "AccountMgr"
        private val mGson = Gson()

        fun getAccountInfo(): UserEntity? {
            val res = SPUtils.getString(ACCOUNT_KEY)
            // Malformed JSON is caught, logged and reported as null, just like a missing account.
            return try {
                mGson.fromJson(res, UserEntity::class.java)
            }catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        fun saveAccountInfo(entity: UserEntity) {
            val infoJson = mGson.toJson(entity)
            SPUtils.putString(ACCOUNT_KEY, infoJson)
        }

        fun getUserInfo(): UserInfo{
            val userInfo = UserInfo()
            val userEntity = getAccountInfo()
            // Without a stored account, the returned UserInfo keeps its defaults rather than being
            // null.
            userEntity?.let {
                userInfo.headImgUrl = it.headImgUrl
                userInfo.nickname = it.nickname
            }
            return userInfo
        }

        fun isBindPhone(): Boolean{
            val accountInfo = getAccountInfo()
            return if (accountInfo == null || FormatValidationTools.isEmpty(accountInfo.phone)) {
                false
            }else{
                // Bound means exactly 11 characters; for example, a 10-digit phone yields false.
                accountInfo.phone?.length == 11
            }
        }
    }
}
