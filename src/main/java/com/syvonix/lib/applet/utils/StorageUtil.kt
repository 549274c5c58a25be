package com.syvonix.lib.applet.utils

import android.content.Context
import java.io.File

/** Where the runtime keeps its files, per store, in the app's files folder. */
object StorageUtil {
    private fun storeDir(context: Context, storeName: String) =
        File(context.filesDir, "applet/" + MD5Utils.getMD5String(storeName))

    fun getFrameworkDir(context: Context, storeName: String, frameworkVersion: String) =
        File(storeDir(context, storeName), "framework/$frameworkVersion")

    fun getInstallMarkerName() = ".installed"

    /** The marker whose presence tells that this framework version is installed. */
    fun getFrameworkVersionFile(context: Context, storeName: String, frameworkVersion: String) =
        File(getFrameworkDir(context, storeName, frameworkVersion), getInstallMarkerName())

    fun getFrameworkInfoPath(context: Context, storeName: String): String =
        File(storeDir(context, storeName), "framework").apply { mkdirs() }.resolve("frameworkInfo.json").path
}
