package com.syvonix.lib.applet.style

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.NavigationBar

/** Applies an applet's settings to its screen's bars. */
object ConfigUtils {
    /** The system status bar's height in pixels. */
    fun getStatusBarHeight(appConfig: AppConfig, pagePath: String?): Int {
        // System resources give the platform's own status bar height, whatever the app's theme.
        val resources = android.content.res.Resources.getSystem()
        val id = resources.getIdentifier("status_bar_height", "dimen", "android")
        // Returns 0 when the platform has no such dimen.
        return if (id > 0) resources.getDimensionPixelSize(id) else 0
    }

    fun getNavigationBarBackgroundColor(appConfig: AppConfig, pagePath: String?): Int =
        Color.parseColor(appConfig.getNavigationBarBackgroundColor())

    /** The capsule sits below the status bar. */
    fun applyCapsuleStyle(capsuleView: CapsuleView, statusBarHeight: Int) {
        (capsuleView.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.topMargin = statusBarHeight
            // The params are set again so the new margin is laid out. A capsule without margin
            // params is left as it is.
            capsuleView.layoutParams = it
        }
    }

    /** The bar starts below the status bar; in float mode there is no status bar above it. */
    fun applyNavigationBarStyle(finAppConfig: FinAppConfig, navigationBar: NavigationBar, statusBarHeight: Int) {
        val top = if (finAppConfig.isFloatMode()) 0 else statusBarHeight
        navigationBar.setPadding(navigationBar.paddingLeft, top, navigationBar.paddingRight, navigationBar.paddingBottom)
    }

    /** Full screen hides the status bar; a custom bar draws under a transparent one. */
    fun applyStatusBarStyle(appHost: AppHost, navigationStyle: String, fullscreen: Boolean, statusBarHeight: Int) {
        val window = appHost.activity.window
        if (fullscreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        if (navigationStyle == "custom" || navigationStyle == "customV2") {
            window.statusBarColor = Color.TRANSPARENT
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        } else {
            window.statusBarColor = getNavigationBarBackgroundColor(appHost.appConfig, null)
        }
    }
}
