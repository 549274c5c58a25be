/*
 * Gzip-compresses an outgoing request body when the request declares Content-Encoding gzip.
 * intercept wraps the body in GzipRequestBody and writes it once into a Buffer through
 * bufferedBody. It then sends a copy of the request carrying BufferedRequestBody, so the
 * compressed size is known before sending.
 */
package com.syvonix.lib.applet.net

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.Buffer
import okio.BufferedSink
import okio.GzipSink
import okio.Okio
import java.io.IOException

/**
 * 开启gzip压缩：请求头Content-Encoding为gzip时压缩请求体
 */
internal class GzipRequestInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // The header must equal gzip exactly; any other value, or a missing body, passes the
        // request through untouched.
        if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != "gzip") {
            return chain.proceed(originalRequest)
        }
        val compressedRequest: Request = originalRequest.newBuilder()
            .method(originalRequest.method(), bufferedBody(gzipBody(originalRequest.body())))
            .build()
        return chain.proceed(compressedRequest)
    }

    private fun gzipBody(body: RequestBody?): RequestBody {
        return GzipRequestBody(body)
    }

    private fun bufferedBody(body: RequestBody): RequestBody {
        val buffer = Buffer()
        // Compression runs here, at once, so the whole compressed body is held in memory.
        body.writeTo(buffer)
        return BufferedRequestBody(body, buffer)
    }

    private class BufferedRequestBody(
        private val body: RequestBody,
        private val buffer: Buffer
    ) : RequestBody() {
        override fun contentLength(): Long {
            return buffer.size()
        }

        override fun contentType(): MediaType? {
            return body.contentType()
        }

        override fun writeTo(sink: BufferedSink) {
            // snapshot copies the bytes without consuming the buffer, so this body can be written
            // more than once.
            sink.write(buffer.snapshot())
        }
    }

    private class GzipRequestBody constructor(private val body: RequestBody?) : RequestBody() {
        override fun contentLength(): Long {
            // -1 marks the length as unknown. The real length is taken from the buffer in
            // BufferedRequestBody.
            return -1L //不知道长度
        }

        override fun contentType(): MediaType? {
            return body?.contentType()
        }

        override fun writeTo(sink: BufferedSink) {
            // Closing the GzipSink writes the gzip trailer; without the close the compressed
            // output would be incomplete.
            Okio.buffer(GzipSink(sink)).apply {
                body?.writeTo(this)
            }.close()

        }

    }
}
