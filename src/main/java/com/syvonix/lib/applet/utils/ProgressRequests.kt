/*
 * Wraps an OkHttp client so that each response body counts the bytes read from it and reports them
 * to a ProgressListener. withProgress adds a network interceptor that swaps the body for
 * ProgressResponseBody, which keeps the original content type and length. The counting source is
 * built on the first source() call, and every read, the final one returning -1 included, calls the
 * listener on the thread doing the reading.
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio

/** Told how much of a response body was read: [done] once it is all read. */
interface ProgressListener {
    fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean)
}

/** Clients whose response bodies report their reading to a [ProgressListener]. */
object ProgressRequests {
    fun withProgress(client: OkHttpClient, listener: ProgressListener): OkHttpClient =
        client.newBuilder().addNetworkInterceptor { chain ->
            val response = chain.proceed(chain.request())
            response.newBuilder().body(ProgressResponseBody(response.body()!!, listener)).build()
        }.build()

    private class ProgressResponseBody(private val body: ResponseBody, private val listener: ProgressListener) : ResponseBody() {
        private val source: BufferedSource by lazy {
            Okio.buffer(object : ForwardingSource(body.source()) {
                private var total = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val read = super.read(sink, byteCount)
                    if (read > 0) total += read
                    // contentLength is -1 when unknown. A 1000-byte body read as 600 then 400
                    // reports (600,1000,false), (1000,1000,false), then (1000,1000,true).
                    listener.onProgress(total, body.contentLength(), read == -1L)
                    return read
                }
            })
        }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = source
    }
}
