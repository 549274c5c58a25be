package com.syvonix.lib.applet.config

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.core.domain.DomainChecker
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.utils.StorageUtil
import java.io.File
import org.json.JSONObject

/**
 * The applet's own settings, read from its configuration file (for offline web applets
 * `web.json`): `window` (navigationBarTitleText, navigationStyle, fullscreen,
 * navigationBarBackgroundColor, hideMoreButton, hideCloseButton, deviceOrientation), `darkmode`
 * and `domains`.
 */
class AppConfig(private val finAppInfo: FinAppInfo) {
    /** Told once the settings are read. */
    interface InitializeCallback {
        fun onInitialize(appConfig: AppConfig)
    }

    /**
     * Empty until [initConfig], so the window getters give their defaults.
     */
    private var window = JSONObject()
    private var initialized = false
    private val initializeCallbacks = mutableListOf<InitializeCallback>()

    var darkMode = false
        private set

    /** The domains the applet may reach and whose certificates are pinned; null when it names none. */
    var domains: Collection<String>? = null
        private set

    fun initConfig(context: Context, appHost: AppHost, json: String) {
        val config = JSONObject(json)
        // A missing `window` leaves every window getter at its default.
        window = config.optJSONObject("window") ?: JSONObject()
        darkMode = config.optBoolean("darkmode")
        // A missing array leaves null, and an empty one gives an empty list; either way
        // [DomainChecker] allows every host.
        domains = config.optJSONArray("domains")?.let { list -> (0 until list.length()).map { list.getString(it) } }
        // The checker is replaced before any callback runs.
        appHost.finContext.domainChecker = DomainChecker(domains)
        // The flag is set and the list taken under one lock, so a concurrent
        // [addOnInitializeCallback] either lands in the list or sees the flag, and is never lost.
        val callbacks = synchronized(this) {
            initialized = true
            initializeCallbacks.toList().also { initializeCallbacks.clear() }
        }
        // Called outside the lock, so a callback may call back into this object.
        callbacks.forEach { it.onInitialize(this) }
    }

    fun addOnInitializeCallback(callback: InitializeCallback) {
        synchronized(this) {
            if (!initialized) {
                initializeCallbacks += callback
                return
            }
        }
        // Once the settings are read, a callback is called at once on the caller's thread.
        callback.onInitialize(this)
    }

    /** The folder the applet's package is unzipped into. */
    fun getMiniAppSourcePath(context: Context): String = StorageUtil.getMiniAppSourceFile(
        context, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion, finAppInfo.appId.orEmpty()
    ).absolutePath

    fun getFrameworkDir(context: Context): File =
        StorageUtil.getFrameworkDir(context, finAppInfo.finStoreConfig.storeName, finAppInfo.frameworkVersion)

    fun getFrameworkGameFrameHtml(context: Context) = File(getFrameworkDir(context), "script/game-frame.html")

    /**
     * Sits beside the framework folder as `<frameworkVersion>.ftpkg`.
     */
    fun getStreamLoadFrameworkFile(context: Context) = File(getFrameworkDir(context).parentFile, "${finAppInfo.frameworkVersion}.ftpkg")

    fun getGameJsFile(context: Context) = File(getMiniAppSourcePath(context), "game.js")

    fun getGameJsonFile(context: Context) = File(getMiniAppSourcePath(context), "game.json")

    /** The file a `finfile://` URL names: `usr/…` in the applet's user folder, `tmp_…` in its temporary one. */
    fun getLocalFileAbsolutePath(context: Context, url: String): String {
        // A URL without the prefix is used as it is.
        val path = url.removePrefix("finfile://")
        val dir = StorageUtil.getAppFileDir(context, finAppInfo)
        return if (path.startsWith("usr/")) "${dir}$path" else "${dir}tmp/$path"
    }

    fun getNavigationBarTitleText(pagePath: String?): String = window.optString("navigationBarTitleText")

    fun getWindowFullscreen(): Boolean = window.optBoolean("fullscreen")

    /** "default", "custom", "customV2" or "hide". */
    fun getWindowNavigationStyle(): String = window.optString("navigationStyle", "default")

    /**
     * White when the applet sets no colour.
     */
    fun getNavigationBarBackgroundColor(): String = window.optString("navigationBarBackgroundColor", "#FFFFFF")

    fun isHideNavigationBarMoreButton(pagePath: String?): Boolean = window.optBoolean("hideMoreButton")

    fun isHideNavigationBarCloseButton(pagePath: String?): Boolean = window.optBoolean("hideCloseButton")

    /** "portrait", "landscape" or "auto". */
    fun getDeviceOrientation(): String = window.optString("deviceOrientation", "portrait")
}
