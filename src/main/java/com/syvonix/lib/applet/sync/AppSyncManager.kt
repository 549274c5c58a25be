/*
 * Prepares an applet's package files on disk from the host's app info on a background task, then
 * reports the outcome through the callback on the UI thread. sync first splits on whether the
 * package manager uses subpackages. Subpackaged apps are either loaded from assets or copied into
 * the unzipped source directory. Single-package apps are copied as flagged files or unzipped with
 * a key derived from the app id. needsUpdate compares against the record that saveInfo last stored
 * for this store, framework version and app id, so unchanged apps skip the file work.
 */
package com.syvonix.lib.applet.sync

import android.content.Context

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.app.flag.AppFlagChecker
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.async
import com.syvonix.lib.applet.modules.ext.isEmptyText
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed
import com.syvonix.lib.applet.modules.ext.toDisplayText
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.DigestUtil
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.UnzipCallback
import com.syvonix.lib.applet.utils.ZipUtil

import java.io.File
import java.io.IOException

/**
 * 根据 FinAppInfo 准备小程序包文件，完成后回调 callback
 */
class AppSyncManager {

    companion object {
        /**
         * Writes the record that needsUpdate later compares against. It is keyed by store name,
         * framework version and app id, so each combination keeps its own record.
         */
        fun saveInfo(
            context: Context,
            appId: String,
            appType: String,
            appVersion: String,
            appMd5: String,
            appFtpkgSha256: String,
            finAppStoreName: String,
            frameworkVersion: String,
            subpackagesLoad: Boolean
        ) {
            StorageUtil.saveAppUnzippedInfo(context, finAppStoreName, frameworkVersion, appId, FinAppUnzippedInfo(
                appId = appId,
                appType = appType,
                appVersion = appVersion,
                appMd5 = appMd5,
                appFtpkgSha256 = appFtpkgSha256,
                subpackagesLoad = subpackagesLoad
            ))
        }
    }

    /**
     * Every branch ends in onFinish, either directly or through the subpackage loader or the unzip
     * callback. The onProgress calls are made without switching to the UI thread.
     */
    fun sync(host: Host, callback: FinSimpleCallback<Any?>) {

        val activity = host.activity
        // Posts to the UI thread and drops the result if the activity is finishing or destroyed,
        // so the callback then never fires. A failure that lacks either the code or the message is
        // reported as code -1.
        fun onFinish(isSuc: Boolean, errorCode: Int?, errorMsg: String?) {
            activity.runOnUiThread {
                if (activity.isFinishingOrDestroyed()) {
                    return@runOnUiThread
                }
                if (isSuc) {
                    callback.onSuccess(null)
                } else if (errorCode != null && errorMsg != null) {
                    callback.onError(errorCode, errorMsg)
                } else {
                    callback.onError(-1, "")
                }
            }
        }

        async {
            val finAppInfo = host.finAppInfo

            // Nulls become empty strings so they can be saved, and a stored empty value then
            // compares equal to them in needsUpdate.
            val appId = finAppInfo.appId ?: ""
            val appType = finAppInfo.appType ?: ""
            val appVersion = finAppInfo.appVersion ?: ""
            val appMd5 = finAppInfo.md5 ?: ""
            val appFtpkgSha256 = finAppInfo.ftpkgSha256 ?: ""
            var appPath = finAppInfo.appPath
            val finAppStoreName = finAppInfo.finStoreConfig.storeName
            val isLocalAssetsApplet = finAppInfo.isLocalAssetsApplet
            val frameworkVersion = finAppInfo.frameworkVersion
            val packages = finAppInfo.packages

            val packageManager = host.finContext.packageManager

            // Target directory for copied or unzipped package files; every branch below reuses its
            // path.
            val miniAppSourceFile =
                StorageUtil.getMiniAppSourceFile(activity, finAppStoreName, frameworkVersion, appId)
            val unzippedAppPath = miniAppSourceFile.absolutePath
            if (packageManager.isSubpackage()) {
                if (packages.isNullOrEmpty()) {
                    // An empty or missing package list fails with 13017 before any file is
                    // touched.
                    onFinish(false, 13017,
                        activity.getString(R.string.fin_applet_package_json_null).toDisplayText())
                    return@async
                }
                var hasLocalPackage = false

                val allSubpackageFile = mutableListOf<File>()
                // For each package, the downloaded subpackage file is added only if it exists,
                // plus its store file and store package file, so copyToDir receives two or three
                // files per package.
                packages.forEach {
                    val subpackageFile = packageManager.getSubpackageFile(it.name)
                    if (subpackageFile.exists()) {
                        allSubpackageFile.add(subpackageFile)
                        hasLocalPackage = true
                    }
                    val unzippedSubpackageFile =
                        StorageUtil.getMiniAppStoreFile(activity, finAppStoreName, frameworkVersion, appId, it.name)
                    allSubpackageFile.add(unzippedSubpackageFile)

                    val storePackageFile =
                        StorageUtil.getMiniAppStorePackageFile(activity, finAppStoreName, frameworkVersion, appId, it)
                    allSubpackageFile.add(storePackageFile)
                }

                // Indexing packages[0] is reached only after the empty check above.
                if (finAppInfo.packages[0].ftpkgUrl.isEmptyText() && hasLocalPackage) {
                    // 首个子包没有 ftpkgUrl 且存在本地子包时，标记该小程序
                    AppFlagChecker.setFlag(appId, true)
                }
                // Subpackaged apps bundled in assets skip needsUpdate and go through
                // loadSubpackages, whose result is forwarded unchanged to onFinish.
                if (isLocalAssetsApplet) {
                    packageManager.loadSubpackages(packages) { isSuc, errorCode, errorMsg ->
                        onFinish(isSuc, errorCode, errorMsg)
                    }
                } else {
                    // Passes true as subpackagesLoad, so a record saved by the single-package path
                    // never matches and forces a fresh copy.
                    if (needsUpdate(activity, appId, appType, appVersion, appMd5, appFtpkgSha256,
                            finAppStoreName, frameworkVersion, true)
                    ) {
                        FileUtil.copyToDir(unzippedAppPath, allSubpackageFile)
                        saveInfo(
                            activity, appId, appType, appVersion, appMd5, appFtpkgSha256, finAppStoreName,
                            frameworkVersion, true
                        )
                        onFinish(true, null, null)
                    } else {
                        // The saved record still matches, so the files already in place are used
                        // as they are.
                        onFinish(true, null, null)
                    }
                }
            } else {
                if (finAppInfo.isOfflineWeb && finAppInfo.ftpkgUrl.isEmptyText()) {
                    // 离线 Web 小程序且没有 ftpkgUrl 时，标记该小程序
                    AppFlagChecker.setFlag(appId, true)
                }
                // Unchanged apps finish here, before any asset extraction, flag-based copy or
                // unzip.
                if (!needsUpdate(activity, appId, appType, appVersion, appMd5, appFtpkgSha256,
                        finAppStoreName, frameworkVersion, false)
                ) {
                    onFinish(true, null, null)
                    return@async
                }

                // Asset apps are first written from assets as <appId>.zip into the app file dir,
                // and appPath is replaced with that path. An IOException leaves appPath null,
                // which then fails below with 13015.
                if (isLocalAssetsApplet) {
                    try {
                        val zip = "${appId}.zip"
                        val inputStream = activity.assets.open(zip)
                        appPath = "${StorageUtil.getAppFileDir(activity, finAppInfo)}$zip"
                        FileUtil.writeToFile(inputStream, appPath)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        appPath = null
                    }
                }
                // Covers both an app info without a path and a failed asset copy.
                if (appPath.isNullOrBlank()) {
                    onFinish(false, 13015,
                        activity.getString(R.string.fin_applet_path_null).toDisplayText())
                    return@async
                }
                val mainPackageFile = packageManager.getMainPackageFile()
                // The flag may have been set just above in this call or by an earlier run. Flagged
                // apps copy the main package file and the stream-load file into the source
                // directory instead of unzipping; a missing main package fails with 10010.
                if (AppFlagChecker.isFlagged(appId)) {
                    // 已标记的小程序直接使用主包文件，不解压

                    if (!mainPackageFile.exists()) {
                        onFinish(false, 10010, activity.getString(R.string.fat_file_not_exist))
                        return@async
                    }
                    val allSubpackageFile = mutableListOf<File>()
                    allSubpackageFile.add(mainPackageFile)
                    val unzippedSubpackageFile =
                        StorageUtil.getStreamLoadFile(activity, finAppStoreName, frameworkVersion, appId)
                    allSubpackageFile.add(unzippedSubpackageFile)
                    FileUtil.copyToDir(unzippedAppPath, allSubpackageFile)
                    saveInfo(
                        activity, appId, appType, appVersion, appMd5, appFtpkgSha256, finAppStoreName,
                        frameworkVersion, false
                    )
                    onFinish(true, null, null)
                } else {
                    // Removes the old unzipped directory and main package file, so stale files do
                    // not mix with the new extraction.
                    FileUtil.delete(unzippedAppPath)
                    if (mainPackageFile.exists()) {
                        FileUtil.delete(mainPackageFile.absolutePath)
                    }
                    // 103：即将解压小程序包
                    callback.onProgress(103, null)
                    // 开始解压
                    ZipUtil.unzip(
                        appPath, unzippedAppPath, DigestUtil.digest("miniprogram${appId}"),
                        callback = object : UnzipCallback {
                            // The error text is only logged and reported as 13004. No record is
                            // saved, so needsUpdate still returns true on the next sync.
                            override fun onFailure(error: String?) {
                                FLog.d("FinAppSyncManager", "onFailure : $error")
                                onFinish(false, 13004,
                                    activity.getString(R.string.fin_applet_unzip_failed))
                            }

                            // Reports 104 with the zip's size in bytes. It then posts success
                            // before saveInfo runs, so the record is written on this thread after
                            // the callback has been queued.
                            override fun onSuccess() {
                                FLog.d("FinAppSyncManager", "onSuccess")
                                val file = File(appPath)
                                // 104：小程序包解压完成，附带包大小
                                callback.onProgress(
                                    104,
                                    file.length().toString()
                                )
                                onFinish(true, null, null)
                                saveInfo(
                                    activity, appId, appType, appVersion, appMd5, appFtpkgSha256,
                                    finAppStoreName, frameworkVersion, false
                                )
                            }
                        }
                    )
                }
            }
        }
    }

    /**
     * Returns false only when a stored record matches version, type and subpackage mode, and also
     * matches either md5 or sha256. When no record exists, an update is needed.
     */
    private fun needsUpdate(
        context: Context,
        appId: String,
        appType: String,
        appVersion: String,
        appMd5: String,
        appFtpkgSha256: String,
        finAppStoreName: String,
        frameworkVersion: String,
        subpackagesLoad: Boolean
    ): Boolean {
        val info = StorageUtil.getAppUnzippedInfo(context, finAppStoreName, frameworkVersion, appId)
        if (info != null) {
            // The sha256 values count as equal only if at least one side is non-empty. For
            // example, a stored null and a current empty value give false, so matching then
            // depends on md5 alone.
            val isSameAppFtpkgSha256 = if (!info.appFtpkgSha256.isNullOrEmpty() || appFtpkgSha256.isNotEmpty()) {
                (info.appFtpkgSha256 == appFtpkgSha256)
            } else false
            if (info.appVersion == appVersion &&
                info.appType == appType &&
                (info.appMd5 == appMd5 || isSameAppFtpkgSha256) &&
                info.subpackagesLoad == subpackagesLoad) {
                return false
            }
        }
        return true
    }
}
