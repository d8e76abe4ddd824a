package com.jalvetec.framework.utils.security

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object MD5Tools {

    /**
     * 32 lowercase hex digits of the MD5 of the UTF-8 bytes.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun getStringMd5(str: String): String =
        MessageDigest.getInstance("MD5").digest(str.toByteArray())
            .joinToString("") { String.format("%02x", it) }

    /**
     * The 16-digit form: the middle 16 of the 32 hex digits.
     */
    fun convert16(str: String): String = getStringMd5(str).substring(8, 24)
}
