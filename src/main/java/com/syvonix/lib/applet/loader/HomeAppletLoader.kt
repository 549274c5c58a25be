/*
 * Tracks an applet's loading page and turns its attach, layout and detach events into start, error
 * and success hooks, while also obtaining the app config. loadAppConfig either waits on an
 * appConfig that is already set or requests one from appHost. Both paths store the config and call
 * onAppConfigReady once it initializes. The attach listener takes a snapshot of the layout
 * visibilities and installs a global layout listener. That listener reports an error when the
 * failure layout becomes visible. On detach, success is reported unless failureVisibility, which
 * both listeners share, is still VISIBLE.
 */
package com.syvonix.lib.applet.loader

import android.view.View
import android.view.ViewTreeObserver
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.page.AppletPage
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.HomeController
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainHandler

open class HomeAppletLoader(activity: FinAppHomeActivity) :
    BaseAppletLoader(activity),
    HomeController.PageLifecycleListener {

    /**
     * Fetched from the activity on first use, not at construction.
     */
    val appHost: AppHost by lazy { activity.getAppHost() }

    /**
     * Reading this before it is set throws, so loadAppConfig checks isInitialized first.
     */
    lateinit var appConfig: AppConfig

    /**
     * Both branches store the config and call onAppConfigReady only from the initialize callback.
     * Only the request branch registers this loader as a page lifecycle listener.
     */
    override fun loadAppConfig() {
        if (::appConfig.isInitialized) {
            appConfig.addOnInitializeCallback(object : AppConfig.InitializeCallback {
                override fun onInitialize(appConfig: AppConfig) {
                    this@HomeAppletLoader.appConfig = appConfig
                    onAppConfigReady(appConfig)
                }
            })
        } else {
            appHost.requestAppConfig(object : Host.AppConfigCallback {
                override fun onAppConfigLoaded(appConfig: AppConfig) {
                    // Deferred through the main handler, so registration runs after this callback
                    // returns. If no home controller exists then, nothing is registered.
                    MainHandler.getHandler().post {
                        appHost.getHomeController()?.addPageLifecycleListener(this@HomeAppletLoader)
                    }

                    appConfig.addOnInitializeCallback(object : AppConfig.InitializeCallback {
                        override fun onInitialize(appConfig: AppConfig) {
                            this@HomeAppletLoader.appConfig = appConfig
                            onAppConfigReady(appConfig)
                        }
                    })
                }
            })
        }


        // The attach listener is added at once, whether or not the config has arrived yet. With no
        // loading page, no loading events are ever reported.
        getLoadingPage()?.also { loadingPage ->
            loadingPage.addOnAttachStateChangeListener(attachListener)
        }
    }

    open fun onAppConfigReady(
        appConfig: AppConfig
    ) {

    }

    fun getLoadingPage(): IFinAppletLoadingPage? {
        return appHost.getLoadingPage()
    }

    private var loadingVisibility = View.VISIBLE
    /**
     * The last failure layout visibility seen, starting at VISIBLE. Detach checks it to choose
     * between success and no report.
     */
    private var failureVisibility = View.VISIBLE

    open fun applyOrientation() {
    }

    override fun onPageSwitch(page: AppletPage, topPage: AppletPage) {

    }

    override fun onPageEnter(page: AppletPage) {

    }

    override fun onPageExit(page: AppletPage) {

    }

    // Reports a loading error once the failure layout turns visible.
    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // This local shadows the field, so the field is reached through this@HomeAppletLoader.
            var failureVisibility = getLoadingPage()?.failureLayout?.visibility
            // Reports only a change to VISIBLE; storing each new value keeps later layout passes
            // from reporting the same failure again, and lets a retry's failure be reported.
            if (failureVisibility != this@HomeAppletLoader.failureVisibility && failureVisibility != null && failureVisibility == View.VISIBLE) {
                onAppletLoadingError()
            }
            failureVisibility?.let { this@HomeAppletLoader.failureVisibility = it }
        }
    }

    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // The snapshot means a failure layout already visible at attach is not reported as a
            // new error by the first layout pass.
            getLoadingPage()?.also {
                loadingVisibility = it.loadingLayout.visibility
                failureVisibility = it.failureLayout.visibility
            }
            onAppletLoadingStart()
            // The listener is added per attach and removed on detach, so each attached period has
            // one listener.
            v.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
        }

        override fun onViewDetachedFromWindow(v: View) {
            // Detaching the loading page counts as success, unless it is showing a failure.
            if (failureVisibility != View.VISIBLE) onAppletLoadingSuccess()
            v.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        }
    }

    /**
     * Each hook only logs by default; subclasses override them to react.
     */
    open fun onAppletLoadingError() {
        FLog.d(TAG, "onAppletLoadingError")
    }

    open fun onAppletLoadingStart() {
        FLog.d(TAG, "onAppletLoadingStart")
    }

    open fun onAppletLoadingSuccess() {
        FLog.d(TAG, "onAppletLoadingSuccess")
    }

    companion object {
        private const val TAG = "MainAdaptive"
    }
}
