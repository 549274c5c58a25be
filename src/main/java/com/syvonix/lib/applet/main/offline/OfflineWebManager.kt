/*
 * Builds and runs a screen that shows a locally stored web app, with a navigation bar, a capsule
 * and an optional more menu. `loadContent` first reads `web.json` to style the status bar,
 * navigation bar and capsule. It then reads `packageExtConfig.json` to build an entry URL from an
 * origin host and a local file path, loads it into the web view, and reports the first successful
 * start to the host only once. `bindListeners` puts the web layout into the container and hooks up
 * back navigation, window insets and orientation changes. The more menu is attached only on the
 * first `show`, and orientation handling does nothing until then.
 */
package com.syvonix.lib.applet.main.offline

import android.content.res.Configuration
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.style.ConfigUtils
import com.syvonix.lib.applet.app.flag.AppFlagChecker
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.ext.captureBitmap
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.moremenu.AbsMoreMenu
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebLayout
import com.syvonix.lib.applet.sdk.api.CapsuleHandler
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.widget.OrientationListenLayout
import java.io.File
import java.net.URL
import org.json.JSONObject
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Registered by `bindListeners` as the orientation listener of the `webContainer` layout, so the
 * more menu's layout follows screen rotation.
 */
internal class OfflineWebManager(private val appHost: AppHost,
                                 private val apisManager: ApiManager) : OrientationListenLayout.OnOrientationChangedListener {

    /**
     * Set only by `attachMoreMenu`; it keeps the more menu from being added twice and lets
     * `applyOrientation` run only once the menu has layout params in the container.
     */
    private var initialized = false
    /**
     * Makes sure `transitionToSuccessState` and the `cold_start` event happen at most once for
     * this instance, even if `loadContent` is called again.
     */
    private var coldStartReported = false


    private val activity = appHost.activity
    private val appConfig = appHost.getAppConfig()
    /**
     * Worked out once, on first access, so a later `initConfig` does not change it; when it is
     * empty, page titles from the web layout fill the bar instead.
     */
    private val title by lazy { appConfig.getNavigationBarTitleText(null) }
    /**
     * Inflated without being attached to the root layout, so the caller must add it; the back
     * button starts hidden until the web history allows going back.
     */
    internal val container by lazy {
        (activity.layoutInflater.inflate(R.layout.fin_applet_offline_web, appHost.getRootLayout(), false) as ViewGroup)
            .apply {
                findViewById<NavigationBar>(R.id.navigationBar).setAdaptToCapsule(true)
                findViewById<NavigationBar>(R.id.navigationBar).setLeftButtonVisible(false)
            }
    }
    private val navigationBar by lazy {
        container.findViewById<NavigationBar>(R.id.navigationBar)
    }
    internal val webLayout by lazy {
        FinHTMLWebLayout(appHost, apisManager, null, null, object : FinHTMLWebLayout.WebLayoutListener {
            override fun onLoadFinished() {
                // Runs after each page load so the back button tracks whether the web view has
                // history to return to.
                updateLeftButton()
            }

            override fun onTitleChanged(title: String) {
                // A title set in the config wins over the document title the page reports.
                if (this@OfflineWebManager.title.isEmpty()) {
                    navigationBar.setTitle(title)
                }
            }
        })
    }
    private val capsuleView by lazy {
        // Looked up in the activity's layout, not in `container`.
        activity.findViewById<CapsuleView>(R.id.capsuleView)
    }
    private val moreMenu by lazy {
        AbsMoreMenu.create(appHost)
    }
    /**
     * Replaced by `loadContent` with only the protocol and authority of `originUrl`, and kept
     * unchanged when that value is empty, malformed or not http/https.
     */
    var baseUrl = "https://local-content.example"
        private set
    /**
     * Stays null until `loadContent` finds `packageExtConfig.json` and loads a page.
     */
    var entryUrl: String? = null
        private set

    private fun attachMoreMenu() {
        if (initialized) {
            return
        }
        initialized = true

        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        // The menu fills its parent and is pinned to the bottom; `applyOrientation` may then also
        // tie its top to the web container.
        container.addView(moreMenu, layoutParams)
        moreMenu.setMoreMenuListener(EmptyMoreMenuAdapter())
        // Runs after `initialized` is set, so the current orientation is applied right away
        // instead of being skipped.
        applyOrientation(screenOrientation(activity))
    }

    private fun applyNavigationStyle() {
        val windowFullscreen = appConfig.getWindowFullscreen()
        val windowNavigationStyle = appConfig.getWindowNavigationStyle()
        // Three outcomes: fullscreen or a custom style keeps the style but hides the bar,
        // `default` shows the bar, and any other value hides both the bar and the capsule.
        val createCustomNavigation = windowFullscreen || windowNavigationStyle == "custom" || windowNavigationStyle == "customV2"
        if (createCustomNavigation) {
            navigationBar.setNavigationStyle(windowNavigationStyle)
            navigationBar.visibility = View.GONE
        } else if (windowNavigationStyle == "default") {
            navigationBar.setNavigationStyle("default")
            navigationBar.visibility = View.VISIBLE
        } else {
            navigationBar.setNavigationStyle("hide")
            navigationBar.visibility = View.GONE
            capsuleView.visibility = View.GONE
        }
    }

    private fun updateLeftButton() {
        // `canGoBack` reflects the web view's history, so the button appears only after navigation
        // beyond the entry page.
        if (webLayout.canGoBack()) {
            navigationBar.setLeftButtonVisible(true)
        } else {
            navigationBar.setLeftButtonVisible(false)
        }
    }

    fun loadContent() {
        val sourcePath = appConfig.getMiniAppSourcePath(activity)
        val flagSet = AppFlagChecker.isFlagged(appHost.getAppId())
        // With the flag set, `web.json` is extracted before it is checked; otherwise the file must
        // already be there. When it is missing, `configInited` is false and the navigation bar
        // keeps its inflated defaults.
        val configInited = if (flagSet) {
            AppFileUtils.extractFile(appHost, "web.json")
            val appConfigFile = File("$sourcePath/web.json")
            if (appConfigFile.exists()) {
                appConfig.initConfig(activity, appHost, appConfigFile.readText())
                true
            } else {
                false
            }
        } else {
            val appConfigFile = File("$sourcePath/web.json")
            if (appConfigFile.exists()) {
                appConfig.initConfig(activity, appHost, appConfigFile.readText())
                true
            } else {
                false
            }
        }

        val statusBarHeight = ConfigUtils.getStatusBarHeight(appConfig, null)
        // Status bar and capsule styling happen whether or not `web.json` was found.
        applyStatusStyle(statusBarHeight)

        if (configInited) {
            applyNavigationStyle()
            applyNavigationBar(statusBarHeight)
        }

        configureCapsule(statusBarHeight)

        if (flagSet) {
            AppFileUtils.extractFile(appHost, "packageExtConfig.json")
        }

        val packageExtConfigFile = File("$sourcePath/packageExtConfig.json")
        if (packageExtConfigFile.exists()) {
            val configFile = File("$sourcePath/packageExtConfig.json")
            // A malformed file makes the `JSONObject` constructor throw, and that exception is not
            // caught in this method.
            val config = JSONObject(configFile.readText())
            val miniprogramRoot = config.optString("miniprogramRoot")
            val entryFile = config.optString("entryFile")
            val queryParams = config.optString("queryParams")
            try {
                val oriUrl = config.optString("originUrl", "https://local-content.example")
                if (oriUrl.isNotEmpty()) {
                    // An unknown protocol makes `URL` throw, which the catch below logs.
                    val originUrl = URL(oriUrl)
                    val protocol = originUrl.protocol
                    if (protocol == "https" || protocol == "http") {
                        baseUrl = "$protocol://${originUrl.authority}"
                    } else {
                        FLog.e("OfflineWebManager", "originUrl protocol is not http/https")
                    }
                }
            } catch (e: Exception) {
                FLog.e("OfflineWebManager", "originUrl format error", e)
            }
            FLog.d("OfflineWebManager", "loadContent miniprogramRoot:$miniprogramRoot entryFile:$entryFile queryParams:$queryParams originUrl:$baseUrl")
            val entryFileAbsolutePath = File("$sourcePath/$miniprogramRoot", entryFile).absolutePath
            var allUrl = "$baseUrl/finofflineweb$entryFileAbsolutePath"
            if (queryParams.isNotEmpty()) {
                allUrl = "$allUrl?$queryParams"
            }
            webLayout.webView.loadUrl(allUrl)
            // Recorded only after `loadUrl` has been called, so it always matches the last URL
            // this class asked the web view to load.
            entryUrl = allUrl

            if (!coldStartReported) {
                FLog.d("OfflineWebManager", "transitionToSuccessState, cold start")
                coldStartReported = true
                appHost.transitionToSuccessState()

                appHost.getAppService().getEventChannel().publish("cold_start", "")
            }
        } else {
            FLog.e("OfflineWebManager", "loadContent config file not exists")
        }
    }

    /**
     * Reapplies only the status bar style, for example after the config has changed; the
     * navigation bar and capsule are not touched.
     */
    fun reloadStyle() {
        val statusBarHeight = ConfigUtils.getStatusBarHeight(appConfig, null)
        applyStatusStyle(statusBarHeight)
    }

    override fun onOrientationChanged(orientation: Int) {
        applyOrientation(orientation)
    }

    private fun applyOrientation(orientation: Int) {
        if (!initialized) {
            return
        }
        moreMenu.updateOrientation(orientation)
        val layoutParams = moreMenu.layoutParams as RelativeLayout.LayoutParams
        val isFloatMode = appHost.getFinAppConfig().isFloatMode()
        // In landscape outside float mode, the menu is only pinned to the bottom. In portrait or
        // float mode, its top is also tied to `webContainer`, so it spans from the web area's top
        // to the bottom.
        if (orientation != Configuration.ORIENTATION_PORTRAIT && !isFloatMode) {
            layoutParams.removeRule(RelativeLayout.ALIGN_TOP)
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, R.id.webContainer)
        }
        // Reassigning the params makes the view lay itself out again with the changed rules.
        moreMenu.layoutParams = layoutParams
    }

    private fun configureCapsule(statusBarHeight: Int) {
        ConfigUtils.applyCapsuleStyle(capsuleView, statusBarHeight)

        // Each button is shown unless the config hides it.
        capsuleView.setButtonVisibility(
                !appConfig.isHideNavigationBarMoreButton(null),
                !appConfig.isHideNavigationBarCloseButton(null))

        // Ties the capsule to the navigation bar so they are laid out together.
        navigationBar.bindCapsule(capsuleView, null)
    }

    private fun applyNavigationBar(statusBarHeight: Int) {
        ConfigUtils.applyNavigationBarStyle(appHost.getFinAppConfig(), navigationBar, statusBarHeight)
        navigationBar.setBackgroundColor(ConfigUtils.getNavigationBarBackgroundColor(appConfig, null))
        // Uses the config title; an empty one lets `onTitleChanged` supply the page title later.
        navigationBar.setTitle(title)
    }

    fun bindListeners() {
        capsuleView.setOnMoreButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val capsuleHandler = FinAppProcessClient.capsuleHandler
                // An external capsule handler, if set, takes over the more button; otherwise the
                // built-in menu is attached and shown.
                if (capsuleHandler != null) {
                    capsuleHandler.onMoreButtonClick(activity, appHost.getAppId(), CapsuleHandler.MoreButtonClickHandler(appHost))
                } else {
                    show()
                }
            }
        })

        navigationBar.setOnLeftButtonClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                webLayout.goBack()
            }
        })

        ViewCompat.setOnApplyWindowInsetsListener(navigationBar, object : OnApplyWindowInsetsListener {
            override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
                val statusBarHeight = insets.getSystemWindowInsetTop()
                // The status bar height becomes top padding in portrait and zero in landscape; the
                // insets are returned unconsumed so other views still receive them.
                val paddingTop = if (screenOrientation(activity) == Configuration.ORIENTATION_LANDSCAPE) 0 else statusBarHeight
                v.setPadding(v.paddingLeft, paddingTop, v.paddingRight, v.paddingBottom)
                return insets
            }
        })
        // Asks for insets at once so the listener pads the bar without waiting for the next inset
        // change.
        ViewCompat.requestApplyInsets(navigationBar)

        container.findViewById<OrientationListenLayout>(R.id.webContainer).setOnOrientationChangedListener(this)
        // The web layout is added here, so nothing appears in the container until this method has
        // run.
        container.findViewById<OrientationListenLayout>(R.id.webContainer).addView(webLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    private fun applyStatusStyle(statusBarHeight: Int) {
        val navigationStyle = appConfig.getWindowNavigationStyle()
        val fullscreen = appConfig.getWindowFullscreen()
        // Fullscreen and navigation style together decide how `ConfigUtils` treats the status bar.
        ConfigUtils.applyStatusBarStyle(appHost, navigationStyle, fullscreen, statusBarHeight)
    }

    fun destroy() {
        // Destroys only the WebView; the container and menu are left to their parents.
        webLayout.webView.destroy()
    }

    /**
     * The first call also attaches the menu, so later calls only show it.
     */
    fun show() {
        attachMoreMenu()
        moreMenu.show()
    }

    fun captureWebView(shouldIncludeStatusBar: Boolean): Bitmap? {
        // Returns whatever the `captureBitmap` extension gives, which may be null.
        return webLayout.webView.captureBitmap(shouldIncludeStatusBar)
    }

    /**
     * Gives the more menu an empty title, an empty path and type 0.
     */
    class EmptyMoreMenuAdapter: AbsMoreMenu.MoreMenuListener {

        override fun getMenuTitle(): String {
            return ""
        }

        override fun getMenuType(): Int {
            return 0
        }

        override fun getMenuPath(): String {
            return ""
        }
    }
}
