package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import java.io.File

/** A folder of the applet's files, made when it is written to. */
open class AppletDirProvider(private val dir: File) {
    /**
     * mkdirs runs on each call and its result is not checked; the folder is returned either way.
     */
    fun getDirForWrite(): File = dir.apply { mkdirs() }
}

/** The applet's temporary files, `finfile://tmp_…`. */
class AppletTempDirProvider(dir: File) : AppletDirProvider(dir) {
    companion object {
        fun createByAppConfig(context: Context, appConfig: AppConfig) =
            AppletTempDirProvider(File(appConfig.getLocalFileAbsolutePath(context, "finfile://")))
    }
}

/** The applet's user files, `finfile://usr/…`. */
class AppletUsrDirProvider(dir: File) : AppletDirProvider(dir) {
    companion object {
        fun createByAppConfig(context: Context, appConfig: AppConfig) =
            AppletUsrDirProvider(File(appConfig.getLocalFileAbsolutePath(context, "finfile://usr/")))
    }
}
