package com.jalvetec.business.data

/**
 * An uploaded file: filename is the address the server keeps it under.
 */
data class UploadData(val filename: String)
