package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.webview.TbsChecker

/** Decides which web views the running applet gets: X5 where its core can serve, else the system's. */
class WebViewManager(private val host: Host) {
    /**
     * Stays false until init runs.
     */
    var isX5Enabled = false
        private set

    fun init(finAppInfo: FinAppInfo) {
        // Decided once per init from the app's debug and disable settings.
        isX5Enabled = TbsChecker.canUseTbsWithX5(host.activity, host.finAppConfig.isDebugMode, host.finAppConfig.isDisableTbs)
        FLog.d("WebViewManager", "${finAppInfo.appId} uses X5: $isX5Enabled")
    }

    fun obtainWebView(finAppInfo: FinAppInfo) = FinPageWebView(host.activity)
}
