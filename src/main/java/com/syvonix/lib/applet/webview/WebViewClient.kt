package com.syvonix.lib.applet.webview

import android.webkit.WebResourceResponse

/** The runtime's web view client: told when a page finished, asked for each resource. */
open class WebViewClient {
    open fun onPageFinished(webView: IWebView, url: String?) {}

    /**
     * Null means the web view loads the URL itself; subclasses override this to serve it.
     */
    open fun shouldInterceptRequest(webView: IWebView, url: String?): WebResourceResponse? = null
}
