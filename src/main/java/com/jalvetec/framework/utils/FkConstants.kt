/*
 * Holds shared literal values. The time constants are in milliseconds; for example, MINUTE_1 is 60
 * × 1000 = 60000.
 */
package com.jalvetec.framework.utils

object FkConstants {
    val EMPTY = ""
    val COLON = ":"
    val BOTTOM_LINE = "_"
    val PNG = ".png"
    val ZERO_NUM = 0
    val NEGATIVE_ONE_NUM = -1L

    val SECOND_1 = 1000L
    val SECOND_2 = 2 * SECOND_1
    val MINUTE_1 = 60 * SECOND_1

    val EMAIL_PREFIX_TYPE = "mailto:"
    val QQ_CLIENT_URL = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D"

    /**
     * These are keys for requests; Cookie and User-Agent are HTTP header names.
     */
    val COOKIE = "Cookie"
    val USER_AGENT = "User-Agent"
    val ANDROID_USER_AGENT = "android"
    val APP_VERSION = "appVersion"
}
