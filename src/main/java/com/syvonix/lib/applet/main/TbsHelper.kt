package com.syvonix.lib.applet.main

import android.content.Context
import android.os.Build
import android.webkit.WebView
import com.syvonix.lib.applet.modules.log.FLog
import com.tencent.smtt.sdk.QbSdk

/** Prepares the process's web views before the first one is made. */
internal object TbsHelper {
    private var suffixSet = false

    fun initWebView(context: Context, dataDirSuffix: String?, disableTbs: Boolean) {
        if (disableTbs) {
            // With TBS disabled, web views use the system WebView.
            QbSdk.forceSysWebView()
        }
        // A process can set its WebView data folder once, before it makes any WebView
        if (!suffixSet && dataDirSuffix != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                WebView.setDataDirectorySuffix(dataDirSuffix)
                // Set only on success, so a failed call is tried again next time.
                suffixSet = true
            } catch (e: IllegalStateException) {
                // The folder is already in use by a WebView; this is logged and setup goes on.
                FLog.e("TbsHelper", "WebView data folder already in use", e)
            }
        }
    }
}
