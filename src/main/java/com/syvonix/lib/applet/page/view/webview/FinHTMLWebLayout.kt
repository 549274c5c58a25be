/*
 * Hosts a FinPageWebView for an offline web applet. Calls from the page's script become Events for
 * the ApiManager. Requests under the offline prefix are answered from the applet's unpacked files,
 * and each page finish and title change goes to the listener. The bridge and both clients are in
 * place before the initial url loads, so the first page already has them.
 */
package com.syvonix.lib.applet.page.view.webview

import android.graphics.Bitmap
import android.webkit.MimeTypeMap
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.jsbridge.JSBridgeHandler
import com.syvonix.lib.applet.main.host.AppHost
import java.io.File

/**
 * The web page of an offline web applet. Addresses under `/finofflineweb` are the applet's own
 * files: `<baseUrl>/finofflineweb<absolute path>` is served from that file when it lies in the
 * applet's unzipped folder. The page's script reaches [apiManager] through the [FinPageWebView] bridge.
 */
class FinHTMLWebLayout(
    private val appHost: AppHost,
    private val apiManager: ApiManager,
    initialUrl: String?,
    userAgent: String?,
    private val listener: WebLayoutListener
) : FrameLayout(appHost.activity) {

    /**
     * Told on each page finish and on each non-null title the page reports.
     */
    interface WebLayoutListener {
        fun onLoadFinished()
        fun onTitleChanged(title: String)
    }

    val webView = FinPageWebView(appHost.activity)

    init {
        webView.setJSBridge(appHost, object : JSBridgeHandler {
            // A sync call returns the ApiManager's answer straight to the script.
            override fun invokeSync(event: String?, param: String?) = apiManager.callSync(Event(event, param))
            // The handler itself is passed along with the event, so the ApiManager can answer
            // through it later.
            override fun invokeAsync(event: String?, param: String?, callbackId: String) = apiManager.callAsync(Event(event, param, callbackId), this)
            override fun publish(event: String?, param: String?, callbackId: String?) {}
            // callbackId and res are put into the script as they are, unquoted, so they must
            // already be valid script literals.
            override fun invokeCallback(callbackId: String?, res: String?) =
                webView.executeJavaScript("javascript:ServiceJSBridge.invokeCallbackHandler($callbackId,$res)")
            override fun getBridgeTag() = "FinHTMLWebLayout"
        })
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webView.settings.javaScriptEnabled = true
        userAgent?.let { webView.settings.userAgentString = it }
        webView.webViewClient = object : WebViewClient() {
            // Answers only for paths that localFile accepts; null lets the WebView load everything
            // else itself.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                localFile(request.url.path)?.let {
                    // An unknown extension falls back to a generic binary type, and every file is
                    // declared as utf-8.
                    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.extension) ?: "application/octet-stream"
                    WebResourceResponse(mime, "utf-8", it.inputStream())
                }

            override fun onPageFinished(view: WebView, url: String?) {
                listener.onLoadFinished()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                title?.let(listener::onTitleChanged)
            }
        }
        initialUrl?.let(webView::loadUrl)
    }

    /** The applet's file that [path] names, if it does. */
    fun localFile(path: String?): File? {
        if (path == null || !path.startsWith(PREFIX)) return null
        // Both sides are made canonical, so ".." segments and symbolic links are resolved before
        // the containment check.
        val root = File(appHost.appConfig.getMiniAppSourcePath(appHost.activity)).canonicalFile
        val file = File(path.removePrefix(PREFIX)).canonicalFile
        // Appending the separator keeps out a sibling folder whose name starts with the root's,
        // e.g. root /data/app1 does not admit /data/app10/x; the root itself is not a file and
        // fails isFile.
        return file.takeIf { it.isFile && it.path.startsWith(root.path + File.separator) }
    }

    fun canGoBack() = webView.canGoBack()

    fun goBack() = webView.goBack()

    private companion object {
        const val PREFIX = "/finofflineweb"
    }
}
