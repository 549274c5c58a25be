/*
 * A WebView that exposes a Bridge to page script under a fixed name and runs script on the view's
 * thread. It also puts launch data into the frame HTML and adapts the runtime's own WebViewClient
 * type to the platform's. Calls from script reach the JSBridgeHandler through the Bridge; answers
 * and events go back by executeJavaScript into ServiceJSBridge.
 */
package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.syvonix.lib.applet.jsbridge.JSBridgeHandler
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient
import org.json.JSONObject

/** An applet page's web view; its script reaches native code through [BRIDGE_NAME]. */
class FinPageWebView(context: Context) : WebView(context), IWebView {

    /** What the page's script calls, as `FinJSBridge.invokeSync(event, param)` and the like. */
    class Bridge(private val handler: JSBridgeHandler) {
        /**
         * The annotation is what makes each method reachable from script; these methods run on a
         * WebView background thread, not the main thread.
         */
        @JavascriptInterface
        fun invokeSync(event: String?, param: String?): String? = handler.invokeSync(event, param)

        @JavascriptInterface
        fun invokeAsync(event: String?, param: String?, callbackId: String) = handler.invokeAsync(event, param, callbackId)

        @JavascriptInterface
        fun publish(event: String?, param: String?, callbackId: String?) = handler.publish(event, param, callbackId)
    }

    override fun executeJavaScript(script: String) = executeJavaScript(script, null)

    fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?) {
        // Posted because evaluateJavascript must run on the view's thread and callers may be
        // elsewhere; the "javascript:" prefix is stripped because evaluateJavascript takes bare
        // script.
        post { evaluateJavascript(script.removePrefix("javascript:"), valueCallback) }
    }

    /** The frame page with the launch info and service config set before its own script runs. */
    fun createHtml(html: String, launchInfo: JSONObject?, serviceConfig: JSONObject): String {
        // Both objects go in through their text form, so a null launchInfo becomes the literal
        // null.
        val script = "<script>window.__finLaunchInfo=$launchInfo;window.__finServiceConfig=$serviceConfig;</script>"
        // Only the first <head> gets the script, so it runs before the page's own head scripts;
        // without a <head>, the script is put in front of the whole text.
        return if (html.contains("<head>")) html.replaceFirst("<head>", "<head>$script") else script + html
    }

    fun setScrollBarEnabled(horizontal: Boolean, vertical: Boolean) {
        isHorizontalScrollBarEnabled = horizontal
        isVerticalScrollBarEnabled = vertical
    }

    @SuppressLint("JavascriptInterface")
    fun setJSBridge(appHost: AppHost, handler: JSBridgeHandler) {
        // Under platform rules, the object becomes visible to script only once a page is next
        // loaded.
        addJavascriptInterface(Bridge(handler), BRIDGE_NAME)
    }

    fun setWebViewClient(client: WebViewClient) {
        // Wraps the runtime's client, handing it this view instead of the platform's view and the
        // request's full url as text; all other callbacks keep the platform defaults.
        super.setWebViewClient(object : android.webkit.WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) = client.onPageFinished(this@FinPageWebView, url)

            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                client.shouldInterceptRequest(this@FinPageWebView, request.url.toString())
        })
    }

    /** Hands the page's service an event, as `ServiceJSBridge.subscribeHandler(event, data, viewId)`. */
    fun sendEvent(event: String, data: String, viewId: Int) {
        // The event name is quoted as a JSON string, but data goes in as it is, so it must already
        // be a script value; e.g. event onShow, data {} and viewId 3 run
        // ServiceJSBridge.subscribeHandler("onShow",{},3).
        executeJavaScript("javascript:ServiceJSBridge.subscribeHandler(${JSONObject.quote(event)},$data,$viewId)")
    }

    companion object {
        const val BRIDGE_NAME = "FinJSBridge"
    }
}
