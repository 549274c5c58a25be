package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.modules.log.FLog
import net.lingala.zip4j.ZipFile
import java.nio.charset.Charset
import kotlin.concurrent.thread

/** Extracts zip archives, password-protected ones too (zip4j). */
object ZipUtils {
    /** False when the archive cannot be read or the password does not open it. */
    fun unzip(source: String, dest: String, password: String?, charset: Charset?, bufferSize: Int?): Boolean =
        unzipOrError(source, dest, password, charset, bufferSize) == null

    /** Extracts here and tells [callback]. */
    fun unzip(source: String, dest: String, callback: DownloadCallback) {
        // Blocking, with no password and zip4j's default charset and buffer size.
        val error = unzipOrError(source, dest, null, null, null)
        if (error == null) callback.onSuccess() else callback.onFailure(error)
    }

    /** Extracts on a thread of its own and tells [callback] there. */
    fun unzipAsync(
        source: String, dest: String, password: String?, charset: Charset?, bufferSize: Int?,
        callback: DownloadCallback
    ) {
        // Each call starts a new thread; post to MainHandler before touching views in the
        // callback.
        thread {
            val error = unzipOrError(source, dest, password, charset, bufferSize)
            if (error == null) callback.onSuccess() else callback.onFailure(error)
        }
    }

    internal fun unzipOrError(source: String, dest: String, password: String?, charset: Charset?, bufferSize: Int?): String? =
        try {
            // A null password opens unencrypted archives; use closes the zip even when extraction
            // throws.
            ZipFile(source, password?.toCharArray()).use { zip ->
                charset?.let { zip.charset = it }
                bufferSize?.let { zip.bufferSize = it }
                zip.extractAll(dest)
            }
            null
        } catch (e: Exception) {
            // Every exception is logged and turned into text, so null alone means success and
            // exceptions never reach callers.
            FLog.e("ZipUtils", "unzip $source failed", e)
            e.message ?: e.toString()
        }
}
