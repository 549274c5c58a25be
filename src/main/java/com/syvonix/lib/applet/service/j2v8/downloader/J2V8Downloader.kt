/*
 * Downloads the J2V8 archive that matches this device's CPU architecture, stores it, and unpacks
 * it into the J2V8 folder. download() builds the URL and queues the request on the shared OkHttp
 * client. The response callback streams the body into a temporary "j2v8Downloading" file and
 * passes it to onDownloadComplete only when the write finished. onDownloadComplete renames that
 * file to the downloaded name and unzips it. Every failure is only logged, and the caller gets no
 * result back.
 */
package com.syvonix.lib.applet.service.j2v8.downloader

import android.content.Context
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okio.Okio
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.net.FinHttpManager
import com.syvonix.lib.applet.utils.DeviceUtils
import com.syvonix.lib.applet.utils.DownloadCallback
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.io.IOException

class J2V8Downloader(
    private val context: Context
) {

    companion object {
        private const val TAG = "J2V8Downloader"
    }

    /**
     * Returns at once because the request is queued. The outcome shows only in the files on disk
     * and in the log.
     */
    fun download() {
        val url = buildDownloadUrl()

        val request = Request.Builder()
            .url(url)
            .build()

        FinHttpManager.getInstance().getOkhttpClient().newCall(request)
            .enqueue(object : Callback {

                override fun onFailure(call: Call, e: IOException) {
                    FLog.e(TAG, "J2V8 download failed")
                }

                override fun onResponse(call: Call, response: Response) {
                    // Runs on an OkHttp dispatcher thread, so the folder is created and the file
                    // is written off the caller's thread.
                    val saveFolderPath = StorageUtil.getJ2V8DownloadDir(context)
                    val saveFolder = File(saveFolderPath)
                    if (!saveFolder.exists()) {
                        saveFolder.mkdirs()
                    }
                    // The body is written under a separate in-progress name, so a broken transfer
                    // never takes the place of the finished archive.
                    val downloadingFile = File(saveFolderPath, "j2v8Downloading")
                    var success = false
                    try {
                        // An error page is no archive: the previous download stays.
                        if (!response.isSuccessful) throw IOException("HTTP " + response.code())
                        if (downloadingFile.exists()) {
                            downloadingFile.delete()
                        }
                        Okio.buffer(Okio.sink(downloadingFile)).use {
                            it.writeAll(response.body()?.source() ?: return@use)
                        }
                        // This is reached only when writeAll returned and use closed the sink. Any
                        // exception before this point leaves success false, so nothing is renamed
                        // or unzipped.
                        success = true
                    } catch (e: Throwable) {
                        FLog.e(TAG, "save j2v8 failed", e)
                    } finally {
                        // Closing the response in finally frees the connection whether the save
                        // worked or threw.
                        response.close()
                    }
                    if (success) {
                        onDownloadComplete(downloadingFile)
                    }
                }

            })
    }

    /**
     * This is public, so it can also be called with a file that is already on disk. The unzip
     * result goes only to UnzipCallback, which logs it.
     */
    fun onDownloadComplete(downloadingFile: File) {
        val saveFolderPath = StorageUtil.getJ2V8DownloadDir(context)
        val downloadedFile = File(saveFolderPath + "j2v8Downloaded")
        // The earlier archive is deleted so the rename has a free target.
        if (downloadedFile.exists()) {
            downloadedFile.delete()
        }
        downloadingFile.renameTo(downloadedFile)
        // 解压文件
        val j2v8Path = StorageUtil.getJ2V8Dir(context)
        val j2v8Folder = File(j2v8Path)
        if (!j2v8Folder.exists()) {
            j2v8Folder.mkdirs()
        }
        ZipUtils.unzip(
            source = downloadedFile.path,
            dest = j2v8Path,
            callback = UnzipCallback()
        )
    }

    /**
     * The suffix is appended directly to the configured prefix, so any separator must already be
     * part of the prefix. For example, "x86" gives prefix + "x86.zip", and an unlisted
     * architecture falls back to prefix + "arm64-v8a.zip".
     */
    private fun buildDownloadUrl(): String {
        val prefix = FinAppEnv.finAppConfig.j2v8DownloadUrl
        return prefix + when (DeviceUtils.getCPUArch()) {
            "armeabi-v7a" -> "armeabi-v7a.zip"
            "arm64-v8a" -> "arm64-v8a.zip"
            "x86" -> "x86.zip"
            "x86_64" -> "x86_64.zip"
            else -> "arm64-v8a.zip"
        }
    }

    /**
     * Logs the unzip outcome only. The failure reason is not used.
     */
    class UnzipCallback : DownloadCallback {
        override fun onSuccess() {
            FLog.d(TAG, "j2v8 unzip success")
        }

        override fun onFailure(reason: String?) {
            FLog.d(TAG, "j2v8 unzip failure")
        }
    }

}
