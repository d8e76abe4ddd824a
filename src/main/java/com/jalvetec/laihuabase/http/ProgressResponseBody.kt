/*
 * Wraps a response body so that every read through source() reports the running byte count to the
 * listener.
 */
package com.jalvetec.laihuabase.http

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio

interface ProgressListener {
    fun onProgress(readBytes: Long, total: Long, hasFinished: Boolean)
}

/**
 * 读取时回调下载进度的 ResponseBody
 */
class ProgressResponseBody(private val responseBody: ResponseBody?, private val listener: ProgressListener) : ResponseBody() {

    /**
     * Lazy, so a single wrapped source counts all reads. A null responseBody throws here on first
     * use.
     */
    private val source: BufferedSource by lazy {
        Okio.buffer(object : ForwardingSource(responseBody!!.source()) {
            var readBytes = 0L
            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                // The -1 end-of-stream result is not counted but is still reported, with
                // hasFinished true. total is -1 when the length is unknown.
                if (read != -1L) readBytes += read
                listener.onProgress(readBytes, contentLength(), read == -1L)
                return read
            }
        })
    }

    override fun contentType(): MediaType? = responseBody?.contentType()

    override fun contentLength(): Long = responseBody?.contentLength() ?: -1L

    override fun source(): BufferedSource = source
}
