/*
 * Encrypts and decrypts strings through AESCrypt with a password, either passed per call or the
 * one given to the constructor, which the one-argument overloads forward to.
 */
package com.jalvetec.framework.utils.security

import com.jalvetec.framework.utils.dataValidation.FormatValidationTools
import com.scottyab.aescrypt.AESCrypt

import java.security.GeneralSecurityException

/**
 * aes 加密算法 工具类
 */
class AESCryptTools(private val mSecret: String) {

    fun encrypt(
        secret: String,
        value: String?
    ): String? {
        if (value == null)return null
        var enString: String? = null
        try {
            enString = AESCrypt.encrypt(secret, value)
        } catch (e: GeneralSecurityException) {
            e.printStackTrace()
        }
        return enString
    }

    fun decrypt(
        secret: String,
        value: String
    ): String {
        if (FormatValidationTools.isEmpty(value))return ""
        var desString = ""
        try {
            desString = AESCrypt.decrypt(secret, value)
        } catch (e: GeneralSecurityException) {
            e.printStackTrace()
        }
        return desString
    }

    fun encrypt(value: String): String? {
        return encrypt(mSecret, value)
    }

    fun decrypt(value: String): String {
        return decrypt(mSecret, value)
    }
}
