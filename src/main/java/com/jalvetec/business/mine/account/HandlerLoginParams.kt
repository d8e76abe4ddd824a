/*
 * Converts third-party login data into the request map for the login API, and converts the reply
 * into a UserEntity for storage.
 */
package com.jalvetec.business.mine.account

import com.jalvetec.business.data.ThirdLoginData
import com.jalvetec.business.data.UserEntity

class HandlerLoginParams {

    companion object {
        /**
         * getValue throws NoSuchElementException if any of name, gender, iconurl or usid is
         * missing; the returned map is mutable so callers can add keys.
         */
        fun getLoginParams(data: Map<String, String>, platrom: String) : MutableMap<String, Any> {
            val name = data.getValue("name")
            val gender = data.getValue("gender")
            val iconUrl = data.getValue("iconurl")
            val usId = data.getValue("usid")
            return hashMapOf<String, Any>("name" to name, "gender" to gender,
                    "iconurl" to iconUrl, "platform" to platrom, "usid" to usId)
        }

        /**
         * Arguments are positional, so their order must match UserEntity's constructor; the 0
         * slots are not taken from ThirdLoginData.
         */
        fun getUserEntity(it: ThirdLoginData): UserEntity {
            return UserEntity(it.id, it.acc, 0, 0, 0, it.phone, it.type, 0, 0,
                    it.nickname, it.headImgUrl, it.sex, it.levelType,
                    it.appStartDay, it.appEndDay, it.nonWatermarkRemain)
        }
    }
}
