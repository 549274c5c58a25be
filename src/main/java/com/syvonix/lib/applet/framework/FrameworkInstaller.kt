/*
 * Installs a downloaded, password-protected framework zip into a directory for each store and
 * version, either blocking or through a callback. Both install paths clear the existing version
 * entry, decrypt the archive password, and unzip into that directory. On success they create an
 * install marker file and save the framework info as JSON. On failure they delete the archive.
 * isFrameworkArchive matches zip file names against a version.
 */
package com.syvonix.lib.applet.framework

import android.content.Context
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.ext.PasswordUtils
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.DownloadCallback
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File

object FrameworkInstaller {

    /**
     * Returns the unzip result; the marker and info file are written only after a successful
     * unzip, so a marker in the directory means the archive was fully unpacked.
     */
    fun installFramework(
        context: Context,
        finStoreConfig: FinStoreConfig,
        archiveFile: File,
        frameworkInfo: FrameworkInfo
    ): Boolean {
        val storeName = finStoreConfig.storeName
        val frameworkVersion = frameworkInfo.version
        deleteFramework(context, storeName, frameworkVersion)

        val directory = StorageUtil.getFrameworkDir(context, storeName, frameworkVersion).absolutePath
        // The decryption key is the MD5 of the version with a fixed word in front, so each version
        // gets its own key; the async path builds it the same way and must stay in step with this
        // one.
        val frameworkPwdPrefix = String.format("miniprogram%s", frameworkVersion)
        val frameworkPwd = MD5Utils.getMD5String(frameworkPwdPrefix)
        val password = PasswordUtils.decrypt(frameworkInfo.password, frameworkPwd)
        val result =
            ZipUtils.unzip(archiveFile.absolutePath, directory, password, null, null)
        if (result) {
            createInstallMarker(context, storeName, frameworkVersion, directory)
            saveFrameworkInfo(context, storeName, frameworkInfo)
        } else {
            archiveFile.delete()
        }
        return result
    }

    /**
     * Runs the same steps as installFramework, but unzipping goes through ZipUtils.unzipAsync and
     * the marker, info and listener work happens later in ZipCallback; the listener may be null.
     */
    fun installFrameworkAsync(
        context: Context,
        finStoreConfig: FinStoreConfig,
        archiveFile: File,
        frameworkInfo: FrameworkInfo,
        listener: InstallListener?
    ) {
        val storeName = finStoreConfig.storeName
        val frameworkVersion = frameworkInfo.version
        deleteFramework(context, storeName, frameworkVersion)

        val directory = StorageUtil.getFrameworkDir(context, storeName, frameworkVersion).absolutePath
        val frameworkPwdPrefix = String.format("miniprogram%s", frameworkVersion)
        val frameworkPwd = MD5Utils.getMD5String(frameworkPwdPrefix)
        val password = PasswordUtils.decrypt(frameworkInfo.password, frameworkPwd)
        ZipUtils.unzipAsync(
            archiveFile.absolutePath, directory, password, null, null,
            ZipCallback(context, storeName, frameworkVersion, directory, frameworkInfo, listener, archiveFile)
        )
    }

    fun createInstallMarker(
        context: Context,
        storeName: String,
        frameworkVersion: String,
        directory: String?
    ) {
        // A null directory falls back to the standard framework directory for this store and
        // version.
        val installMarkerPath = if (directory == null) {
            StorageUtil.getFrameworkDir(context, storeName, frameworkVersion).absolutePath
        } else {
            directory
        }
        // createNewFile leaves an existing marker in place and returns false instead of throwing.
        File(installMarkerPath, StorageUtil.getInstallMarkerName()).createNewFile()
    }

    fun saveFrameworkInfo(context: Context, storeName: String, frameworkInfo: FrameworkInfo) {
        // There is one info file per store, overwritten by each successful install, so it
        // describes the version installed last.
        val infoPath = StorageUtil.getFrameworkInfoPath(context, storeName)
        File(infoPath).writeText(gson.toJson(frameworkInfo))
    }

    fun deleteFramework(context: Context, finAppletStoreName: String, frameworkVersion: String) {
        val frameworkDir = StorageUtil.getFrameworkVersionFile(context, finAppletStoreName, frameworkVersion)
        if (frameworkDir.exists()) {
            frameworkDir.delete()
        }
    }

    /**
     * With version 1.2.3, framework-1.2.3.zip matches directly, framework-1.2.3-x.zip matches once
     * the text from the last hyphen is dropped, and any name not ending in .zip is rejected.
     */
    fun isFrameworkArchive(fileName: String, frameworkVersion: String): Boolean {
        if (!fileName.endsWith(".zip")) {
            return false
        }
        val frameworkArchiveName = "framework-${frameworkVersion}.zip"
        return fileName == frameworkArchiveName || fileName.substringBeforeLast("-") + ".zip" == frameworkArchiveName
    }

    interface InstallListener {
        fun onFailure()
        fun onSuccess()
    }

    private class ZipCallback(
        private val context: Context,
        private val storeName: String,
        private val frameworkVersion: String,
        private val directory: String,
        private val frameworkInfo: FrameworkInfo,
        private val listener: InstallListener?,
        private val archiveFile: File
    ) : DownloadCallback {

        override fun onSuccess() {
            createInstallMarker(context, storeName, frameworkVersion, directory)
            saveFrameworkInfo(context, storeName, frameworkInfo)
            listener?.onSuccess()
        }

        /**
         * The failure message is ignored; the archive is deleted as in the blocking path before
         * the listener is told.
         */
        override fun onFailure(msg: String?) {
            archiveFile.delete()
            listener?.onFailure()
        }

    }
}
