package com.syvonix.lib.applet.main.host

import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.core.domain.DomainChecker
import com.syvonix.lib.applet.favorite.AppletFavoriteManager
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.HomeController
import com.syvonix.lib.applet.main.container.WebViewContainer
import com.syvonix.lib.applet.page.AppletPage
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import org.json.JSONObject
import com.syvonix.lib.applet.main.offline.OfflineWebManager
import com.syvonix.lib.applet.modules.appletloadinglayout.AppletLoadingLayout
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.sync.AppSyncManager

/**
 * The running applet on its home screen: it prepares the applet's package, then shows its content
 * in the screen's views and keeps its services.
 */
class AppHost(activity: FinAppHomeActivity, finAppConfig: FinAppConfig, finAppInfo: FinAppInfo) :
    Host(activity, finAppConfig, finAppInfo) {

    /** Names the running applet to the app, e.g. for closing it: the applet's id, which the app's JS knows. */
    val serviceId = finAppInfo.appId
    private val homeController = HomeController()
    private val apiManager = ApiManager(this)
    private val appConfigCallbacks = mutableListOf<AppConfigCallback>()
    /**
     * Set only when start's sync succeeds; callbacks asked for before then wait in
     * appConfigCallbacks.
     */
    private var appConfigLoaded = false
    internal var offlineWebManager: OfflineWebManager? = null
        private set
    internal var gameContainer: WebViewContainer? = null
        private set
    private val pageLoadNotifier = PageLoadNotifier()

    /** What the applet was started with. */
    class LaunchInfo(private val appId: String, private val params: Map<String, String>) {
        fun toJSONObject(): JSONObject = JSONObject().put("appId", appId).put("query", JSONObject(params))
    }

    /** Told when a page has loaded: the first shows the applet. */
    inner class PageLoadNotifier {
        /**
         * Only the first load removes the loading page; reloads and later pages change nothing.
         */
        private var loaded = false

        fun onPageLoaded(page: AppletPage?, isReload: Boolean) {
            if (!loaded) {
                loaded = true
                transitionToSuccessState()
            }
        }
    }

    /**
     * Null when the applet was started without parameters.
     */
    fun launchInfo(): LaunchInfo? = finAppInfo.startParams?.let { LaunchInfo(appId, it.params) }

    fun pageLoadNotifier() = pageLoadNotifier

    /**
     * Null when the layout has no view with this id.
     */
    fun getRootLayout(): ViewGroup? = activity.findViewById(R.id.fin_applet_root)

    fun getHostView(): View = activity.findViewById(R.id.fin_applet_host)

    fun getLoadingPage(): IFinAppletLoadingPage? = activity.findViewById<AppletLoadingLayout>(R.id.fin_applet_loading_page)

    fun getHomeController(): HomeController? = homeController

    fun getApiManager(): ApiManager = apiManager

    /** The applet's page: the game's frame or the offline web page, once shown. */
    internal fun pageWebView(): FinPageWebView? = gameContainer?.webView ?: offlineWebManager?.webLayout?.webView

    /** Calls back once the applet's package is ready and its settings can be read. */
    fun requestAppConfig(callback: AppConfigCallback) {
        // Once the config is loaded, this answers at once and queues nothing.
        if (appConfigLoaded) callback.onAppConfigLoaded(appConfig) else appConfigCallbacks += callback
    }

    /** Prepares the package; then shows the applet, or the failure on the loading page. */
    fun start() {
        AppSyncManager().sync(this, object : FinSimpleCallback<Any?> {
            override fun onSuccess(result: Any?) {
                // Marked loaded before the callbacks run, so a callback that asks again is
                // answered at once.
                appConfigLoaded = true
                // The domain checker is made from the applet's domains, which can only be read
                // now.
                finContext.domainChecker = DomainChecker(appConfig.domains)
                appConfigCallbacks.forEach { it.onAppConfigLoaded(appConfig) }
                // Cleared after the loop, so each queued callback runs once.
                appConfigCallbacks.clear()
                AppletFavoriteManager.instance.fetchFavoriteState(this@AppHost)
                // A game gets a web view container and an offline web applet gets its manager; any
                // other applet shows nothing here.
                if (finAppInfo.isGame) {
                    gameContainer = WebViewContainer(activity as FinAppHomeActivity, this@AppHost, apiManager).apply {
                        // The container is put in the view tree before its web view is attached.
                        activity.findViewById<ViewGroup>(R.id.fin_applet_content).addView(getContainer())
                        attachWebView()
                        setupLayout()
                    }
                } else if (finAppInfo.isOfflineWeb) {
                    offlineWebManager = OfflineWebManager(this@AppHost, apiManager).apply {
                        activity.findViewById<ViewGroup>(R.id.fin_applet_content).addView(container)
                        bindListeners()
                        loadContent()
                    }
                }
                // Set after the page is made; an event is dropped while pageWebView finds no page.
                appService.pageSink = { event, data, viewId -> pageWebView()?.sendEvent(event, data, viewId) }
            }

            // The loading page stays and shows "code: message"; with no message the text ends in
            // "null".
            override fun onError(code: Int, error: String?) {
                (getLoadingPage() as? AppletLoadingLayout)?.showFailure("$code: $error")
            }
        })
    }

    /** The applet shows its content: the loading page goes. */
    fun transitionToSuccessState() {
        (getLoadingPage() as? View)?.let { getRootLayout()?.removeView(it) }
    }

    fun destroy() {
        offlineWebManager?.destroy()
        apiManager.onDestroy()
        // The closing is reported last, after the host's own parts are released.
        FinAppClient.appletApiManager.onAppletClosed(this)
    }
}
