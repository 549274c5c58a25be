/*
 * Small file helpers; getMimeType supplies the content type that AppFileUtils and
 * FinFileResourceUtil serve local files with.
 */
package com.syvonix.lib.applet.utils

import android.webkit.MimeTypeMap
import java.io.File
import java.io.InputStream

object FileUtil {
    /** Copies each of [files] that exists into [dir]. */
    fun copyToDir(dir: String, files: List<File>) {
        // Missing files are skipped; existing targets are overwritten, and folders are copied with
        // their contents.
        files.filter { it.exists() }.forEach { it.copyRecursively(File(dir, it.name), overwrite = true) }
    }

    fun writeToFile(input: InputStream, path: String) {
        // Parent folders are made first, and both streams are closed, the caller's input included.
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { out -> input.use { it.copyTo(out) } }
    }

    fun toBaseUrl(path: String) = "file://$path"

    fun getMimeType(path: String): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(File(path).extension) ?: "application/octet-stream"

    fun delete(path: String) {
        File(path).deleteRecursively()
    }
}
