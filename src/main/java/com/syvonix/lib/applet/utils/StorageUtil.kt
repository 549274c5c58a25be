package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.common.gson
import java.io.File

/** Where the runtime keeps its files, per store, in the app's files folder. */
object StorageUtil {
    /**
     * The store name is hashed, so any name maps to a 32-character hex folder:
     * <filesDir>/applet/<md5>.
     */
    private fun storeDir(context: Context, storeName: String) =
        File(context.filesDir, "applet/" + MD5Utils.getMD5String(storeName))

    /** Where players cache cover images. */
    fun getImageLoaderPath(context: Context): String = File(context.cacheDir, "imageLoader").absolutePath

    /**
     * Creates no folder; slashes in frameworkVersion become subfolders.
     */
    fun getFrameworkDir(context: Context, storeName: String, frameworkVersion: String) =
        File(storeDir(context, storeName), "framework/$frameworkVersion")

    /**
     * Changing this makes framework versions already installed read as not installed.
     */
    fun getInstallMarkerName() = ".installed"

    /** The marker whose presence tells that this framework version is installed. */
    fun getFrameworkVersionFile(context: Context, storeName: String, frameworkVersion: String) =
        File(getFrameworkDir(context, storeName, frameworkVersion), getInstallMarkerName())

    /**
     * Creates the framework folder as a side effect; the JSON file itself is not created.
     */
    fun getFrameworkInfoPath(context: Context, storeName: String): String =
        File(storeDir(context, storeName), "framework").apply { mkdirs() }.resolve("frameworkInfo.json").path

    /** The folder the applet's fetched packages lie in, ending in a separator. */
    fun getAppFileDir(context: Context, finAppInfo: FinAppInfo): String =
        File(storeDir(context, finAppInfo.finStoreConfig.storeName), "apps/${finAppInfo.appId}").apply { mkdirs() }.path + File.separator

    /** The folder the applet's package is unzipped into, for a framework version. */
    fun getMiniAppSourceFile(context: Context, storeName: String, frameworkVersion: String, appId: String) =
        File(storeDir(context, storeName), "source/$frameworkVersion/$appId")

    /**
     * name is resolved under the applet's source folder; no folders are created here.
     */
    fun getMiniAppStoreFile(context: Context, storeName: String, frameworkVersion: String, appId: String, name: String) =
        File(getMiniAppSourceFile(context, storeName, frameworkVersion, appId), name)

    /**
     * The file name is the package name plus .ftpkg, e.g. main → main.ftpkg.
     */
    fun getMiniAppStorePackageFile(context: Context, storeName: String, frameworkVersion: String, appId: String, pkg: FinAppInfo.Package) =
        File(getMiniAppSourceFile(context, storeName, frameworkVersion, appId), "${pkg.name}.ftpkg")

    fun getStreamLoadFile(context: Context, storeName: String, frameworkVersion: String, appId: String) =
        File(getMiniAppSourceFile(context, storeName, frameworkVersion, appId), "stream.json")

    /**
     * Lies beside the applet's source folder, not inside it, so deleting that folder keeps the
     * info.
     */
    private fun unzippedInfoFile(context: Context, storeName: String, frameworkVersion: String, appId: String) =
        File(storeDir(context, storeName), "source/$frameworkVersion/$appId.json")

    /**
     * Overwrites any earlier info; the version folder is created first.
     */
    fun saveAppUnzippedInfo(context: Context, storeName: String, frameworkVersion: String, appId: String, info: FinAppUnzippedInfo) {
        unzippedInfoFile(context, storeName, frameworkVersion, appId).apply { parentFile?.mkdirs() }.writeText(gson.toJson(info))
    }

    /**
     * Null when nothing was saved; a malformed file makes Gson throw.
     */
    fun getAppUnzippedInfo(context: Context, storeName: String, frameworkVersion: String, appId: String): FinAppUnzippedInfo? =
        unzippedInfoFile(context, storeName, frameworkVersion, appId).takeIf { it.exists() }
            ?.let { gson.fromJson(it.readText(), FinAppUnzippedInfo::class.java) }

    /** The folder the J2V8 runtime's archive is downloaded into, ending in a separator. */
    fun getJ2V8DownloadDir(context: Context): String = File(context.filesDir, "j2v8/download").path + File.separator

    /** The folder the J2V8 runtime's archive is unzipped into: a folder per CPU ABI. */
    fun getJ2V8Dir(context: Context): String = File(context.filesDir, "j2v8/runtime").path

    /**
     * e.g. arm64-v8a → <filesDir>/j2v8/runtime/arm64-v8a/libj2v8.so.
     */
    fun getJ2V8SoPath(context: Context, cpuArch: String): String = File(getJ2V8Dir(context), "$cpuArch/libj2v8.so").path
}
