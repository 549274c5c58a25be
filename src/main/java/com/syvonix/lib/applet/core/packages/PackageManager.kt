package com.syvonix.lib.applet.core.packages

import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.DigestUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File

/** Where the running applet's packages lie, and loading of the sub-packages shipped in the app. */
class PackageManager(private val activity: FragmentActivity, private val host: Host) {
    /**
     * A getter, so each use reads the host's current info.
     */
    private val info: FinAppInfo
        get() = host.finAppInfo

    fun isSubpackage() = info.packages.isNotEmpty()

    fun getSubpackageFile(name: String) = File(StorageUtil.getAppFileDir(activity, info), "$name.zip")

    /** The main package when it is used as it is, without unzipping (stream load). */
    fun getMainPackageFile() = File(StorageUtil.getAppFileDir(activity, info), "${info.appId}.ftpkg")

    /** Unzips each sub-package from the app's assets (`<appId>/<name>.zip`), stopping at the first failure. */
    fun loadSubpackages(packages: List<FinAppInfo.Package>, callback: (Boolean, Int?, String?) -> Unit) {
        val appId = info.appId.orEmpty()
        for (pkg in packages) {
            val zip = File(StorageUtil.getAppFileDir(activity, info), "${pkg.name}.zip")
            // A missing asset throws here instead of reaching the callback; an earlier copy is
            // written over.
            activity.assets.open("$appId/${pkg.name}.zip").use { input -> zip.outputStream().use { input.copyTo(it) } }
            val dest = StorageUtil.getMiniAppStoreFile(activity, info.finStoreConfig.storeName, info.frameworkVersion, appId, pkg.name)
            // The archive key comes from the applet id, so the same id always gives the same key.
            if (!ZipUtils.unzip(zip.path, dest.path, DigestUtil.digest("miniprogram$appId"), null, null)) {
                // Stops here with 13004; sub-packages unzipped before this one stay in place.
                return callback(false, 13004, "unzip ${pkg.name} failed")
            }
        }
        // An empty list succeeds at once.
        callback(true, null, null)
    }
}
