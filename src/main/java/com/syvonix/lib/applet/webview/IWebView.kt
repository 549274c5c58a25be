package com.syvonix.lib.applet.webview

/** A web view the runtime's clients are told about. */
interface IWebView {
    /**
     * The script runs as given; no result comes back to the caller.
     */
    fun executeJavaScript(script: String)
}
