package com.syvonix.lib.applet.utils

import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.main.host.AppHost
import java.io.File

/** Serves an applet's temporary files (`finfile://tmp_…`), which live in its temporary folder. */
object FinFileResourceUtil {
    fun getFinFileResource(appHost: AppHost, url: String?): WebResourceResponse? {
        // Null lets the web view load the URL itself, for anything but a temporary file.
        if (url == null || !url.startsWith("finfile://tmp_")) return null
        val file = File(appHost.appConfig.getLocalFileAbsolutePath(appHost.activity, url))
        // A folder or a missing path also gives null, not an error response.
        return if (file.isFile) WebResourceResponse(FileUtil.getMimeType(file.path), "UTF-8", file.inputStream()) else null
    }
}
