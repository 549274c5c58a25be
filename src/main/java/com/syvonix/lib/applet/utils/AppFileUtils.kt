package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.host.AppHost
import net.lingala.zip4j.ZipFile
import java.io.File

object AppFileUtils {
    /**
     * Extracts one file of a stream-loaded applet (its main package kept zipped in its folder) into
     * the folder; false when the package has no such file.
     */
    fun extractFile(appHost: AppHost, fileName: String): Boolean {
        val sourcePath = appHost.appConfig.getMiniAppSourcePath(appHost.activity)
        val mainPackage = File(sourcePath, appHost.getAppRuntime().packageManager.getMainPackageFile().name)
        return try {
            ZipFile(mainPackage, DigestUtil.digest("miniprogram${appHost.appId}").toCharArray()).use {
                it.extractFile(fileName, sourcePath)
            }
            true
        } catch (e: Exception) {
            false
        }
    }
}
