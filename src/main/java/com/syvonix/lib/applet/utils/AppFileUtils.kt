package com.syvonix.lib.applet.utils

import android.content.Context
import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.AppHost
import net.lingala.zip4j.ZipFile
import java.io.File

object AppFileUtils {
    /**
     * Extracts one file of a stream-loaded applet (its main package kept zipped in its folder) into
     * the folder; false when the package has no such file.
     */
    fun extractAppFile(appHost: AppHost, fileName: String) = extractFile(appHost, fileName)

    /** A file of the applet's framework; null when the framework lacks it. */
    fun readFrameworkFile(context: Context, finAppInfo: FinAppInfo, path: String): ByteArray? =
        File(StorageUtil.getFrameworkDir(context, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion), path)
            .takeIf { it.isFile }?.readBytes()

    /** Whether the framework is kept zipped (stream load) rather than installed. */
    fun isStreamLoadFramework(finAppInfo: FinAppInfo, context: Context) =
        !StorageUtil.getFrameworkVersionFile(context, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion).exists()

    /** A framework file that [url] names, read from the zipped framework. */
    fun getStreamFrameworkResponse(context: Context, url: String, appConfig: AppConfig): WebResourceResponse? =
        zipEntry(appConfig.getStreamLoadFrameworkFile(context), null, url.substringAfter(appConfig.getFrameworkDir(context).absolutePath + "/"))

    /** An applet file that [url] names, read from its zipped main package. */
    fun getAppSourceResponse(appHost: AppHost, url: String, appConfig: AppConfig): WebResourceResponse? {
        val source = appConfig.getMiniAppSourcePath(appHost.activity)
        val mainPackage = File(source, appHost.finContext.packageManager.getMainPackageFile().name)
        // The password is digested from the app id. The entry is the URL after the source folder,
        // so <source>/pages/a.js reads pages/a.js.
        return zipEntry(mainPackage, DigestUtil.digest("miniprogram${appHost.appId}"), url.substringAfter("$source/"))
    }

    private fun zipEntry(zip: File, password: String?, name: String): WebResourceResponse? = try {
        val file = ZipFile(zip, password?.toCharArray())
        // A missing entry gives null, and so does any failure to open the zip.
        val header = file.getFileHeader(name) ?: return null
        WebResourceResponse(FileUtil.getMimeType(name), "UTF-8", file.getInputStream(header))
    } catch (e: Exception) {
        null
    }

    fun extractFile(appHost: AppHost, fileName: String): Boolean {
        val sourcePath = appHost.appConfig.getMiniAppSourcePath(appHost.activity)
        val mainPackage = File(sourcePath, appHost.finContext.packageManager.getMainPackageFile().name)
        return try {
            // use closes the zip. The entry is written under sourcePath with its relative path
            // kept.
            ZipFile(mainPackage, DigestUtil.digest("miniprogram${appHost.appId}").toCharArray()).use {
                it.extractFile(fileName, sourcePath)
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
