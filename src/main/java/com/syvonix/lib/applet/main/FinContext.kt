/*
 * Holds per-applet runtime state built around a Host: launch timing, start parameters, menu data
 * and helper objects such as the WebView, package, performance and domain checkers. init() must
 * run before setup() and before packageManager or performanceManager are read, since those
 * lateinit fields are assigned only there; setup() assigns webViewManager. Changes to appOpenTime
 * and isRunningBackgroundTasks are pushed to the host through notifyStateChanged. Certificates go
 * from the database, by group id, through decoding into a DomainCrtChecker that is created on
 * first use.
 */
package com.syvonix.lib.applet.main

import android.graphics.Bitmap
import android.os.Build
import android.webkit.URLUtil
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.api.ApiChecker
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.core.domain.DomainChecker
import com.syvonix.lib.applet.core.domain.DomainCrtChecker
import com.syvonix.lib.applet.core.packages.PackageManager
import com.syvonix.lib.applet.core.performance.AppletPerformanceManager
import com.syvonix.lib.applet.data.local.AppDatabase
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.imageloader.ImageLoadCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.WebViewManager
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.rest.model.MenuInfoItem
import com.syvonix.lib.applet.sdk.api.IAppletPerformanceManager
import com.syvonix.lib.applet.utils.CryptoService
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import kotlin.math.max

@Suppress("KDocMissingDocumentation")
class FinContext constructor(private val host: Host) {
    /**
     * Captured once at construction, while finAppInfo, appConfig and finAppConfig are read from
     * host on every access.
     */
    internal val activity: FragmentActivity = host.activity

    val finAppInfo: FinAppInfo
        get() = host.finAppInfo
    val appConfig: AppConfig
        get() = host.appConfig

    lateinit var apiChecker: ApiChecker
    lateinit var webViewManager: WebViewManager
    lateinit var packageManager: PackageManager
    var startParams: FinAppInfo.StartParams? = null
    var menuInfo: MenuInfo? = null
    var menuInfoV2: MenuInfo? = null
    val okHttpUtil: OkHttpUtil by lazy { OkHttpUtil(host) }
    val finAppConfig: FinAppConfig
        get() = host.finAppConfig
    lateinit var performanceManager: IAppletPerformanceManager

    var onAppRouteStartParams: FinAppInfo.StartParams? = null
    var domainChecker: DomainChecker? = null
    var domainCrtChecker: DomainCrtChecker? = null
    /**
     * The host is notified on every assignment, even when the value does not change.
     */
    var isRunningBackgroundTasks: Boolean = false
        set(value) {
            field = value
            host.notifyStateChanged()
        }

    /**
     * 应用打开时间（Unix time）
     */
    var appOpenTime: Long = 0L
        set(value) {
            FLog.d(TAG, "appOpenTime set $value")
            field = value
            host.notifyStateChanged()
        }
    /**
     * Cold and hot start times are kept apart; getAppLaunchDuration measures from whichever is
     * later.
     */
    private var appColdLaunchStartTime: Long = 0L
    private var appHotLaunchStartTime: Long = 0L
    /**
     * Cleared by each cold or hot launch start and set by onAppLaunchEnd.
     */
    var isAppLaunchDurationRecorded: Boolean = false
    private var appLaunchEndTime: Long = 0L

    private fun onAppColdLaunchStart() {
        setAppColdLaunchStartTime(System.currentTimeMillis())
        isAppLaunchDurationRecorded = false
    }

    fun onAppHotLaunchStart() {
        setAppHotLaunchStartTime(System.currentTimeMillis())
        isAppLaunchDurationRecorded = false
    }

    private fun setAppColdLaunchStartTime(time: Long) {
        appOpenTime = time
        appColdLaunchStartTime = time
    }

    private fun setAppHotLaunchStartTime(time: Long) {
        appOpenTime = time
        appHotLaunchStartTime = time
    }

    /**
     * Once non-null, later calls return early, so the suffix is chosen only once.
     */
    @Volatile
    private var webViewDataDirectorySuffix: String? = null

    private fun setWebViewDataDirectorySuffix(singleProcessMode: Boolean) {
        // Below API 28 (P), returns without choosing a suffix or calling TbsHelper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        if (webViewDataDirectorySuffix != null) {
            return
        }
        // Example: store name "demo" and app id "42" give "demo42"; a blank result is replaced by
        // the current time in milliseconds.
        webViewDataDirectorySuffix = host.finAppInfo.finStoreConfig.storeName + host.finAppInfo.appId
        if (webViewDataDirectorySuffix.isNullOrBlank()) {
            webViewDataDirectorySuffix = System.currentTimeMillis().toString()
        }
        FLog.d(TAG, "webViewDataDirectorySuffix : $webViewDataDirectorySuffix")
        if (!singleProcessMode) {
            TbsHelper.initWebView(activity, webViewDataDirectorySuffix, host.finAppConfig.isDisableTbs)
        }
    }

    fun onAppLaunchEnd() {
        appLaunchEndTime = System.currentTimeMillis()
        isAppLaunchDurationRecorded = true
    }

    /**
     * Example: cold start 1000, hot start 5000 and end 5600 give 5600 - 5000 = 600 ms. If
     * onAppLaunchEnd has not run, the end time is 0 and the result is negative.
     */
    fun getAppLaunchDuration(): Long {
        val realStartTime = max(appColdLaunchStartTime, appHotLaunchStartTime)
        FLog.d(
            TAG,
            "getAppLaunchDuration: $appColdLaunchStartTime, $appHotLaunchStartTime, $realStartTime"
        )
        return appLaunchEndTime - realStartTime
    }

    /**
     * Starts the cold-launch clock first, so appOpenTime is set before the managers are built.
     */
    fun init() {
        onAppColdLaunchStart()
        startParams = host.finAppInfo.startParams?.deepCopy()
        performanceManager = AppletPerformanceManager(this.host)
        this.packageManager = PackageManager(this.activity, this.host)
    }

    /**
     * The suffix and the TbsHelper call come before WebViewManager is created and initialised.
     */
    fun setup(singleProcessMode: Boolean) {
        setWebViewDataDirectorySuffix(singleProcessMode)
        webViewManager = WebViewManager(host)
        webViewManager.init(finAppInfo)
    }

    fun loadMenuImage(finAppInfo: FinAppInfo, menuInfo: MenuInfo?) {
        // The theme is checked again for each item. Items whose chosen URL is null or blank are
        // skipped, and the success callback does nothing with the bitmap.
        menuInfo?.list?.forEach { menuInfoItem: MenuInfoItem? ->
            val isDarkMode =
                ThemeModeUtil.getCurrentThemeMode(activity) == "dark"
            // In dark mode a non-blank darkImage is used, otherwise image. For example, an empty
            // darkImage falls back to image.
            var imageUrl = if (isDarkMode) {
                menuInfoItem?.darkImage?.takeIf { it.isNotBlank() } ?: menuInfoItem?.image
            } else {
                menuInfoItem?.image
            }
            if (imageUrl.isNullOrBlank()) {
                return@forEach
            }
            // A relative path such as /img/a.png is appended to apiServer exactly as written, with
            // no separator added.
            if (!URLUtil.isNetworkUrl(imageUrl)) {
                imageUrl = finAppInfo.finStoreConfig.apiServer + imageUrl
            }
            ImageLoader.get(activity).load(
                imageUrl,
                object : ImageLoadCallback() {
                    override fun onSuccess(bitmap: Bitmap, imageUrl: String) {

                    }
                })
        }
    }

    fun setDomainCrts() {
        val finAppInfo = host.finAppInfo
        val groupId = finAppInfo.groupId
        // Without a group id nothing is loaded, and an existing checker keeps its current data.
        if (groupId.isNullOrEmpty()) {
            return
        }
        val coreManager = CryptoService.getCoreManager()
        // The crt of each row is replaced by coreManager.decodeKey's output, and a null crt is
        // decoded as an empty string. If findAll returns null, null is passed on to the checker.
        val list = AppDatabase.getInstance(activity.application)
            .queryByGroupId(groupId)
            .findAll()?.map {
                it.deepCopy().apply {
                    crt = coreManager.decodeKey(crt.orEmpty())
                }
            }
        setDomainCrts(list)
    }

    /**
     * Creates the checker on the first call, then hands it the list, which may be null.
     */
    fun setDomainCrts(domainCrts: List<DomainCrt>?) {
        if (domainCrtChecker == null) {
            domainCrtChecker = DomainCrtChecker()
        }
        domainCrtChecker?.update(domainCrts)
    }

    companion object {
        private const val TAG = "FinContext"
    }
}
