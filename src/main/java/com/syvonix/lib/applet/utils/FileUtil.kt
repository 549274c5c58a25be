package com.syvonix.lib.applet.utils

import java.io.File
import java.io.InputStream

object FileUtil {
    /** Copies each of [files] that exists into [dir]. */
    fun copyToDir(dir: String, files: List<File>) {
        files.filter { it.exists() }.forEach { it.copyRecursively(File(dir, it.name), overwrite = true) }
    }

    fun writeToFile(input: InputStream, path: String) {
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { out -> input.use { it.copyTo(out) } }
    }

    fun delete(path: String) {
        File(path).deleteRecursively()
    }
}
