/*
 * Hosts a game-style applet page in a FrameLayout that holds a page WebView, which is created on
 * first use. attachWebView configures the WebView and registers the lifecycle observer. It then
 * builds the page from the game-frame HTML, the launch info and the service config, loads it with
 * the mini-app source directory as base URL, and adds the view to the container. setupLayout then
 * injects game.js, either at once or after the layout settles, depending on whether game.json
 * gives a config the main controller accepts. The JS bridge forwards page calls to the ApiManager
 * and returns async results by evaluating a callback script in the same WebView.
 */
package com.syvonix.lib.applet.main.container

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.jsbridge.JSBridgeHandler
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.app.flag.AppFlagChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.GameConfig
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.service.ServiceConfigProvider
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.FileUtil
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.LayoutSize
import com.syvonix.lib.applet.utils.MainHandler
import com.syvonix.lib.applet.webview.IWebView
import com.syvonix.lib.applet.webview.WebViewClient
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException

/**
 * Page container for a single applet; the activity, host and ApiManager it receives are used
 * throughout for configuration, file paths and API dispatch.
 */
internal class WebViewContainer(
        activity: FinAppHomeActivity,
        private val appHost: AppHost,
        private val apisManager: ApiManager
) : PageContainer(activity) {

    private val container: ViewGroup = FrameLayout(activity)

    /**
     * Created on first access from the host's WebView manager, so whichever member touches webView
     * first, including the lifecycle observer, triggers the creation.
     */
    val webView: FinPageWebView by lazy {
        appHost.finContext.webViewManager.obtainWebView(appHost.finAppInfo)
    }

    override fun isWebViewAttached(): Boolean {
        // indexOfChild returns -1 when the WebView is not a direct child of this container, so
        // only direct membership counts as attached.
        return container.indexOfChild(webView) >= 0
    }

    override fun executeJavaScript(script: String, valueCallback: ValueCallback<String>?) {
        webView.executeJavaScript(script, valueCallback)
    }

    override fun attachWebView() {
        // The guard lets repeated calls return early, so they don't register the observer again,
        // reload the page or add the same view twice.
        if (isWebViewAttached()) return

        setupWebView()

        // Registered before loading, so resume, pause and destroy of the host reach this WebView
        // from the start.
        appHost.lifecycleRegistry.addObserver(lifecycleObserver)

        val appConfig = appHost.appConfig
        val miniAppSourcePath = appConfig.getMiniAppSourcePath(activity)
        // The framework copy of game-frame.html is preferred. Only when this read returns null
        // does the code fall back to the framework HTML file given by the app config.
        val bytes =
                AppFileUtils.readFrameworkFile(activity, appHost.finAppInfo, "script/game-frame.html")
        val frameHtml = bytes?.toString(Charsets.UTF_8)
                ?: appConfig.getFrameworkGameFrameHtml(activity).readText()
        // The trailing separator makes relative URLs in the page resolve inside the source
        // directory. For example, with base "/x/src/" the reference "game.js" becomes
        // "/x/src/game.js" rather than "/x/game.js".
        val basePath = FileUtil.toBaseUrl(miniAppSourcePath) + File.separator

        val serviceConfig = ServiceConfigProvider.getConfig(appHost)
        val html = frameHtml.let {
            // Launch info is passed as a JSONObject, or as null when the host has none.
            webView.createHtml(it, appHost.launchInfo()?.toJSONObject(), serviceConfig)
        }
        webView.loadDataWithBaseURL(basePath, html, "text/html", "UTF-8", null)

        container.addView(webView)
    }

    override fun setupLayout() {
        // This branch runs only when game.json exists, parses, and applyGameConfig returns true;
        // in every other case game.js is injected immediately.
        if (loadGameConfig()) {
            // Injects game.js once the layout has stopped changing or the screen size has changed
            val c = activity.resources.configuration
            val layoutSize = LayoutSize(c.screenWidthDp, c.screenHeightDp)
            val listener = ScreenChangeListener(layoutSize)
            container.addOnLayoutChangeListener(listener)
            // If no layout pass arrives, the task injects after 200 ms; each pass at the same size
            // pushes it back by 100 ms.
            MainHandler.getHandler().postDelayed(listener.refreshTask, 200)
        } else {
            injectGameJs()
        }
    }

    /**
     * Compares the configuration's screen size in dp, captured at setup, with its value at each
     * layout pass. Injection happens through one of two paths: a size change, or the delayed task.
     * Both paths detach the listener.
     */
    private inner class ScreenChangeListener(private val layoutSize: LayoutSize) : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            val c = activity.resources.configuration
            val newLayoutSize = LayoutSize(c.screenWidthDp, c.screenHeightDp)
            // For example, 360x780 captured and 780x360 after rotation differ, so the task is
            // cancelled and game.js is injected at once.
            if (newLayoutSize != layoutSize) {
                container.removeOnLayoutChangeListener(this)
                MainHandler.getHandler().removeCallbacks(refreshTask)
                injectGameJs()
            } else {
                // Restarting the delay means injection waits until 100 ms pass with no further
                // layout change.
                MainHandler.getHandler().removeCallbacks(refreshTask)
                MainHandler.getHandler().postDelayed(refreshTask, 100)
            }
        }

        val refreshTask: Runnable = ScreenRefreshTask()

        inner class ScreenRefreshTask : Runnable {
            override fun run() {
                injectGameJs()
                // Removing the listener after injecting stops later layout passes from scheduling
                // the task again.
                container.removeOnLayoutChangeListener(this@ScreenChangeListener)
            }
        }
    }

    private fun setupWebView() = webView.run {
        overScrollMode = android.view.View.OVER_SCROLL_NEVER
        scrollBarStyle = android.view.View.SCROLLBARS_INSIDE_OVERLAY
        setScrollBarEnabled(false, false)

        // Cross-origin access from file URLs is turned off; local resources are served through
        // shouldInterceptRequest instead.
        @Suppress("DEPRECATION")
        settings.allowFileAccessFromFileURLs = false
        @Suppress("DEPRECATION")
        settings.allowUniversalAccessFromFileURLs = false
        settings.javaScriptEnabled = true
        // Bridge calls from the page are handled by jsBridge below, which is initialised when the
        // container is built and so exists before attachWebView runs.
        setJSBridge(this@WebViewContainer.appHost, jsBridge)
        setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(webView: IWebView, url: String?) {
                super.onPageFinished(webView, url)
                // Every finished page load notifies the host, always with null and false.
                this@WebViewContainer.appHost.pageLoadNotifier().onPageLoaded(null, false)
            }

            override fun shouldInterceptRequest(
                webView: IWebView,
                url: String?
            ): WebResourceResponse? {
                val finFileResource = FinFileResourceUtil.getFinFileResource(this@WebViewContainer.appHost, url)
                if (finFileResource != null) return finFileResource

                val appConfig = this@WebViewContainer.appHost.appConfig
                if (url?.startsWith("finfile://") == true) {
                    val localFileAbsolutePath =
                        appConfig.getLocalFileAbsolutePath(this@WebViewContainer.activity, url!!)
                    val file = File(localFileAbsolutePath)
                    return readFileResponse(file)
                } else if (url != null) {
                    val frameworkDir = appConfig.getFrameworkDir(this@WebViewContainer.activity)
                    val frameworkDirAbsolutePath = frameworkDir.absolutePath
                    val miniAppSourcePath = appConfig.getMiniAppSourcePath(this@WebViewContainer.activity)
                    val isNeedCopyFw = AppFileUtils.isStreamLoadFramework(
                            this@WebViewContainer.appHost.finAppInfo, this@WebViewContainer.activity)

                    if (url.contains(frameworkDirAbsolutePath) && isNeedCopyFw) {
                        val streamLoadFrameworkFile = appConfig.getStreamLoadFrameworkFile(this@WebViewContainer.activity)
                        // A stream framework file that is missing or empty falls back to the
                        // default handling.
                        return if (!streamLoadFrameworkFile.exists() || streamLoadFrameworkFile.length() <= 0L) {
                            super.shouldInterceptRequest(webView, url)
                        } else {
                            AppFileUtils.getStreamFrameworkResponse(this@WebViewContainer.activity, url, appConfig)
                        }
                    } else if (url.contains(miniAppSourcePath)
                            && AppFlagChecker.isFlagged(this@WebViewContainer.appHost.appId)) {
                        return AppFileUtils.getAppSourceResponse(this@WebViewContainer.appHost, url, appConfig)
                    }
                    super.shouldInterceptRequest(webView, url)
                }
                return super.shouldInterceptRequest(webView, url)
            }

            // The MIME type comes from the file path and the stream is opened on the file. The
            // result is null when the path is missing, is not a regular file, or cannot be opened.
            private fun readFileResponse(file: File): WebResourceResponse? {
                return if (file.exists() && file.isFile) {
                    try {
                        val mimeType = FileUtil.getMimeType(file.absolutePath)
                        WebResourceResponse(
                                mimeType,
                                "UTF-8",
                                file.inputStream()
                        ).apply {
                            // Headers allow any origin and disable caching, so each request reads
                            // the current file.
                            responseHeaders = HashMap<String, String>().apply {
                                put("Access-Control-Allow-Origin", "*")
                                put("Access-Control-Allow-Headers", "Content-Type")
                                put("Cache-Control", "no-store, no-cache")
                            }
                        }
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                        null
                    }
                } else {
                    FLog.e(
                        "WebViewContainer",
                        "file is not exists:" + file.absolutePath
                    )
                    null
                }
            }
        })
    }

    override fun getContainer(): ViewGroup {
        return container
    }

    private fun injectGameJs() {
        // For flagged apps game.js is extracted first, so the existence check below sees the
        // extracted copy.
        if (AppFlagChecker.isFlagged(appHost.appId)) {
            AppFileUtils.extractAppFile(appHost, "game.js")
        }
        val gameJsFile = appHost.appConfig.getGameJsFile(activity)
        if (gameJsFile.exists()) {
            // Adds a script tag with the absolute file path to document.body through the page's
            // window.injectHtml function.
            val injectHtmlArgs =
                "javascript:window.injectHtml(document.body,{content:'<script charset=\"utf-8\" src=\"" +
                    gameJsFile.absolutePath + "\"></script>'})"
            webView.executeJavaScript(injectHtmlArgs)
            // The controller is notified only after the script is sent; when the file is missing,
            // only a debug log is written.
            mainController.onGameJsInjected()
        } else {
            FLog.d(
                "WebViewContainer",
                "injectGameJsWithHtml onSuccess gameJsFile not found"
            )
        }
    }

    /**
     * Only the JSON parsing is guarded: any Throwable there yields false, while an error from
     * readText propagates to the caller.
     */
    private fun loadGameConfig(): Boolean {
        if (AppFlagChecker.isFlagged(appHost.appId)) {
            AppFileUtils.extractAppFile(appHost, "game.json")
        }
        val gameJsonFile = appHost.appConfig.getGameJsonFile(activity)
        if (gameJsonFile.exists()) {
            val gameConfigJson = gameJsonFile.readText()
            val gameConfig = try {
                gson.fromJson(gameConfigJson, GameConfig::class.java)
            } catch (t: Throwable) {
                t.printStackTrace()
                return false
            }
            return mainController.applyGameConfig(gameConfig)
        }
        return false
    }

    override fun sendSubPackageState(taskId: Int, moduleName: String, state: String) {
        // Sends a JSON payload such as {"taskId":3,"state":"s","moduleName":"m"}.
        webView.sendEvent(
            WebViewContainer.onLoadSubPackageTaskStateChange,
            JSONObject().put("taskId", taskId).put("state", state)
                .put("moduleName", moduleName).toString(),
            0
        )
    }

    override fun sendSubPackageProgress(
        taskId: Int,
        moduleName: String,
        progress: Int,
        totalBytesWritten: Int,
        totalBytesExpectedToWrite: Int
    ) {
        // Progress uses the same event name with state "progressUpdate", so the page tells it
        // apart by the state field. For example, 512 of 1024 bytes can come with progress 50.
        webView.sendEvent(
            WebViewContainer.onLoadSubPackageTaskStateChange,
            JSONObject().put("taskId", taskId).put("moduleName", moduleName)
                .put("state", "progressUpdate").put("progress", progress)
                .put("totalBytesWritten", totalBytesWritten)
                .put("totalBytesExpectedToWrite", totalBytesExpectedToWrite).toString(),
            0
        )
    }

    /**
     * The whole file is evaluated as one script; a missing path or a directory is ignored without
     * a log.
     */
    override fun evaluateJsFile(jsFile: File) {
        if (jsFile.exists() && jsFile.isFile) {
            webView.executeJavaScript(jsFile.readText())
        }
    }

    override fun loadAvatar(refresh: Boolean, onGet: (Bitmap?) -> Unit) {
        val iconPath = appHost.finAppInfo.appAvatar

        val callback: BitmapCallback = AvatarCallback(onGet)

        // With no avatar path, onGet receives null right away and the image loader is never
        // called.
        if (iconPath.isNullOrEmpty()) {
            onGet(null)
            return
        }
        ImageLoader.get(activity).load(iconPath, callback)
    }

    /**
     * Maps the loader's outcome to the single lambda: the bitmap on success, null on failure.
     */
    private class AvatarCallback(private val onGet: (Bitmap?) -> Unit) :
            BitmapCallback {
        override fun onLoadSuccess(bitmap: Bitmap) {
            onGet(bitmap)
        }

        override fun onLoadFailure() {
            onGet(null)
        }
    }

    /**
     * Sync calls return the ApiManager result directly. Async calls pass this handler so results
     * come back through invokeCallback. Of the published events, only game service readiness
     * triggers any action.
     */
    private val jsBridge = object : JSBridgeHandler {
        private val bridgeTag = "WebViewContainer"

        override fun invokeSync(event: String?, param: String?): String? {
            return apisManager.callSync(Event(event, param))
        }

        override fun invokeAsync(event: String?, param: String?, callbackId: String) {
            apisManager.callAsync(Event(event, param, callbackId), this)
        }

        override fun publish(event: String?, param: String?, callbackId: String?) {
            when (event) {
                "custom_event_gameServiceReady" -> {
                    mainController.onGameServiceReady()
                }
                "custom_event_gameConfigUpdate" -> {
                }
            }
        }

        override fun invokeCallback(callbackId: String?, res: String?) {
            // callbackId and res are inserted into the script as they are, so res must already be
            // a JavaScript expression such as JSON text. For example, id 7 and {"a":1} give
            // ServiceJSBridge.invokeCallbackHandler(7,{"a":1}).
            webView.executeJavaScript(
                "javascript:ServiceJSBridge.invokeCallbackHandler($callbackId,$res)"
            )
        }

        override fun getBridgeTag(): String {
            return bridgeTag
        }
    }

    private val lifecycleObserver = object : LifecycleObserverAdapter() {
        override fun onResume() {
            webView.onResume()
        }

        override fun onPause() {
            webView.onPause()
        }

        // Destroys the WebView before passing on the adapter's own onDestroy handling.
        override fun onDestroy() {
            webView.destroy()
            super.onDestroy()
        }
    }

    companion object {
        /**
         * One event name serves both the state messages and the progress messages for subpackage
         * tasks.
         */
        private const val onLoadSubPackageTaskStateChange = "onLoadSubPackageTaskStateChange"
    }

}
