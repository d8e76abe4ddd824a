/*
 * Wraps another request body so that uploading it reports progress, with type and length taken
 * from the wrapped body. writeTo routes the bytes through a counting sink. That sink turns its
 * running total into a percentage of the length and pushes it, with the length, through an
 * observable that calls the progress callback on the Android main thread.
 */
package com.jalvetec.smartoon.utils

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

class UploadFileRequestBody(
        private val requestBody: RequestBody,
        private val progress: (progress: Int, contentLength: Long) -> Unit = { _, _ -> }
) : RequestBody() {

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    override fun writeTo(sink: BufferedSink) {
        // Each writeTo wraps the sink it is given, so a retried write reaches the new sink.
        val bufferedSink = Okio.buffer(sink(sink))
        requestBody.writeTo(bufferedSink)
        // Flushing pushes bytes still held in the buffer through the counting sink; without it the
        // tail of the body could stay unwritten and uncounted.
        bufferedSink.flush()
    }

    private fun sink(sink: Sink): Sink {
        var emitter: ObservableEmitter<Array<Int>>? = null
        var disposable: Disposable? = null

        Observable.create<Array<Int>> {
            emitter = it
        }.doOnSubscribe {
            disposable = it
        }.observeOn(AndroidSchedulers.mainThread()).subscribe {
            progress(it[0], it[1].toLong())
        }

        return object : ForwardingSink(sink) {
            private var bytesWritten = 0L
            private var contentLength = 0L

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                if (contentLength == 0L) {
                    /**
                     * 获得contentLength的值，后续不再调用
                     */
                   contentLength = contentLength()
                }
                bytesWritten += byteCount
                // For a 2000-byte body, after 500 bytes this is 500 * 100 / 2000 = 25.
                val p = (bytesWritten * 100 / contentLength).toInt()
                emitter?.onNext(arrayOf(p,contentLength.toInt()))
            }
        }
    }
}
