package com.syvonix.lib.applet.modules.webview

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/** A web page of the runtime, e.g. an applet's privacy document, in the system WebView as the applet pages. */
class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title")
        setContentView(WebView(this).apply {
            // A plain WebViewClient keeps link taps inside this WebView instead of handing them to
            // a browser.
            webViewClient = WebViewClient()
            // Without a userAgent extra, the WebView keeps its default agent.
            intent.getStringExtra("userAgent")?.let { settings.userAgentString = it }
            // A non-empty url wins. An empty or missing url falls back to customDocUrl, and when
            // both are missing an empty string is loaded.
            loadUrl(intent.getStringExtra("url").orEmpty().ifEmpty { intent.getStringExtra("customDocUrl").orEmpty() })
        })
    }

    companion object {
        /**
         * Opens [url] (when empty, the applet's own document [customDocUrl]) titled [title]; [userAgent]
         * null keeps the WebView's, [flags] are added to the intent. [isDisableTbs]: the applet's choice
         * against X5, which this page does not use.
         */
        @JvmStatic
        fun start(context: Context, appId: String, isDisableTbs: Boolean, url: String, title: String?, userAgent: String?,
                  flags: Int, customDocUrl: String?) {
            context.startActivity(Intent(context, WebViewActivity::class.java).addFlags(flags)
                .putExtra("fin_app_id", appId).putExtra("url", url).putExtra("title", title)
                .putExtra("userAgent", userAgent).putExtra("customDocUrl", customDocUrl))
        }
    }
}
