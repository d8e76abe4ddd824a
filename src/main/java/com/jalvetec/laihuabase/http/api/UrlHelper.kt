/*
 * Picks the server addresses the app talks to for each environment. getMType decides the
 * environment, and every URL getter switches on it. A non-blank develop_server_url preference
 * bypasses that switch for the mock, API and resource addresses only, and setMType sets the
 * fallback used while the develop_status preference is off.
 */
package com.jalvetec.laihuabase.http.api

import com.jalvetec.framework.utils.SPUtils

object UrlHelper {
    private var mType: SERVER_TYPE = SERVER_TYPE.RELEASE
    /**
     * Evaluated once when the object is created, using the environment at that moment, so later
     * setMType calls do not change it. It must stay below mType, which it reads during
     * initialization.
     */
    val invitationUrl = "${getLessonCollegeUrl()}/mobile/invitations"
    val offlineUrl = "/app/college/offlineDetail?id="
    val courseUrl = "https://app-wiki.service.example"
    val casesUrl = "https://www.service.example/app/cases"

    fun setMType(mType: SERVER_TYPE) {
        UrlHelper.mType = mType
    }

    fun getMType(): SERVER_TYPE {
        // With develop_status on, the stored preferences decide and only QA or RELEASE can result;
        // with it off, the value from setMType is used, RELEASE by default.
        return when(SPUtils.getBoolean("develop_status", false)) {
            true -> {
                when(SPUtils.getBoolean("develop_server_qa", false)) {
                    true -> SERVER_TYPE.QA
                    false -> SERVER_TYPE.RELEASE
                }
            }
            false -> {
                mType
            }
        }
    }

    fun isRelease(): Boolean = getMType() == SERVER_TYPE.RELEASE

    /**
     * 开发设置：develop_server_url 有值时，接口地址和资源地址都用这个地址
     */
    private fun getDevelopServerUrl(): String? =
        SPUtils.getString("develop_server_url", "").trimEnd('/').takeIf { it.isNotBlank() }

    fun getMockUrl(): String = getDevelopServerUrl() ?: "http://y-api.service.example/mock/32"

    fun getBaseUrl(): String {
        getDevelopServerUrl()?.let { return it }
        return when (getMType()) {
            SERVER_TYPE.MOCK -> "http://y-api.service.example/mock/32"
            SERVER_TYPE.DEV -> "http://192.168.1.9:3000/"
            SERVER_TYPE.QA -> "https://test-api.foreign.service.example"
            SERVER_TYPE.RELEASE -> "https://foreign.service.example"
        }
    }

    fun getFeedbackUrl(): String {
        return when (getMType()) {
            SERVER_TYPE.MOCK -> "https://www.service.example/app/feedback"
            SERVER_TYPE.DEV -> "https://h5-test.foreign.service.example/app/feedback"
            SERVER_TYPE.QA -> "https://h5-test.foreign.service.example/app/feedback"
            SERVER_TYPE.RELEASE -> "https://www.service.example/app/feedback"
        }
    }

    fun getCompetitionUrl(): String {
        return when (getMType()) {
            SERVER_TYPE.MOCK -> "https://www.service.example/app/2019ny/main"
            SERVER_TYPE.DEV -> "https://passports.service.example/app/2019ny/main"
            SERVER_TYPE.QA -> "https://passports.service.example/app/2019ny/main"
            SERVER_TYPE.RELEASE -> "https://www.service.example/app/2019ny/main"
        }
    }

    fun getFeedbackDomain(): String {
        val url = when (getMType()) {
            SERVER_TYPE.MOCK -> "https://www.service.example"
            SERVER_TYPE.DEV -> "https://h5-test.foreign.service.example"
            SERVER_TYPE.QA -> "https://h5-test.foreign.service.example"
            SERVER_TYPE.RELEASE -> "https://www.service.example"
        }
        return if (url.contains("https://")) {
            url.replace("https://", "")
        } else url
    }

    fun getAppDownload(): String {
        return when(getMType()) {
            SERVER_TYPE.MOCK -> "https://www.service.example/app/download"
            SERVER_TYPE.DEV -> "https://h5-test.foreign.service.example/app/download"
            SERVER_TYPE.QA -> "https://h5-test.foreign.service.example/app/download"
            SERVER_TYPE.RELEASE -> "https://www.service.example/app/download"
        }
    }

    fun getShareBaseUrl(): String {
        return when (getMType()) {
            SERVER_TYPE.MOCK -> "https://share.example"
            SERVER_TYPE.DEV -> "https://h5-test.foreign.service.example"
            SERVER_TYPE.QA -> "https://h5-test.foreign.service.example"
            SERVER_TYPE.RELEASE -> "https://share.example"
        }
    }

    fun getLessonCollegeUrl(): String {
        return when (getMType()) {
            SERVER_TYPE.MOCK -> "https://www.service.example"
            SERVER_TYPE.DEV -> "https://passports.service.example"
            SERVER_TYPE.QA -> "https://passports.service.example"
            SERVER_TYPE.RELEASE -> "https://www.service.example"
        }
    }

    fun getResourceUrl(): String {
        // Adds back the "/" that getDevelopServerUrl stripped, so this result also ends in "/",
        // like the fixed resource address.
        getDevelopServerUrl()?.let { return "$it/" }
        return when (getMType()) {
            // All environments share one resource host.
            SERVER_TYPE.MOCK,
            SERVER_TYPE.DEV,
            SERVER_TYPE.QA,
            SERVER_TYPE.RELEASE -> "https://resources.service.example/"
        }
    }

    val payEULAUrl = "https://www.service.example/app/clause"

    fun getOfflineActivityUrl(id: String): String {
        return "${getLessonCollegeUrl()}$offlineUrl$id"
    }

    enum class SERVER_TYPE {
        MOCK,
        DEV, //开发联调
        QA, //测试服
        RELEASE; //正式服
    }


}
