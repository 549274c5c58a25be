/*
 * Starts applets in the background: it fetches the info from the default store, installs the game
 * framework if needed, downloads the package, saves domain certificates and opens the applet's
 * screen. Running hosts enter and leave the running list only through onAppletStarted and
 * onAppletClosed. Lookups, closing, events and JS calls all read that list. getAppletInfo prefers
 * a running host's info and falls back to the last info the store returned.
 */
package com.syvonix.lib.applet.client

import android.content.Context
import android.content.Intent
import android.webkit.ValueCallback
import com.syvonix.lib.applet.data.local.AppDatabase
import com.syvonix.lib.applet.framework.FrameworkInstaller
import com.syvonix.lib.applet.gray.GrayVersionManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.net.RetrofitHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.common.gson
import com.syvonix.lib.applet.modules.ext.async
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.remote.api.AppletApiServiceProvider
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.utils.FileUtil
import org.json.JSONObject
import java.io.File
import com.syvonix.lib.applet.utils.StorageUtil
import okhttp3.Request
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Starts applets from the app's default store and keeps track of the running ones. */
class AppletApiManager internal constructor() {
    /**
     * Filled only after a start gets past every step before the screen opens.
     */
    private val known = ConcurrentHashMap<String, FinAppInfo>()
    private val running = CopyOnWriteArrayList<AppHost>()

    /**
     * Asks the store for the applet's info, fetches its package and opens its screen; the
     * callback hears whether the screen could be opened.
     */
    fun startApplet(context: Context, appId: String, params: Map<String, String>, callback: FinCallback<Any?>?) {
        // Without init the callback gets -1; `?: Unit` keeps a null callback valid. first()
        // throws, outside the try, when no store is configured.
        val config = FinAppClient.finAppConfig ?: return callback?.onError(-1, "the applet runtime is not initialised") ?: Unit
        val store = config.finStoreConfigs.first()
        async {
            try {
                val req = AppletInfoReq(appId, config.userId, GrayVersionManager.getGrayVersionConfigs(appId))
                // A blocking call; the store config goes along as JSON.
                val response = AppletApiServiceProvider.getInstance().getAppletInfo(gson.toJson(store), req).execute()
                val info = response.body()?.data
                if (info == null) {
                    val error = ApiError.convert(response)
                    // Reports the HTTP status, with errorMsg or, when that is blank, bodyError.
                    return@async callback?.onError(response.code(), error.errorMsg.ifBlank { error.bodyError }) ?: Unit
                }
                info.finStoreConfig = store
                info.startParams = FinAppInfo.StartParams(params)
                // Only game applets need the framework; a failed install stops the start before
                // any package download.
                if (info.isGame && !installFramework(context, store, info.frameworkVersion)) {
                    return@async callback?.onError(-1, "framework ${info.frameworkVersion} could not be installed") ?: Unit
                }
                // The package goes to the applet's file folder as `<appId>.zip`; appPath stays
                // null when there is no URL or the download fails, and the start goes on.
                info.appPath = fetchPackage(context, info.ftpkgUrl, "${StorageUtil.getAppFileDir(context, info)}${info.appId}.zip")
                // Certificates are saved only for applets with a group; a null list is saved as
                // empty.
                info.groupId?.let { groupId ->
                    AppDatabase.getInstance(FinAppClient.application!!).saveDomainCrts(groupId, info.domainCrts.orEmpty())
                }
                known[appId] = info
                // NEW_TASK lets a context that is not an activity start the screen.
                context.startActivity(FinAppHomeActivity.intent(context, info).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                callback?.onSuccess(null)
            } catch (e: Exception) {
                FLog.e("AppletApiManager", "start $appId failed", e)
                callback?.onError(-1, e.message)
            }
        }
    }

    /** Fetches [url] to [path]; the path, or null when the store has nothing there. */
    private fun fetchPackage(context: Context, url: String?, path: String): String? {
        url ?: return null
        val client = RetrofitHolder.getRetrofit(RetrofitHolder).callFactory()
        // use closes the response; a non-2xx status or a missing body gives null.
        return client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body()
            if (!response.isSuccessful || body == null) return null
            path.also { FileUtil.writeToFile(body.byteStream(), it) }
        }
    }

    /** Installs the store's framework version unless it is installed; whether it is installed now. */
    private fun installFramework(context: Context, store: FinStoreConfig, version: String): Boolean {
        // An existing version file means the framework is already installed.
        if (StorageUtil.getFrameworkVersionFile(context, store.storeName, version).exists()) return true
        val info = AppletApiServiceProvider.getInstance().getFrameworkInfo(gson.toJson(store), version).execute().body()?.data ?: return false
        val archive = File(context.cacheDir, "framework-$version.zip")
        // Short-circuits, so the installer runs only after the archive is downloaded.
        return fetchPackage(context, info.downloadUrl, archive.path) != null &&
            FrameworkInstaller.installFramework(context, store, archive, info)
    }

    /** The running applet's info, else the last the store gave for it; null for an unknown applet. */
    fun getAppletInfo(appId: String): FinAppInfo? =
        running.lastOrNull { it.appId == appId }?.finAppInfo ?: known[appId]

    fun closeApplet(appletServiceId: String) = finish { it.serviceId == appletServiceId }

    fun finishRunningApplet(appId: String) = finish { it.appId == appId }

    fun finishAllRunningApplets() = finish { true }

    private fun finish(which: (AppHost) -> Boolean) {
        // filter copies the matches; each finish runs on its activity's UI thread, and the host
        // stays listed until onAppletClosed.
        running.filter(which).forEach { host -> host.activity.runOnUiThread { host.activity.finish() } }
    }

    /** Sends the app's event to every running applet's service. */
    fun sendCustomEvent(eventId: String, eventData: String) {
        // Iteration runs over a snapshot, so starts or closes during it do not disturb it.
        running.forEach { it.getAppService().sendEvent(eventId, eventData) }
    }

    /** Calls a function in the page of the applet last started under that id; errors when none runs. */
    fun callJS(methodName: String, params: String, serviceId: String, webViewId: Int, callback: FinCallback<String>) {
        // With several hosts under one service id, the most recently started one gets the call.
        val page = running.lastOrNull { it.serviceId == serviceId }?.pageWebView()
            ?: return callback.onError(-1, "no running applet $serviceId")
        // The name is quoted as a JS string, but params goes in as raw argument text: "foo" with
        // "1,2" calls foo(1,2). A missing function returns the sentinel.
        val script = "(function(){var f=window[${JSONObject.quote(methodName)}];" +
            "return typeof f==='function'?f($params):'$NO_METHOD';})()"
        // The result comes back as JSON, so the sentinel arrives in quotes; -2 marks a missing
        // method, unlike the -1 of a missing applet.
        page.executeJavaScript(script, ValueCallback { result ->
            if (result == "\"$NO_METHOD\"") callback.onError(-2, "applet $serviceId has no $methodName") else callback.onSuccess(result)
        })
    }

    private companion object {
        const val NO_METHOD = "__fin_no_method__"
    }

    internal fun onAppletStarted(host: AppHost) {
        running += host
    }

    internal fun onAppletClosed(host: AppHost) {
        running -= host
    }
}
