package com.jalvetec.business.data

import java.io.Serializable

/**
 * app服务器user
 */
data class UserInfo(
    var headImgUrl: String? = "",
    var nickname: String? = ""
) : Serializable
