package com.jalvetec.business.data

/**
 * Holds the address of an upload, which may be null.
 */
data class UploadWithUserData(val url: String?)
